// Stand-in for the platform's log factory; here it hands every message on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates loggers that write through java.util.logging (warn as WARNING, error as SEVERE).
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getName();
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void warn(String msg) {
                logger.logp(Level.WARNING, name, null, msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.logp(Level.SEVERE, name, null, msg, t);
            }
        };
    }
}
