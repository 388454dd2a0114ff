// Stand-in for the Cosmic platform's log factory: logs errors to standard error, and info too with -Dhost.log=info.
package kd.bos.logging;

/**
 * Errors print to standard error, and info only when the host.log property is info, not through
 * the platform's configured logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                if ("info".equals(System.getProperty("host.log"))) {
                    System.err.println("INFO " + name + ": " + message);
                }
            }

            @Override
            public void info(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                info(message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                error(message + ": " + throwable);
            }
        };
    }
}
