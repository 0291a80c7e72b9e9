/*
 * Runs the server. Services are registered by name; run then opens the port, starts each service,
 * registers the server's details and gives every accepted connection its own thread. The last
 * constructed instance is kept statically, so getPrivServer and getAppSettings serve the whole
 * process and need a constructor call first. Service states live in a name-to-status table that
 * run, shutdown, startService and stopService keep up to date. Name, organization, ports and id
 * are read from and saved through CMapServerSettings.
 */
package nlk.resio;

import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import nlk.base.ProjectAclInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.ServerRegistrar;

/**
 * The server: holds the services by name and listens on port.number. A
 * connection's first line names the service that takes it; "request:" and a
 * name is followed by one object, answered with the service's reply.
 */
public class PrivServer {
    private static final Logger LOGGER = Logger.getLogger(PrivServer.class.getName());
    private static PrivServer _privServer;

    private CMapServerSettings _settings;
    private Hashtable _services = new Hashtable();
    private Hashtable _status = new Hashtable();
    private ServerSocket _serverSocket;

    public PrivServer(CMapServerSettings settings) {
        _settings = settings;
        // A later constructor call replaces the instance that the static getters return.
        _privServer = this;
    }

    public static PrivServer getPrivServer() {
        return _privServer;
    }

    public static Properties getAppSettings() {
        return _privServer._settings;
    }

    public void addService(Service s) {
        _services.put(s.getServiceName(), s);
    }

    public Service getService(String name) {
        return (Service) _services.get(name);
    }

    /** Start the services and serve connections until shutdown. */
    public void run() throws IOException {
        // The socket opens before any service starts, and registerServerInfo reads its local port,
        // so a port already in use throws here and no service starts.
        _serverSocket = new ServerSocket(getServerPort());
        for (Enumeration en = _services.keys(); en.hasMoreElements();) {
            String name = (String) en.nextElement();
            boolean ok = getService(name).initService();
            _status.put(name, ok ? "running" : "stopped");
            LOGGER.info("Service " + name + (ok ? " started" : " failed to start"));
        }
        registerServerInfo();
        // shutdown closes the socket, which makes accept throw; isClosed then ends the loop and
        // run returns.
        while (!_serverSocket.isClosed()) {
            try {
                Socket s = _serverSocket.accept();
                // One thread per connection, so a slow client never holds up accept.
                new Thread(() -> dispatch(s)).start();
            } catch (IOException e) {
                // closed by shutdown
            }
        }
    }

    private void dispatch(Socket s) {
        try {
            CommHelper h = new CommHelper(s);
            String line = h.receiveLine();
            // "request:" is eight characters, so "request:AdminService" names AdminService, and
            // one object is then read and answered. A bare service name hands the whole connection
            // to that service.
            boolean request = line.startsWith("request:");
            Service service = getService(request ? line.substring(8) : line);
            if (service != null && !request) {
                // The service now owns the connection, so it is not closed here.
                service.handleRequest(h, false);
                return;
            }
            if (service != null) {
                h.sendObject(service.requestToService((Serializable) h.receiveObject(), false));
            }
            // Reached after an answered request and after an unknown service name alike; any
            // failure closes the raw socket instead.
            h.closeConnection();
        } catch (Exception e) {
            try {
                s.close();
            } catch (IOException e1) {
            }
        }
    }

    /** Stop the services and close the port. */
    public void shutdown() throws IOException {
        // Services are stopped and marked before the socket closes and the accept loop ends.
        for (Enumeration en = _services.keys(); en.hasMoreElements();) {
            String name = (String) en.nextElement();
            getService(name).stopService();
            _status.put(name, "stopped");
        }
        LOGGER.info("Server shut down");
        _serverSocket.close();
    }

    public Hashtable getStatusOfAllServices() {
        // A copy, so callers can't change the recorded states.
        return new Hashtable(_status);
    }

    public void startService(String name) throws Exception {
        knownService(name).restartService();
        _status.put(name, "running");
        LOGGER.info("Service " + name + " started");
    }

    public void stopService(String name) throws Exception {
        // okToStopService decides; when it agrees, the status table records the service as
        // stopped.
        if (!knownService(name).okToStopService()) {
            throw new Exception("Service " + name + " can not be stopped");
        }
        _status.put(name, "stopped");
        LOGGER.info("Service " + name + " stopped");
    }

    private Service knownService(String name) throws Exception {
        // An unknown name throws with a message instead of giving null to startService or
        // stopService.
        if (getService(name) == null) {
            throw new Exception("Unknown service: " + name);
        }
        return getService(name);
    }

    public String getSetting(String key) {
        return (String) _settings.get(key);
    }

    /** The server's id, made once and kept in the settings. */
    public synchronized String getServerId() throws IOException {
        // Synchronized so two first callers can't store two different ids; the UUID is saved and
        // kept across restarts.
        if (getSetting("server.id") == null) {
            _settings.storeParam("server.id", UUID.randomUUID().toString());
        }
        return getSetting("server.id");
    }

    public String getServerName() {
        return getSetting("place.name");
    }

    public void setServerLogicalName(String name) throws IOException {
        _settings.storeParam("place.name", name);
    }

    public String getServerOrganization() {
        return getSetting("place.org");
    }

    public void setServerOrganization(String org) throws IOException {
        _settings.storeParam("place.org", org);
    }

    public int getServerPort() {
        // A missing or non-numeric port.number throws NumberFormatException.
        return Integer.parseInt(getSetting("port.number"));
    }

    public void setServerPortNumber(String port) throws IOException {
        _settings.storeParam("port.number", port);
    }

    public String getWebServerPortNumber() {
        return getSetting("ws.port.number");
    }

    public void setWebServerPortNumber(String port) throws IOException {
        _settings.storeParam("ws.port.number", port);
    }

    /** Register this server (name, organization, listening port, id) as "cmapV3". */
    public void registerServerInfo() throws IOException {
        ServerInfo si = new ServerInfo();
        // ServerInfo is a Hashtable, so an unset name or organization makes put throw
        // NullPointerException.
        si.put("NAME", getServerName());
        si.put("ORGANIZATION", getServerOrganization());
        // The open socket's port is used, not port.number, so a changed port shows only after a
        // restart; run must have opened the socket first.
        si.put("PORT", String.valueOf(_serverSocket.getLocalPort()));
        si.put("ID", getServerId());
        ServerRegistrar.register("cmapV3", si);
    }

    public String getRootFolderId() {
        return "root";
    }

    /** A folder's ACL, kept in the working directory as FOLDER.acl. */
    public synchronized ProjectAclInfo getProjectAclInfo(String folderId) throws Exception {
        // A folder with no file yet gets an empty list rather than an error.
        if (!aclFile(folderId).exists()) {
            return new ProjectAclInfo();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(aclFile(folderId)))) {
            return (ProjectAclInfo) in.readObject();
        }
    }

    public synchronized void setProjectAclInfo(String folderId, ProjectAclInfo acl, int mode) throws IOException {
        // The whole list is written over the old file.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(aclFile(folderId)))) {
            out.writeObject(acl);
        }
    }

    private File aclFile(String folderId) {
        // The root folder's id is "root", so its list is root.acl in the working directory.
        return new File(_settings.getWorkingDirectory(), folderId + ".acl");
    }
}
