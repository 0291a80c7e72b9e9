// Stand-in for an outside library that no registry serves.
package edu.uwf.exception;

/**
 * An exception that travels to the admin tool: it keeps the message and stack
 * trace of the original, but not the original itself.
 */
public class GenericXcp extends Exception {
    public GenericXcp(String msg) {
        super(msg);
    }

    public GenericXcp(Throwable t) {
        super(t.getMessage());
        setStackTrace(t.getStackTrace());
    }

    public static GenericXcp convertToGeneric(Exception e) {
        return e instanceof GenericXcp ? (GenericXcp) e : new GenericXcp(e);
    }
}
