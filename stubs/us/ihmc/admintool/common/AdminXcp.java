// Stand-in for an outside library that no registry serves.
package us.ihmc.admintool.common;

public class AdminXcp extends Exception {
    private int _code;

    public AdminXcp(String msg, int code) {
        super(msg);
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
