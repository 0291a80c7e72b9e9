/*
 * Delivers one MailMessage straight to the mail exchanger of the recipient's domain. send takes
 * the domain after the last '@'. mxHost then asks the configured name server for MX records
 * through the JNDI DNS provider. Jakarta Mail sends over SMTP to the chosen host. Each send does a
 * fresh lookup and uses a new Session.
 */
package nlk.dtservice.sendmail;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Hashtable;
import java.util.Properties;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Sends mail to the best MX host of the recipient's domain, as the name server tells it.
 */
public class SendMail {
    private String _nameServer;

    public SendMail(String nameServer) {
        _nameServer = nameServer;
    }

    public void send(MailMessage m) throws Exception {
        Properties p = new Properties();
        // With no '@', lastIndexOf gives -1 and substring(0) takes the whole address as the
        // domain.
        p.put("mail.smtp.host", mxHost(m.getTo().substring(m.getTo().lastIndexOf('@') + 1)));
        MimeMessage msg = new MimeMessage(Session.getInstance(p));
        msg.setFrom(new InternetAddress(m.getFrom()));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(m.getTo()));
        msg.setSubject(m.getSubject());
        msg.setText(m.getText());
        Transport.send(msg);
    }

    /** The MX host of a domain with the lowest preference. */
    private String mxHost(String domain) throws NamingException {
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", "dns://" + _nameServer);
        InitialDirContext ctx = new InitialDirContext(env);
        Attribute mx = ctx.getAttributes(domain, new String[] {"MX"}).get("MX");
        ctx.close();
        if (mx == null) {
            throw new NamingException("No MX record for " + domain);
        }
        String best = null;
        int bestPreference = Integer.MAX_VALUE;
        for (NamingEnumeration en = mx.getAll(); en.hasMore();) {
            // An MX value reads as a preference, then a host. A record of preference 10 and host
            // "H." gives 10 and H, with the trailing dot removed. When preferences are equal, the
            // first record seen wins.
            String[] record = ((String) en.next()).trim().split("\\s+");
            if (Integer.parseInt(record[0]) < bestPreference) {
                bestPreference = Integer.parseInt(record[0]);
                best = record[1].replaceAll("\\.$", "");
            }
        }
        return best;
    }
}
