// Stand-in for an outside library that no registry serves.
package us.ihmc.admintool.common;

import java.io.Serializable;

public class AdminServiceRequest implements Serializable {
    /** The server id that the connection handshake gave; null when not connected. */
    public String _token;
    private String _function;
    private String _destination;

    public AdminServiceRequest(String function, String destinationServiceName) {
        _function = function;
        _destination = destinationServiceName;
    }

    public String getServiceFunction() {
        return _function;
    }

    public String getDestinationServiceName() {
        return _destination;
    }
}
