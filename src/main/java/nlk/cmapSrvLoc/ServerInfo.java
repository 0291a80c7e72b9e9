/*
 * A server's self-description as a Hashtable; getCopy returns a shallow clone.
 */
package nlk.cmapSrvLoc;

import java.util.Hashtable;

/**
 * What a server tells of itself: name, organization, port, id.
 */
public class ServerInfo extends Hashtable {
    public ServerInfo getCopy() {
        return (ServerInfo) clone();
    }
}
