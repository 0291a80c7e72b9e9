/*
 * Carries out AdminService's requests that reach into the rest of the server, all through the
 * static PrivServer instance, so a PrivServer must be constructed first. Mail goes to the
 * registered SendMailService as a ServiceRequest. Remote logging adds a handler to the named
 * logger that writes each record to an open connection. SLP registration, log listing and shutdown
 * call straight into PrivServer.
 */
package nlk.adminservice;

import edu.uwf.io.CommHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import nlk.dtservice.sendmail.MailMessage;
import nlk.dtservice.sendmail.SendMailService;
import nlk.resio.CMapServerSettings;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

import us.ihmc.admintool.common.AdminServiceRequest;

/** AdminService's work in the rest of the server. */
public class AdminServiceHelper {

    /** True for a loopback address or one of this machine's. */
    public boolean checkLocal(String host) {
        // Lookup failures of both kinds are IOExceptions and count as not local rather than
        // propagating.
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean sendAdminAccountInfo(String email) {
        // Read through CMapServerSettings.get, so an encrypted password is mailed in plain text;
        // an unset key prints as null.
        Object account = settings().get("admin.account");
        Object password = settings().get("admin.password");
        return send(new MailMessage(email, email, "Server administrator account",
                "Account: " + account + "\nPassword: " + password + "\n"));
    }

    public boolean sendEmail(AdminServiceRequest r) {
        return send(((SendEmailRequest) r).getMailMessage());
    }

    private boolean send(MailMessage m) {
        // A null or empty recipient is refused before the service is asked; only a Boolean.TRUE
        // answer counts as sent.
        return m.getTo() != null && m.getTo().length() > 0 && Boolean.TRUE.equals(PrivServer.getPrivServer()
                .getService(SendMailService.SERVICE_NAME).requestToService(new ServiceRequest(m), true));
    }

    /** Send each record of the remote logger to the connection, until a send fails. */
    public void startRemoteLogging(CommHelper h) {
        Logger logger = Logger.getLogger(AdminService.REMOTE_LOGGER);
        Handler handler = new Handler() {
            // Synchronized so records from several threads go out as whole lines. The first failed
            // send detaches this handler and closes the connection, so a dead client stops getting
            // records.
            public synchronized void publish(LogRecord r) {
                try {
                    h.sendLine(getFormatter().format(r));
                } catch (Exception e) {
                    logger.removeHandler(this);
                    h.closeConnection();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
    }

    public void resetSLP() throws IOException {
        PrivServer.getPrivServer().registerServerInfo();
    }

    /** The files in logs/ of the working directory. */
    public File[] logFiles() {
        File[] files = new File(settings().getWorkingDirectory(), "logs").listFiles();
        // listFiles gives null when logs/ is missing or unreadable, so callers get an empty array
        // instead.
        return files == null ? new File[0] : files;
    }

    public void shutdownServer() {
        try {
            PrivServer.getPrivServer().shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static CMapServerSettings settings() {
        return (CMapServerSettings) PrivServer.getAppSettings();
    }
}
