// Stand-in for the unserved nl.colorize.util utility library: only the members this project calls.
package nl.colorize.util;

import java.util.logging.Logger;

public class SimpleLogger {

    private Logger logger;
    
    public SimpleLogger(Logger logger) {
        this.logger = logger;
    }
    
    public void info(String message) {
        logger.info(message);
    }
    
    public Logger getLogger() {
        return logger;
    }
}
