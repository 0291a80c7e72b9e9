/*
 * Runs the server in-process for tests and talks to it over its socket. startServer builds a
 * temporary working directory holding server.properties, with a free port first and then the
 * caller's settings, plus an entry-less servergui.jar whose manifest carries an
 * Implementation-Version. runMain then starts CMapServerShell.main on a background thread and does
 * the localhost connect handshake, keeping the first line the server sends as the token. open,
 * connect, withToken and send all rely on the static port and token, so startServer must run
 * first; the state is shared by every subclass in the JVM.
 */
package nlk.resio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.uwf.io.CommHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import us.ihmc.admintool.common.AdminServiceRequest;

/** Runs main in a new working directory and talks to the server over its port. */
public abstract class ServerTestBase {
    protected static File dir;
    protected static int port;
    protected static Thread server;
    protected static String token;

    protected static void startServer(String settings) throws Exception {
        dir = Files.createTempDirectory("server").toFile();
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so the server
        // can bind the same number itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.writeString(new File(dir, "server.properties").toPath(), "port.number=" + port + "\n" + settings);
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "4.2");
        new JarOutputStream(new FileOutputStream(new File(dir, "servergui.jar")), mf).close();
        runMain();
    }

    protected static void runMain() throws Exception {
        server = new Thread(() -> {
            try {
                // The working directory is the only argument. A checked exception is wrapped
                // because Runnable cannot throw one; this ends only the server thread, and the
                // test sees it as failed connections.
                CMapServerShell.main(new String[] {dir.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        CommHelper h = connect("localhost");
        // Sent by the server right after the handshake; withToken puts it on admin requests, and
        // "tnx" acknowledges it.
        token = h.receiveLine();
        h.sendLine("tnx");
    }

    protected static CommHelper open(String firstLine) throws Exception {
        // The server thread may not be listening yet, so connecting is retried up to 101 times 100
        // ms apart, about 10 s. The failure of the last attempt (i == 100) is rethrown.
        for (int i = 0; ; i++) {
            try {
                CommHelper h = new CommHelper(new Socket("localhost", port));
                // The first line picks the handler, e.g. "AdminService" for a dialogue or
                // "request:AdminService" for a single serialized request.
                h.sendLine(firstLine);
                return h;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The connect handshake as far as the server's answer to the client's host. */
    protected static CommHelper connect(String clientHost) throws Exception {
        // The server echoes the version, asks for auth_handshake, and after receiving the client
        // host answers "no_auth" for "localhost" and "auth" for any other host.
        CommHelper h = open("AdminService");
        h.sendLine("connect:version:cs2.0");
        assertEquals("cs2.0", h.receiveObject());
        assertEquals("auth_handshake", h.receiveObject());
        h.sendLine(clientHost);
        assertEquals(clientHost.equals("localhost") ? "no_auth" : "auth", h.receiveObject());
        return h;
    }

    protected static AdminServiceRequest withToken(AdminServiceRequest r) {
        // Sets the token on the same request object and returns it, so a call can wrap a
        // constructor inline.
        r._token = token;
        return r;
    }

    protected static Object send(AdminServiceRequest r) throws Exception {
        // Each request uses a fresh connection, and the single object read back is the server's
        // reply.
        CommHelper h = open("request:AdminService");
        h.sendObject(r);
        return h.receiveObject();
    }
}
