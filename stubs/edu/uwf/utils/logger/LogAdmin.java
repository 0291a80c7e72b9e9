// Stand-in for an outside library that no registry serves.
package edu.uwf.utils.logger;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogAdmin {
    private static final LogAdmin _logAdmin = new LogAdmin();

    public static LogAdmin getLogAdmin() {
        return _logAdmin;
    }

    /**
     * Make a logger whose handlers also get every record of the root logger.
     */
    public void addLogger(final String name) {
        final Logger logger = Logger.getLogger(name);
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (!name.equals(r.getLoggerName()) && logger.isLoggable(r.getLevel())) {
                    for (Handler h : logger.getHandlers()) {
                        h.publish(r);
                    }
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    public void setLoggerLevel(String name, Level level) {
        Logger.getLogger(name).setLevel(level);
    }
}
