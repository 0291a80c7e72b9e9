// Stand-in for an outside library that no registry serves.
package edu.uwf.io;

public class CommException extends Exception {
    public CommException(Throwable t) {
        super(t.toString());
    }
}
