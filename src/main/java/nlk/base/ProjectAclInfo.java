/*
 * Keeps a folder's access list in two tables keyed by account, one for passwords and one for
 * rights, which addEntry and removeEntry change together. It is Serializable so PrivServer can
 * store it in a file.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The access list of a folder: each account with its password and rights.
 */
public class ProjectAclInfo implements Serializable {
    private Hashtable _passwords = new Hashtable();
    private Hashtable _rights = new Hashtable();

    public void addEntry(String account, String password, Vector rights) {
        _passwords.put(account, password);
        // The rights are copied, so later changes to the caller's Vector leave the entry alone; a
        // repeated account replaces its earlier entry.
        _rights.put(account, new Vector(rights));
    }

    public void removeEntry(String account) {
        _passwords.remove(account);
        _rights.remove(account);
    }

    /**
     * The accounts with "admin" rights, as AccountPassword objects.
     */
    public Vector getAdminAccountsPasswords() {
        Vector v = new Vector();
        for (Enumeration en = _rights.keys(); en.hasMoreElements();) {
            String account = (String) en.nextElement();
            if (((Vector) _rights.get(account)).contains("admin")) {
                v.add(new AccountPassword(account, (String) _passwords.get(account)));
            }
        }
        return v;
    }
}
