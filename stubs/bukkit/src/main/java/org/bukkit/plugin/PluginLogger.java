// Stand-in for the Bukkit API, written for this project.
package org.bukkit.plugin;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.apache.logging.log4j.LogManager;

/** The plug-in's java.util.logging logger; records go to the server's Log4j console with a "[Name] " prefix. */
public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        // This stub always uses the plug-in name; Bukkit uses the prefix from plugin.yml when one
        // is set.
        this.prefix = "[" + context.getDescription().getName() + "] ";
        org.apache.logging.log4j.Logger target = LogManager.getLogger(context.getDescription().getName());
        // Records go straight to Log4j in this stub; Bukkit instead makes the server's logger this
        // logger's parent.
        setUseParentHandlers(false);
        setLevel(Level.ALL);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = record.getMessage();
                if (record.getParameters() != null && record.getParameters().length > 0) {
                    message = java.text.MessageFormat.format(message, record.getParameters());
                }
                target.log(toLog4j(record.getLevel()), message, record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(prefix + logRecord.getMessage());
        super.log(logRecord);
    }

    private static org.apache.logging.log4j.Level toLog4j(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return org.apache.logging.log4j.Level.ERROR;
        }
        if (value >= Level.WARNING.intValue()) {
            return org.apache.logging.log4j.Level.WARN;
        }
        if (value >= Level.INFO.intValue()) {
            return org.apache.logging.log4j.Level.INFO;
        }
        if (value >= Level.FINE.intValue()) {
            return org.apache.logging.log4j.Level.DEBUG;
        }
        return org.apache.logging.log4j.Level.TRACE;
    }
}
