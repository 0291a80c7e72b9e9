/*
 * Checks SendMailService startup against the nameserver setting, with each test in a fresh
 * temporary working directory.
 */
package nlk.dtservice.sendmail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import nlk.resio.CMapServerSettings;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** SendMailService's init flag is static and never goes back to true: the failing case runs last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SendMailServiceInitTest {

    private static SendMailService start(String nameserver) throws Exception {
        File dir = Files.createTempDirectory("mail").toFile();
        Files.writeString(new File(dir, "server.properties").toPath(), "nameserver=" + nameserver + "\n");
        // The PrivServer is made only so the service can read the settings through the static
        // instance; it is never run.
        new PrivServer(new CMapServerSettings(dir));
        return new SendMailService();
    }

    @Test
    @Order(1)
    void emptyNameServerStartsButRefuses() throws Exception {
        SendMailService s = start("");
        assertTrue(s.initService());
        // An empty nameserver still starts, but a mail request is answered with Boolean.FALSE.
        assertEquals(Boolean.FALSE, s.requestToService(new ServiceRequest(new MailMessage("a@x", "b@x", "", "")), true));
    }

    @Test
    @Order(2)
    void unresolvableNameServerFailsInit() throws Exception {
        // A value that can't be an address makes init fail.
        assertFalse(start("[not-an-address]").initService());
    }
}
