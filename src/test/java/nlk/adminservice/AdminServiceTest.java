/*
 * Drives AdminService end to end against a running server, over raw connections and through
 * AdminServiceRequests that carry a token. reply unwraps an AdminServiceReply and throws its
 * exception, so failures surface as test errors. code reads the numeric code of an AdminXcp,
 * whether it arrives bare or inside a reply. The server starts once for the class with an admin
 * password given in plain text. Later tests build on its state, so the changed port is set back
 * afterwards.
 */
package nlk.adminservice;

import static org.junit.jupiter.api.Assertions.*;

import edu.uwf.io.CommException;
import edu.uwf.io.CommHelper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import nlk.resio.ServerTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import us.ihmc.admintool.common.AdminServiceReply;
import us.ihmc.admintool.common.AdminServiceRequest;
import us.ihmc.admintool.common.AdminXcp;
import us.ihmc.admintool.common.FileInfo;

class AdminServiceTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer("admin.account=boss\nadmin.password=plain-secret\n");
    }

    private static Object reply(AdminServiceRequest r) throws Exception {
        AdminServiceReply reply = (AdminServiceReply) send(withToken(r));
        if (reply._exception != null) {
            throw reply._exception;
        }
        return reply._rply;
    }

    private static Object reply(String function, String service) throws Exception {
        return reply(new AdminServiceRequest(function, service));
    }

    private static int code(Object xcp) {
        return ((AdminXcp) (xcp instanceof AdminServiceReply ? ((AdminServiceReply) xcp)._exception : xcp)).getCode();
    }

    private static String settingsFile() throws Exception {
        return Files.readString(new File(dir, "server.properties").toPath());
    }

    /**
     * Opens a connection through the non-local address and sends the account and password lines
     * that the server checks first.
     */
    private static CommHelper remote(String password) throws Exception {
        CommHelper h = connect("192.0.2.1");
        h.sendLine("boss");
        h.sendLine(password);
        return h;
    }

    @Test
    void localConnectGivesServerIdAndGuiVersion() throws Exception {
        CommHelper h = connect("localhost");
        // A local connection skips the account check; the first line is the token, which
        // changeSettings shows is also the server ID.
        assertEquals(token, h.receiveLine());
        h.sendLine("getVersion");
        assertEquals("4.2", h.receiveObject());
        h.sendLine("upload");
        // upload is answered with an AdminXcp of code 13.
        assertEquals(13, code(h.receiveObject()));
    }

    @Test
    void remoteConnectChecksAccount() throws Exception {
        // The startup password is no longer in the file in plain text, yet the check still accepts
        // it, so it was encrypted in place.
        assertFalse(settingsFile().contains("plain-secret"));
        CommHelper h = remote("plain-secret");
        assertEquals("auth_ok", h.receiveObject());
        assertEquals(token, h.receiveLine());
        h.sendLine("getGui");
        Object[] gui = (Object[]) h.receiveObject();
        assertEquals(AdminService.JAR_MAIN_CLASSNAME, gui[0]);
        assertEquals(new File(dir, "servergui.jar").length(), ((byte[]) gui[1]).length);

        h = remote("wrong");
        // A wrong password gets code 5, and the connection then closes, so the next read throws.
        assertEquals(5, code(h.receiveObject()));
        assertThrows(CommException.class, h::receiveObject);

        h = open("AdminService");
        // hello gets no answer, because the connection is closed.
        h.sendLine("hello");
        assertThrows(CommException.class, h::receiveObject);
    }

    @Test
    void stopAndStartService() throws Exception {
        // Without withToken the request is refused with code 6.
        assertEquals(6, code(send(new AdminServiceRequest("getListOfServices", "AdminService"))));
        assertEquals(Map.of("AdminService", "running", "SendMailService", "running"),
                reply("getListOfServices", "AdminService"));
        reply("stopService", "SendMailService");
        // A null service name is accepted for getListOfServices.
        assertEquals("stopped", ((Map) reply("getListOfServices", null)).get("SendMailService"));
        reply("startService", "SendMailService");
        // AdminService refuses to stop and an unknown name throws, so both services stay running.
        assertThrows(Exception.class, () -> reply("stopService", "AdminService"));
        assertThrows(Exception.class, () -> reply("stopService", "NoSuchService"));
        assertEquals(Map.of("AdminService", "running", "SendMailService", "running"),
                reply("getListOfServices", null));
    }

    @Test
    void remoteLoggingGetsRecordsUntilClosed() throws Exception {
        Logger remote = Logger.getLogger(AdminService.REMOTE_LOGGER);
        CommHelper log = open("AdminService");
        log.sendLine("startLogging");
        // The handler is added on the server's side after the line arrives, so the test polls for
        // up to 2.5 s, 50 tries of 50 ms.
        for (int i = 0; i < 50 && remote.getHandlers().length == 0; i++) {
            Thread.sleep(50);
        }
        reply("stopService", "SendMailService");
        // A logged change of service state reaches the remote connection as a formatted line.
        assertTrue(log.receiveLine().contains("Service SendMailService stopped"));
        reply("startService", "SendMailService");

        log.closeConnection();
        // The test keeps logging and polling until a failed send has made the handler remove
        // itself.
        for (int i = 0; i < 50 && remote.getHandlers().length > 0; i++) {
            Logger.getLogger("").info("tick");
            Thread.sleep(50);
        }
        assertEquals(0, remote.getHandlers().length);
    }

    @Test
    void changeSettings() throws Exception {
        // The values mix types: the port as an Integer, the broadcast flag as a Boolean and the
        // directory agents as a Vector.
        Hashtable s = new Hashtable(Map.of("place.name", "Lab", "place.org", "Org", "port.number", port + 1,
                "slp.answer.broadcast", true, "slp.das", new Vector(List.of("da.example"))));
        assertEquals("YES", reply(new ChangeSettingsRequest(s)));
        assertTrue(settingsFile().contains("port.number=" + (port + 1)));
        assertTrue(Files.readString(new File("slp.conf").toPath()).contains("net.slp.answerBroadcast=true"));
        // PORT keeps the old value although port + 1 was saved, because registration reads the
        // open socket. A directory agent given by name alone comes back with :427 appended.
        assertEquals(Map.of("NAME", "Lab", "ORGANIZATION", "Org", "PORT", "" + port, "ID", token,
                "BROADCAST", "true", "DIRPLACES", "da.example:427", "REGISTER_WITH", "false"),
                reply("getSettings", "AdminService"));

        // Sets the port back for the later tests and the restart; an empty place.name is rejected.
        assertEquals("YES", reply(new ChangeSettingsRequest(new Hashtable(Map.of("port.number", port)))));
        Hashtable empty = new Hashtable(Map.of("place.name", ""));
        assertThrows(Exception.class, () -> reply(new ChangeSettingsRequest(empty)));
    }

    @Test
    void adminAccountsSurviveShutdownAndStart() throws Exception {
        Hashtable accounts = new Hashtable(Map.of("ann", "pw1", "bob", "pw2"));
        reply(new ChangeRFAccountsRequest(accounts));
        assertEquals(accounts, reply("getRFAdminAccounts", "AdminService"));

        // After shutdown the server thread ends within 10 s and the port refuses connections. A
        // new server started by runMain returns the same accounts.
        reply("shutdownServer", "AdminService");
        server.join(10000);
        assertFalse(server.isAlive());
        assertThrows(Exception.class, () -> new Socket("localhost", port).close());

        runMain();
        assertEquals(accounts, reply("getRFAdminAccounts", "AdminService"));
    }

    @Test
    void adminServiceAccountIsStoredEncrypted() throws Exception {
        Hashtable info = new Hashtable(Map.of("admin.account", "boss", "admin.password", "plain-secret",
                "admin.email.address", "boss@example.test"));
        reply(new ChangeAdminUserRequest(info));
        // The account reads back in full, and the email is saved in plain text but the password is
        // not.
        assertEquals(info, reply("getAdminServiceAccount", "AdminService"));
        assertTrue(settingsFile().contains("admin.email.address=boss@example.test"));
        assertFalse(settingsFile().contains("plain-secret"));
    }

    @Test
    void plainFunctions() throws Exception {
        assertEquals(2, reply("getBuildVersion", "AdminService"));
        assertEquals("DEFAULT", reply("getDefaultPublicScope", "AdminService"));
        assertEquals("OK", reply("connect", "AdminService"));
        // getGui and getVersion sent as request objects get code 17, and an unknown function gets
        // 16.
        assertEquals(17, code(send(withToken(new AdminServiceRequest("getGui", "AdminService")))));
        assertEquals(17, code(send(withToken(new AdminServiceRequest("getVersion", "AdminService")))));
        assertEquals(16, code(send(withToken(new AdminServiceRequest("frobnicate", "AdminService")))));
        FileInfo log = ((FileInfo[]) reply("getLogFileInfos", "AdminService"))[0];
        // The first log file's reported length matches the file on disk.
        assertEquals(new File(dir, "logs/" + log._name).length(), log._length);
    }
}
