/*
 * Carries the new AdminService account for setAdminServiceAccount; the caller's Hashtable is kept
 * as given, not copied.
 */
package nlk.adminservice;

import java.util.Hashtable;

import us.ihmc.admintool.common.AdminServiceRequest;

/**
 * The "setAdminServiceAccount" request: admin.account, admin.password and admin.email.address.
 */
public class ChangeAdminUserRequest extends AdminServiceRequest {
    private Hashtable _info;

    public ChangeAdminUserRequest(Hashtable info) {
        super("setAdminServiceAccount", "AdminService");
        _info = info;
    }

    public Hashtable getAdminUserInfo() {
        return _info;
    }
}
