/*
 * Carries the root folder's admin accounts, account to password, as a setRFAdminAccounts request;
 * the table is kept as passed.
 */
package nlk.adminservice;

import java.util.Hashtable;

import us.ihmc.admintool.common.AdminServiceRequest;

/**
 * The "setRFAdminAccounts" request: the admin accounts of the root folder, account to password.
 */
public class ChangeRFAccountsRequest extends AdminServiceRequest {
    private Hashtable _accounts;

    public ChangeRFAccountsRequest(Hashtable accounts) {
        super("setRFAdminAccounts", "AdminService");
        _accounts = accounts;
    }

    public Hashtable getRFAccounts() {
        return _accounts;
    }
}
