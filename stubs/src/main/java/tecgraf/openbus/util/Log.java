// Stand-in for the OpenBus SDK's loggers: one services logger, printed through the root logger's handlers.
package tecgraf.openbus.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log extends Logger {
    public static final Log SERVICES = new Log();

    private Log() {
        super("tecgraf.openbus.services", null);
        setParent(Logger.getLogger(""));
    }

    public void severe(String msg, Throwable thrown) {
        log(Level.SEVERE, msg, thrown);
    }

    public static void setLogsLevel(Level level) {
        SERVICES.setLevel(level);
    }
}
