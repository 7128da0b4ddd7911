// Stand-in server program for running the plug-in without a real Minecraft server.
package standin;

import java.util.logging.*;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.*;

/** Log4j writes into the server output; plug-in (JUL) loggers forward to Log4j, like on Paper. */
final class Log {
    private Log() {}

    /** A fresh Log4j configuration per server start: root at INFO, one appender printing "[LEVEL] message". */
    static void setup(StandInServer server) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        AbstractConfiguration cfg = new AbstractConfiguration(ctx, ConfigurationSource.NULL_SOURCE) {};
        ctx.setConfiguration(cfg);
        AbstractAppender out = new AbstractAppender("StandIn", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent e) {
                server.printRaw("[" + e.getLevel() + "] " + e.getMessage().getFormattedMessage());
                for (Throwable t = e.getThrown(); t != null; t = t.getCause()) {
                    server.printRaw((t == e.getThrown() ? "" : "Caused by: ") + t);
                    for (StackTraceElement s : t.getStackTrace()) server.printRaw("\tat " + s);
                }
            }
        };
        out.start();
        cfg.addAppender(out);
        LoggerConfig root = cfg.getRootLogger();
        for (String name : root.getAppenders().keySet()) root.removeAppender(name);
        root.addAppender(out, null, null);
        root.setLevel(Level.INFO);
        ctx.updateLoggers();
    }

    /** A JUL logger that forwards to Log4j, its lines prefixed "[prefix] " when prefix is not null. */
    static Logger jul(String name, String prefix) {
        Logger l = Logger.getLogger(name);
        for (Handler h : l.getHandlers()) l.removeHandler(h);
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                int v = r.getLevel().intValue();
                Level level = v >= 1000 ? Level.ERROR : v >= 900 ? Level.WARN : v >= 800 ? Level.INFO : Level.DEBUG;
                String msg = format.formatMessage(r);
                LogManager.getLogger(name).log(level, prefix == null ? msg : "[" + prefix + "] " + msg, r.getThrown());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }
}
