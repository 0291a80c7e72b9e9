/*
 * Runs the server-side admin endpoint in two ways: a raw line protocol over CommHelper for
 * connecting, remote logging and password mail, and a Serializable request dispatcher for
 * management functions. initService must run first, because it sets the three shared fields that
 * every handler reads: the PrivServer for services, ACLs and server identity; the settings store
 * for the admin account and working directory; and the helper for SLP, mail, logs and shutdown. A
 * tool first connects through handleRequest and passes the local-or-credentials check in connect.
 * It is then sent the server id and GUI jar data. Later calls arrive at requestToService, which
 * routes each named function to a method that builds an AdminServiceReply with either _rply or
 * _exception set.
 */
package nlk.adminservice;

import edu.uwf.exception.GenericXcp;
import edu.uwf.io.CommException;
import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;
import edu.uwf.utils.logger.LogAdmin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import nlk.base.AccountPassword;
import nlk.base.ProjectAclInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.CMapServerSettings;
import nlk.resio.CMapServerShell;
import nlk.resio.PrivServer;
import nlk.util.ServerRegistrar;

import us.ihmc.admintool.common.AdminServiceReply;
import us.ihmc.admintool.common.AdminServiceRequest;
import us.ihmc.admintool.common.AdminXcp;
import us.ihmc.admintool.common.Constants;
import us.ihmc.admintool.common.FileInfo;
import us.ihmc.admintool.util.AdminUtil;
import us.ihmc.slp.SLPConfig;

public class AdminService extends Service implements AdminServiceConsts, Constants {
    /**
     * Sent as the very first object in connect, before the authentication handshake begins.
     */
    public static final String SERVICE_VERSION = "cs2.0";
    /**
     * Resolved against the settings' working directory by sendRemoteInterface to serve both the
     * GUI and its version.
     */
    public static final String GUI_JAR_FILENAME = "servergui.jar";
    public static final String JAR_MAIN_CLASSNAME = "nlk.adminservice.gui.AdminServiceWnd";
    /**
     * Logger name that initService registers with LogAdmin at Level.ALL.
     */
    public static final String REMOTE_LOGGER = "remoteLogger";

    /**
     * These three fields stay null until initService assigns them, and every handler below
     * dereferences them without a check.
     */
    private PrivServer _privServer;
    private CMapServerSettings _cmapServerSettings;
    private AdminServiceHelper _asHelper;


    /**
     * Return the name of the service
     *
     * @return the name of this service
     */
    public String getServiceName() {
        return "AdminService";
    }

    public Hashtable getAttributes() {
        return null;
    }


    /**
     * Handle a service request.
     * The class is responsible for freeing resources and/or closing connection
     *
     * @param h    the reference to the CommHelper object containing
     *             the connection to the tool.
     * @param auth false if the connection has no authentication
     *             true otherwise
     */
    public void handleRequest(CommHelper h, boolean auth) {
        // The first line from the tool selects the action. The sendPassword and invalid branches
        // close the connection themselves. The startLogging branch hands the still-open CommHelper
        // to the helper.
        try {
            String str = h.receiveLine();
            // Only the prefix is tested; whatever follows "connect:version:" on the line is never
            // read.
            if (str.startsWith("connect:version:")) {
                connect(h);
            } else if (str.equals("startLogging")) {
                _asHelper.startRemoteLogging(h);
            } else if (str.equals("sendPassword")) {
                // The reply is the two-letter status "OK" or "FD" with the configured address
                // appended directly, with no separator.
                String email = (String) _cmapServerSettings.get("admin.email.address");
                if (_asHelper.sendAdminAccountInfo(email)) {
                    h.sendObject("OK" + email);
                } else {
                    h.sendObject("FD" + email);
                }
                h.closeConnection();
            } else {
                System.out.println("Invalid command: " + str);
                h.closeConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            h.closeConnection();
        }
    }


    /**
     * Normalizes a list of directory addresses to host:port form, separated by commas. Tokens are
     * split on both comma and space, and a token without a port gets defaultPort. For example,
     * "h1, h2:80" with default 9000 yields "h1:9000,h2:80". Anything after a second colon in a
     * token is dropped, and input made only of separators yields an empty string.
     */
    private String checkForPortNumber(String dirps, int defaultPort) {
        StringBuffer ret = new StringBuffer();
        StringTokenizer st = new StringTokenizer(dirps, ", ");

        while (st.hasMoreTokens()) {
            String address = st.nextToken();
            StringTokenizer st1 = new StringTokenizer(address, ":");
            String host = st1.nextToken();
            String port;
            if (st1.hasMoreTokens()) {
                port = st1.nextToken();
            } else {
                port = String.valueOf(defaultPort);
            }
            ret.append(host).append(":").append(port);
            // A comma is added only between entries, so the result never ends with one.
            if (st.hasMoreTokens()) {
                ret.append(",");
            }
        }
        return ret.toString();
    }


    /**
     * Perform an array of functions for the restart of the
     * service in case of setting changes
     */
    public void restartService() {
    }


    /**
     * Make all the initialization of the service if any
     *
     * @return if this invocation is successful
     */
    public boolean initService() {
        // The admin password is passed to ensureEncrypted here, before any connection can reach
        // authenticate, which compares against this stored value.
        _privServer = PrivServer.getPrivServer();
        _cmapServerSettings = (CMapServerSettings) PrivServer.getAppSettings();
        _cmapServerSettings.ensureEncrypted("admin.password");
        _asHelper = new AdminServiceHelper();

        // A failure to register the remote logger is only printed; initService still reports
        // success.
        try {
            LogAdmin l = LogAdmin.getLogAdmin();
            l.addLogger(REMOTE_LOGGER);
            l.setLoggerLevel(REMOTE_LOGGER, Level.ALL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Determine if it is ok to stop the service
     *
     * @return true if the shut down can be performed
     *         false otherwise
     */
    public boolean okToStopService() {
        // Always answers false.
        return false;
    }


    public Serializable requestToService(Serializable request, boolean auth) {
        AdminServiceReply reply = new AdminServiceReply();
        AdminServiceRequest asr = (AdminServiceRequest) request;
        // A request without a token is answered with a bare AdminXcp instead of an
        // AdminServiceReply, so callers must handle both return types.
        if (asr._token == null) {
            return new AdminXcp("not connected", 6);
        }
        String function = asr.getServiceFunction();

        if (function.equals("getListOfServices")) {
            reply = getStatusOfAllServices();
        } else if (function.endsWith("getVersion")) {
            reply._exception = new AdminXcp("No Gui for the admin Tool", 17);
        } else if (function.equals("getGui")) {
            reply._exception = new AdminXcp("No Gui for the admin Tool", 17);
        } else if (function.equals("connect")) {
            reply._rply = "OK";
        } else if (function.equals("getSettings")) {
            reply = getCmapServerInfo();
        } else if (function.equals("stopLogging")) {
        } else if (function.equals("stopService")) {
            reply = stopService(asr);
        } else if (function.equals("startService")) {
            reply = startService(asr);
        } else if (function.equals("changeSettings")) {
            reply = changeSetting(asr);
        } else if (function.equals("getRFAdminAccounts")) {
            reply = getAdminAccounts();
        } else if (function.equals("setRFAdminAccounts")) {
            reply = setAdminAccounts(asr);
        } else if (function.equals("getAdminServiceAccount")) {
            reply = getAdminServiceAccountInfo();
        } else if (function.equals("setAdminServiceAccount")) {
            reply = setAdminServiceAccountInfo(asr);
        } else if (function.equals("getBuildVersion")) {
            reply = getBuildVersion();
        } else if (function.equals("getDefaultPublicScope")) {
            reply._rply = CMapServerShell.getDefaultPublicScope();
        } else if (function.equals("sendEmail")) {
            _asHelper.sendEmail(asr);
            reply._rply = "OK";
        } else if (function.equals("getLogFileInfos")) {
            reply = getLogFileInfos();
        } else if (function.equals("shutdownServer")) {
            // The shutdown request gets back the empty reply created at the top.
            _asHelper.shutdownServer();
        } else {
            // Unknown names produce an error reply that carries the name; nothing is thrown to the
            // caller.
            reply._exception = new AdminXcp("Function " + function + " not recognized", 16);
        }
        return reply;
    }

    public String getServiceType() {
        return null;
    }

    /**
     * Handle a connection request coming from the admin tool
     *
     * @param h the reference to the CommHelper object containing
     *          the connection to the tool.
     */

    private void connect(CommHelper h) {
        // The tool must follow this order: read the version, read "auth_handshake", then send its
        // host name. It then receives either "no_auth", or "auth" followed by its own username and
        // password lines.
        try {
            h.sendObject(SERVICE_VERSION);
            h.sendObject("auth_handshake");
            String clientHost = h.receiveLine();
            // Credentials are skipped only when both the host name the client reports and the
            // socket's actual peer address pass checkLocal.
            if (_asHelper.checkLocal(clientHost)
                    && _asHelper.checkLocal(h.getSocket().getInetAddress().getHostAddress())) {
                h.sendObject("no_auth");
                sendRemoteInterface(h);
            } else {
                h.sendObject("auth");
                String username = h.receiveLine();
                String password = h.receiveLine();
                if (!authenticate(username, password)) {
                    AdminXcp xcp = new AdminXcp("Wrong username or password", 5);
                    h.sendObject(xcp);
                    // The error is first sent to the tool, then thrown so the catch closes the
                    // connection. On success, connect returns with the connection still open.
                    throw xcp;
                }
                h.sendObject("auth_ok");
                sendRemoteInterface(h);
            }
        } catch (Exception e) {
            h.closeConnection();
        }
    }

    private void sendRemoteInterface(CommHelper h) throws AdminXcp, CommException, IOException {
        // The jar is expected directly in the settings' working directory.
        String fileName = _cmapServerSettings.getWorkingDirectory()
                + File.separator + GUI_JAR_FILENAME;
        System.out.println("Getting file: " + fileName);
        String command;
        // The server id goes out before the command loop, so the tool reads it first in both the
        // authenticated and the unauthenticated paths.
        h.sendLine(_privServer.getServerId().toString());
        // "getVersion" may be repeated, "getGui" sends the jar data and ends the loop, and "tnx"
        // ends it without sending anything. Any other command sends an AdminXcp and throws out of
        // connect.
        for (command = h.receiveLine(); !command.equals("tnx"); command = h.receiveLine()) {
            if (command.equals("getGui")) {
                h.sendObject(AdminUtil.getGui(fileName, JAR_MAIN_CLASSNAME));
                break;
            } else if (command.equals("getVersion")) {
                h.sendObject(AdminUtil.getVersion(fileName));
            } else {
                AdminXcp e = new AdminXcp("Command: " + command + " not valid", 13);
                h.sendObject(e);
                throw e;
            }
        }
    }


    /**
     * When no account is configured (null or empty), any credentials pass. Otherwise the username
     * is compared ignoring case, so stored "Admin" accepts "admin". The password must then equal
     * the stored value exactly, unless no password is stored, in which case a matching username
     * suffices.
     */
    private boolean authenticate(String username, String password) {
        boolean auth = false;
        String accountInSettings = (String) _cmapServerSettings.get("admin.account");
        String passwordInSettings = (String) _cmapServerSettings.get("admin.password");
        if (accountInSettings == null || accountInSettings.length() == 0) {
            auth = true;
        } else {
            if (username.equalsIgnoreCase(accountInSettings)) {
                if (passwordInSettings == null) {
                    auth = true;
                } else {
                    auth = password.equals(passwordInSettings);
                }
            }
        }
        return auth;
    }


    /**
     * Get new settings for the server.
     *
     * @param r the request
     * @return the reply
     */

    public AdminServiceReply changeSetting(AdminServiceRequest r) {

        // slpSettings gathers any SLP-visible change so that resetSLP runs once at the end.
        // restartNeeded marks a changed server or web server port, which is reported back rather
        // than applied live.
        boolean slpSettings = false;
        boolean restartNeeded = false;
        AdminServiceReply reply = new AdminServiceReply();

        try {
            SLPConfig slpc = SLPConfig.getSLPConfig();
            ChangeSettingsRequest csr = (ChangeSettingsRequest) r;
            Hashtable settings = csr.getSettings();

            // Every key is optional, and each value is written only when it differs from the
            // current one.
            if (settings.containsKey("place.name")) {
                String name = (String) settings.get("place.name");
                // An empty name throws into the catch below, so settings later in this method are
                // skipped, while any already written stay applied.
                if (name.equals("")) {
                    throw new IllegalArgumentException("Place's name is empty");
                }
                if (!_privServer.getServerName().equals(name)) {
                    slpSettings = true;
                    _privServer.setServerLogicalName(name);
                }
            }

            if (settings.containsKey("place.org")) {
                String org = (String) settings.get("place.org");
                if (_privServer.getServerOrganization() == null
                        || !_privServer.getServerOrganization().equals(org)) {
                    slpSettings = true;
                    _privServer.setServerOrganization(org);
                }
            }
            if (settings.containsKey("port.number")) {
                Integer port = (Integer) settings.get("port.number");
                if (port.intValue() != _privServer.getServerPort()) {
                    restartNeeded = true;
                    _privServer.setServerPortNumber(port.toString());
                }
            }
            if (settings.containsKey("ws.port.number")) {
                Integer port = (Integer) settings.get("ws.port.number");
                // The stored web server port is held as a string and parsed here. A non-numeric
                // value throws NumberFormatException, which ends in the error reply.
                if (port.intValue() != Integer.parseInt(_privServer.getWebServerPortNumber())) {
                    restartNeeded = true;
                    _privServer.setWebServerPortNumber(port.toString());
                }
            }
            if (settings.containsKey("slp.answer.broadcast")) {
                Boolean bool = (Boolean) settings.get("slp.answer.broadcast");
                // XOR is true only when the requested flag differs from the current one, so an
                // unchanged flag triggers no SLP reset.
                if (bool.booleanValue() ^ slpc.getAnswerBroadcast()) {
                    slpSettings = true;
                    slpc.putNonTransient("net.slp.answerBroadcast", bool.toString());
                }
            }
            if (settings.containsKey("slp.register.with.das")) {
                Boolean bool = (Boolean) settings.get("slp.register.with.das");
                if (bool.booleanValue() ^ slpc.getRegisterWhithDA()) {
                    slpSettings = true;
                    slpc.putNonTransient("net.slp.registerWithDa", bool.toString());
                }
            }
            if (settings.containsKey("slp.scopes")) {
                String scopes = (String) settings.get("slp.scopes");
                if (!scopes.equals(slpc.getScopeString())) {
                    slpSettings = true;
                    slpc.putNonTransient("net.slp.useScopes", scopes);
                }
            }
            if (settings.containsKey("slp.das")) {
                // The vector is joined with commas, then normalized with the SLP port as default.
                // For example, ["h1","h2:80"] with port 9000 becomes "h1:9000,h2:80". A null
                // vector leaves the addresses untouched.
                Vector v = (Vector) settings.get("slp.das");
                if (v != null) {
                    StringBuffer dirps = new StringBuffer();
                    for (Enumeration en = v.elements(); en.hasMoreElements();) {
                        dirps.append((String) en.nextElement());
                        if (en.hasMoreElements()) {
                            dirps.append(",");
                        }
                    }
                    String dirplaces = dirps.toString();
                    dirplaces = checkForPortNumber(dirplaces, slpc.getPort());


                    // The comparison is made on the normalized string, so an entry that only lacks
                    // the default port does not count as a change.
                    if (!dirplaces.equals(slpc.getNonTransient("net.slp.DAAddresses"))) {
                        slpSettings = true;
                        slpc.putNonTransient("net.slp.DAAddresses", dirplaces);
                    }
                }
            }

            // The reset happens after all keys are processed. It does not happen if an exception
            // occurred earlier.
            if (slpSettings) {
                _asHelper.resetSLP();
            }

        } catch (Exception e) {
            reply._exception = new GenericXcp(e);
        }

        // This flag is checked after the catch, so "YES" can accompany an exception when a port
        // changed before a later failure.
        if (restartNeeded) {
            reply._rply = "YES";
        }

        return reply;
    }

    private AdminServiceReply getAdminAccounts() {
        AdminServiceReply reply = new AdminServiceReply();

        try {
            ProjectAclInfo rootFolderAcl = _privServer.getProjectAclInfo(_privServer.getRootFolderId());
            Vector admVect = rootFolderAcl.getAdminAccountsPasswords();
            Hashtable adminAccounts = new Hashtable();
            // Elements that are not AccountPassword are skipped. A repeated account keeps the
            // password of its last occurrence.
            for (int i = 0; i < admVect.size(); i++) {
                Object o = admVect.elementAt(i);
                if (o instanceof AccountPassword) {
                    AccountPassword ap = (AccountPassword) o;
                    adminAccounts.put(ap._account, ap._password);
                }
            }
            reply._rply = adminAccounts;
        } catch (Exception e) {
            // The message and the original stack trace are carried over, so the tool sees where
            // the failure happened.
            GenericXcp xcp = new GenericXcp(e.getMessage());
            xcp.setStackTrace(e.getStackTrace());
            reply._exception = xcp;
        }
        return reply;
    }

    private AdminServiceReply setAdminAccounts(AdminServiceRequest request) {
        AdminServiceReply reply = new AdminServiceReply();
        ChangeRFAccountsRequest r = (ChangeRFAccountsRequest) request;
        Hashtable newAdminAccounts = r.getRFAccounts();
        try {
            ProjectAclInfo rootFolderAcl = _privServer.getProjectAclInfo(_privServer.getRootFolderId());
            Vector admVect = rootFolderAcl.getAdminAccountsPasswords();
            // All existing admin entries are removed before the new ones are added, so the request
            // replaces the list rather than merging with it; an empty map leaves no admin entries.
            // An element that is not an AccountPassword throws ClassCastException, and then
            // nothing is stored.
            for (int i = 0; i < admVect.size(); i++) {
                AccountPassword ap = (AccountPassword) admVect.get(i);
                rootFolderAcl.removeEntry(ap._account);
            }
            // Every new account gets the single right "admin", with the password taken from the
            // map.
            Vector rights = new Vector(1);
            rights.add("admin");
            Enumeration en = newAdminAccounts.keys();
            while (en.hasMoreElements()) {
                String account = (String) en.nextElement();
                rootFolderAcl.addEntry(account, (String) newAdminAccounts.get(account), rights);
            }
            // The modified ACL is written back only once both loops have completed.
            _privServer.setProjectAclInfo(_privServer.getRootFolderId(), rootFolderAcl, 2);
        } catch (Exception e) {
            reply._exception = new GenericXcp(e);
        }
        return reply;
    }

    private AdminServiceReply getLogFileInfos() {
        AdminServiceReply reply = new AdminServiceReply();
        // One FileInfo is built per file, in the order the helper returns. There is no catch, so a
        // failure propagates to requestToService.
        File[] files = _asHelper.logFiles();
        FileInfo[] logFiles = new FileInfo[files.length];
        for (int i = 0; i < files.length; i++) {
            logFiles[i] = new FileInfo(files[i]);
        }
        reply._rply = logFiles;
        return reply;
    }

    private AdminServiceReply getCmapServerInfo() {
        AdminServiceReply reply = new AdminServiceReply();
        Vector v = ServerRegistrar.getRequestedServices("cmapV3");

        // Only the first registered "cmapV3" entry is used. With none, the reply carries neither
        // _rply nor _exception.
        if (v.size() >= 1) {
            ServerInfo si = ((ServerInfo) v.get(0)).getCopy();
            SLPConfig slpc = SLPConfig.getSLPConfig();
            si.put("BROADCAST", String.valueOf(slpc.getAnswerBroadcast()));


            String dirps = slpc.getNonTransient("net.slp.DAAddresses");
            // DIRPLACES is added only when DA addresses are stored. It is normalized the same way
            // as in changeSetting, so the tool sees the same host:port format it sends.
            if (dirps != null) {
                dirps = checkForPortNumber(dirps, slpc.getPort());
                si.put("DIRPLACES", dirps);
            }

            si.put("REGISTER_WITH", String.valueOf(slpc.getRegisterWhithDA()));
            reply._rply = si;
        }
        return reply;
    }

    private AdminServiceReply stopService(AdminServiceRequest request) {
        AdminServiceReply reply = new AdminServiceReply();

        try {
            // The target is named by the request. Success replies "ok", and any failure is
            // converted to a generic exception in the reply.
            _privServer.stopService(request.getDestinationServiceName());
            reply._rply = "ok";
        } catch (Exception e) {
            reply._exception = GenericXcp.convertToGeneric(e);
        }
        return reply;
    }

    private AdminServiceReply startService(AdminServiceRequest request) {
        AdminServiceReply reply = new AdminServiceReply();

        try {
            _privServer.startService(request.getDestinationServiceName());
            reply._rply = "ok";
        } catch (Exception e) {
            reply._exception = GenericXcp.convertToGeneric(e);
        }
        return reply;
    }


    /**
     * Return the status of all the services to be shown by the adminTool gui
     *
     * @return the AdminServiceReply containing the list of services
     */

    public AdminServiceReply getStatusOfAllServices() {
        AdminServiceReply reply = new AdminServiceReply();
        reply._rply = _privServer.getStatusOfAllServices();
        return reply;
    }


    private AdminServiceReply setAdminServiceAccountInfo(AdminServiceRequest request) {
        AdminServiceReply reply = new AdminServiceReply();
        ChangeAdminUserRequest r = (ChangeAdminUserRequest) request;
        Hashtable admInfo = r.getAdminUserInfo();


        // A key missing from the request yields null here, and that null is passed on to
        // storeParam.
        String account = (String) admInfo.get("admin.account");
        String password = (String) admInfo.get("admin.password");
        String emailAddress = (String) admInfo.get("admin.email.address");

        try {
            // The three values are stored in order, so a failure part-way leaves the earlier ones
            // saved.
            _cmapServerSettings.storeParam("admin.account", account);
            _cmapServerSettings.storeParam("admin.password", password);
            _cmapServerSettings.storeParam("admin.email.address", emailAddress);
        } catch (Exception e) {
            reply._exception = new GenericXcp(e);
        }
        return reply;
    }

    private AdminServiceReply getAdminServiceAccountInfo() {
        AdminServiceReply reply = new AdminServiceReply();
        Hashtable admInfo = new Hashtable();
        admInfo.put("admin.account", _cmapServerSettings.get("admin.account"));
        admInfo.put("admin.password", _cmapServerSettings.get("admin.password"));

        // Hashtable rejects null values, so an unset email is sent back as an empty string.
        String email = (String) _cmapServerSettings.get("admin.email.address");
        if (email == null) {
            email = "";
        }
        admInfo.put("admin.email.address", email);

        reply._rply = admInfo;
        return reply;
    }

    public AdminServiceReply getBuildVersion() {
        // The checks run in order, so internal takes precedence over public and commercial. The
        // value stays -1 when none holds.
        int type = -1;
        if (CMapServerShell.isInternalVersion()) {
            type = CMapServerShell.INTERNAL;
        } else if (CMapServerShell.isPublicVersion()) {
            type = CMapServerShell.PUBLIC;
        } else if (CMapServerShell.isCommercialVersion()) {
            type = CMapServerShell.COMMERCIAL;
        }
        AdminServiceReply reply = new AdminServiceReply();
        reply._rply = type;
        return reply;
    }
}
