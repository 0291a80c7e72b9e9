// Stand-in for an outside library that no registry serves.
package us.ihmc.admintool.common;

import java.io.Serializable;

public class AdminServiceReply implements Serializable {
    public Object _rply;
    public Exception _exception;
}
