// Stand-in for an outside library that no registry serves.
package edu.uwf.server;

import edu.uwf.io.CommHelper;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

/**
 * A service that the server (PrivServer) holds by name and hands connections
 * and requests to.
 */
public abstract class Service {
    public abstract String getServiceName();

    public abstract Hashtable getAttributes();

    public abstract void handleRequest(CommHelper h, boolean auth);

    public abstract void restartService();

    public abstract boolean initService();

    public abstract boolean okToStopService();

    public abstract Serializable requestToService(Serializable request, boolean auth);

    public abstract String getServiceType();

    public void runService(PrivServer ps) {
    }

    public Serializable requestService(ServiceRequest req, boolean auth) {
        return null;
    }

    public boolean stopService() {
        return true;
    }
}
