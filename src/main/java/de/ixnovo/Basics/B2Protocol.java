/*
 * Routes the program's messages through one java.util.logging logger to System.out, printing any
 * attached stack trace there as well. The static int-level calls map level 0 or below to INFO and
 * anything higher to FINE. Because the logger is set to INFO, only level-0 messages appear unless
 * the level is lowered. Named timers store a start time in a shared map and report the elapsed
 * milliseconds when they are stopped.
 */
package de.ixnovo.Basics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Protokoll des Programms auf java.util.logging. Die statischen Aufrufe mit int-Stufe dienen den
 * Kommandos: 0 wird immer ausgegeben, 100 ist Detail. Ausgegeben wird auf System.out.
 */
public class B2Protocol {

    private static final B2Protocol instance = new B2Protocol();

    private final Logger logger = Logger.getLogger("de.ixnovo");
    private final Map<String, Long> timers = new HashMap<>();

    private B2Protocol() {
        // Without this, the root logger's console handler would print each record a second time,
        // on System.err.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // The handler's own level is left at its default, so the logger's level alone
                // decides what is printed.
                if (!isLoggable(record))
                    return;
                System.out.println(record.getMessage());
                if (record.getThrown() != null)
                    record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    public static B2Protocol getInstance() {
        return instance;
    }

    private static Level toLevel(int level) {
        return level <= 0 ? Level.INFO : Level.FINE;
    }

    public static void protocol(int level, String text) {
        instance.log(toLevel(level), text);
    }

    public static void startTimer(int level, String name) {
        instance.startTimer(toLevel(level), name);
    }

    public static void stopTimer(int level, String name) {
        instance.stopTimer(toLevel(level), name);
    }

    public void startTimer(Level level, String name) {
        synchronized (timers) {
            // Starting a name that is already running overwrites its start time.
            timers.put(name, System.currentTimeMillis());
        }
        log(level, name + " gestartet");
    }

    public void stopTimer(Level level, String name) {
        Long start;
        synchronized (timers) {
            start = timers.remove(name);
        }
        // A stop without a matching start logs the end without a duration.
        log(level, name + " beendet" + (start == null ? "" : " nach " + (System.currentTimeMillis() - start) + " ms"));
    }

    public void log(Level level, String text) {
        logger.log(level, text);
    }

    public boolean showLevel(Level level) {
        return logger.isLoggable(level);
    }

    public Level getLevel() {
        return logger.getLevel();
    }

    public void severe(String text) {
        logger.severe(text);
    }

    public void info(String text) {
        logger.info(text);
    }

    public void config(String text) {
        logger.config(text);
    }

    public void finer(String text) {
        logger.finer(text);
    }

    /**
     * Protokolliert den Fehler mit seinem Stacktrace und gibt den Text des Protokolls zurück.
     */
    public String error(Throwable t) {
        // The trace text is built once, then both logged and returned to the caller.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        logger.severe(sw.toString());
        return sw.toString();
    }
}
