// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/** The server's log: Log4j to standard output and logs/latest.log, and every line kept for tests. */
final class LogCapture extends AbstractAppender {
    static final String PATTERN = "[%d{HH:mm:ss} %level]: %msg%n%throwable";

    private final List<String> lines = new CopyOnWriteArrayList<>();

    private LogCapture() {
        super("HostCapture", null, null, true, Property.EMPTY_ARRAY);
    }

    @Override
    public void append(LogEvent event) {
        String line = "[" + event.getLevel() + "] " + event.getMessage().getFormattedMessage();
        if (event.getThrown() != null) {
            line += System.lineSeparator() + event.getThrown();
        }
        lines.add(line);
    }

    List<String> lines() {
        return List.copyOf(lines);
    }

    /** Rotates the last run's latest.log to a dated .log.gz, as the server does, and sends Log4j output where the server does. */
    static LogCapture configure(Path serverDir) throws IOException {
        Path logs = serverDir.resolve("logs");
        Files.createDirectories(logs);
        Path latest = logs.resolve("latest.log");
        if (Files.isRegularFile(latest) && Files.size(latest) > 0) {
            String date = LocalDate.now().toString();
            int n = 1;
            while (Files.exists(logs.resolve(date + "-" + n + ".log.gz"))) {
                n++;
            }
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(logs.resolve(date + "-" + n + ".log.gz")))) {
                Files.copy(latest, out);
            }
            Files.delete(latest);
        }
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setStatusLevel(Level.WARN);
        builder.setConfigurationName("host");
        LayoutComponentBuilder layout = builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN)
            .addAttribute("charset", StandardCharsets.UTF_8.name());
        builder.add(builder.newAppender("Console", "Console").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
            .add(layout));
        builder.add(builder.newAppender("File", "File").addAttribute("fileName", latest.toString())
            .addAttribute("append", true).add(layout));
        builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("Console")).add(builder.newAppenderRef("File")));
        Configuration built = builder.build();
        if (Configurator.initialize(built).getConfiguration() != built) {
            Configurator.reconfigure(built);
        }

        LogCapture capture = new LogCapture();
        capture.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        configuration.addAppender(capture);
        configuration.getRootLogger().addAppender(capture, null, null);
        context.updateLoggers();
        return capture;
    }
}
