package nlk.dtservice.sendmail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import jakarta.mail.internet.MimeMessage;

import java.util.Hashtable;
import java.util.Map;

import nlk.adminservice.ChangeAdminUserRequest;
import nlk.adminservice.SendEmailRequest;
import nlk.resio.PrivServer;
import nlk.resio.ServerTestBase;
import nlk.resio.ServiceRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import us.ihmc.admintool.common.AdminServiceReply;

/** As root: dnsmasq on 127.0.0.1:53 (MX of example.test: localhost), GreenMail on 127.0.0.1:25. */
class SendMailServiceTest extends ServerTestBase {
    private static final MailMessage MAIL = new MailMessage("ann@example.test", "bob@example.test", "Hi", "Hello");
    private static Process dns;
    private static GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
    private static Service mail;

    @BeforeAll
    static void start() throws Exception {
        // -k keeps dnsmasq in the foreground, so the Process handle is the server itself and
        // destroy in stop ends it. The empty config file, --no-resolv and --no-hosts leave only
        // the one MX record to answer with, and inheritIO sends its output to the test console.
        dns = new ProcessBuilder("dnsmasq", "-k", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--user=root", "--pid-file",
                "--mx-host=example.test,localhost,10").inheritIO().start();
        smtp.start();
        startServer("nameserver=127.0.0.1\nadmin.account=boss\nadmin.password=pw\nadmin.email.address=boss@example.test\n");
        // The registered service instance, used by refusedRequests and serviceRequestIsDelivered
        // without a socket.
        mail = PrivServer.getPrivServer().getService(SendMailService.SERVICE_NAME);
    }

    @AfterAll
    static void stop() {
        smtp.stop();
        dns.destroy();
    }

    private static void assertMail(String to, String subject, String text) throws Exception {
        // Waits up to 10000 ms for at least one message.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage m = smtp.getReceivedMessages()[0];
        // Emptying every mailbox keeps index 0 pointing at the next test's own message.
        smtp.purgeEmailFromAllMailboxes();
        assertEquals(to, m.getAllRecipients()[0].toString());
        assertEquals(subject, m.getSubject());
        // SMTP bodies carry CRLF line ends and a trailing newline; normalising both lets a
        // two-line body compare equal to a "\n"-joined string.
        assertEquals(text, m.getContent().toString().replace("\r\n", "\n").trim());
    }

    @Test
    void serviceRequestIsDelivered() throws Exception {
        assertEquals(Boolean.TRUE, mail.requestToService(new ServiceRequest(MAIL), true));
        assertMail("bob@example.test", "Hi", "Hello");
    }

    @Test
    void refusedRequests() throws Exception {
        // A MailMessage not wrapped in ServiceRequest gets null, while a wrapped one without auth
        // gets FALSE. While the service is stopped, even an authorised request gets FALSE. It is
        // started again so later tests find it running.
        assertNull(mail.requestToService(MAIL, true));
        assertEquals(Boolean.FALSE, mail.requestToService(new ServiceRequest(MAIL), false));
        PrivServer.getPrivServer().stopService(SendMailService.SERVICE_NAME);
        assertEquals(Boolean.FALSE, mail.requestToService(new ServiceRequest(MAIL), true));
        PrivServer.getPrivServer().startService(SendMailService.SERVICE_NAME);
    }

    @Test
    void sendEmailRequestDelivers() throws Exception {
        // Goes over the socket with the token from the handshake, and the reply wraps "OK".
        assertEquals("OK", ((AdminServiceReply) send(withToken(new SendEmailRequest(MAIL))))._rply);
        assertMail("bob@example.test", "Hi", "Hello");
    }

    @Test
    void sendPasswordMailsTheAdmin() throws Exception {
        // The sendPassword reply is "OK" followed by the admin address from the settings. The mail
        // body carries the account and password, one per line.
        CommHelper h = open("AdminService");
        h.sendLine("sendPassword");
        assertEquals("OKboss@example.test", h.receiveObject());
        assertMail("boss@example.test", "Server administrator account", "Account: boss\nPassword: pw");

        // After a ChangeAdminUserRequest whose table holds only admin.account, sendPassword is
        // expected to answer with something starting "FD" instead of "OK". The changed admin
        // settings stay in force for the rest of the run.
        send(withToken(new ChangeAdminUserRequest(new Hashtable(Map.of("admin.account", "boss")))));
        h = open("AdminService");
        h.sendLine("sendPassword");
        assertTrue(((String) h.receiveObject()).startsWith("FD"));
    }
}
