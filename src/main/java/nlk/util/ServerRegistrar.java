/*
 * Keeps this process's registrations in a static table by type. register replaces any earlier
 * entry with a one-element list. getRequestedServices returns a copy, which is empty for an
 * unknown type.
 */
package nlk.util;

import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

/** The server's own registrations, by type. */
public class ServerRegistrar {
    private static Hashtable _registrations = new Hashtable();

    public static void register(String type, ServerInfo si) {
        Vector v = new Vector();
        v.add(si);
        _registrations.put(type, v);
    }

    public static Vector getRequestedServices(String type) {
        Vector v = (Vector) _registrations.get(type);
        return v == null ? new Vector() : new Vector(v);
    }
}
