// Stand-in for an outside library that no registry serves.
package us.ihmc.slp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The SLP settings; the non-transient ones are kept in slp.conf in the current directory.
 */
public class SLPConfig {
    private static SLPConfig _config;
    private final File _file = new File("slp.conf");
    private final Properties _props = new Properties();

    public static synchronized SLPConfig getSLPConfig() {
        if (_config == null) {
            _config = new SLPConfig();
            try (FileInputStream in = new FileInputStream(_config._file)) {
                _config._props.load(in);
            } catch (IOException e) {
                // no slp.conf yet: defaults
            }
        }
        return _config;
    }

    public boolean getAnswerBroadcast() {
        return Boolean.parseBoolean(_props.getProperty("net.slp.answerBroadcast"));
    }

    public boolean getRegisterWhithDA() {
        return Boolean.parseBoolean(_props.getProperty("net.slp.registerWithDa"));
    }

    public String getScopeString() {
        return _props.getProperty("net.slp.useScopes", "DEFAULT");
    }

    public int getPort() {
        return Integer.parseInt(_props.getProperty("net.slp.port", "427"));
    }

    public String getNonTransient(String key) {
        return _props.getProperty(key);
    }

    public synchronized void putNonTransient(String key, String value) throws IOException {
        _props.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(_file)) {
            _props.store(out, "SLP settings");
        }
    }
}
