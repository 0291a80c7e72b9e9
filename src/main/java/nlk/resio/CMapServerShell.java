/*
 * Builds the settings for the working directory and sends every log record to a file under logs/
 * through a handler on the root logger. It then registers the admin and mail services and runs the
 * server until shutdown. The handler is removed and closed however run ends.
 */
package nlk.resio;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import nlk.adminservice.AdminService;
import nlk.dtservice.sendmail.SendMailService;

/**
 * Starts the server in a working directory: the one argument, else the current directory.
 */
public class CMapServerShell {
    public static final int INTERNAL = 1;
    public static final int PUBLIC = 2;
    public static final int COMMERCIAL = 3;
    /** The edition of this build. */
    private static final int EDITION = PUBLIC;

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        CMapServerSettings settings = new CMapServerSettings(dir);
        File logs = new File(dir, "logs");
        logs.mkdirs();
        // %u adds a number that keeps two running servers from sharing one file; true appends to
        // an existing log.
        FileHandler fh = new FileHandler(new File(logs, "server%u.log").getPath(), true);
        fh.setFormatter(new SimpleFormatter());
        Logger root = Logger.getLogger("");
        root.addHandler(fh);
        try {
            PrivServer ps = new PrivServer(settings);
            ps.addService(new AdminService());
            ps.addService(new SendMailService());
            ps.run();
        } finally {
            root.removeHandler(fh);
            fh.close();
        }
    }

    public static boolean isInternalVersion() {
        return EDITION == INTERNAL;
    }

    public static boolean isPublicVersion() {
        return EDITION == PUBLIC;
    }

    public static boolean isCommercialVersion() {
        return EDITION == COMMERCIAL;
    }

    public static String getDefaultPublicScope() {
        return PrivServer.getAppSettings().getProperty("default.public.scope");
    }
}
