/*
 * Carries new settings as a changeSettings request. The values need not be strings, and the table
 * is kept as passed.
 */
package nlk.adminservice;

import java.util.Hashtable;

import us.ihmc.admintool.common.AdminServiceRequest;

/**
 * The "changeSettings" request: the new settings, by the keys of server.properties and SLP.
 */
public class ChangeSettingsRequest extends AdminServiceRequest {
    private Hashtable _settings;

    public ChangeSettingsRequest(Hashtable settings) {
        super("changeSettings", "AdminService");
        _settings = settings;
    }

    public Hashtable getSettings() {
        return _settings;
    }
}
