/*
 * Tests FileHandler end to end through WebappClassLoader. Each test reads log settings, which
 * resets the LogManager, and then creates handlers through the webapp's loader. It logs through a
 * logger that does not forward records to its parents. Because the handler writes on its own
 * thread, file contents are polled with awaitContent. The tests cover level filtering, the
 * pattern, the symbolic link named after the filename, rollover by filesize, closing, and purging
 * earlier runs' logs by period and logsize.
 */
package com.zoho.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.Test;

public class FileHandlerTest {

    /**
     * Parent handlers are turned off, so records reach only the handlers added in each test.
     */
    private static Logger newLogger(final String name) {
        final Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        return logger;
    }

    @Test
    public void writesRecordsAtLevelIntoLinkedFiles() throws Exception {
        final WebappClassLoader webapp = new WebappClassLoader("writing");
        // The settings are read before any handler is attached, because the reset removes handlers
        // from loggers.
        WebappClassLoader.readSettings("com.zoho.logging.FileHandler.level = WARNING\n"
                + "com.zoho.logging.FileHandler.formatterPattern = %D %T %L %S.%mth %M\n"
                + "com.zoho.logging.FileHandler.dateFormat = yyyy/MM/dd\n"
                + "com.zoho.logging.FileHandler.timeFormat = HH.mm\n");
        final Logger logger = newLogger("writing");
        logger.addHandler(webapp.newFileHandler());
        logger.addHandler(webapp.newFileHandler()); // a second handler with no filename

        logger.info("left out");
        logger.warning("kept");

        // The date and time prefix varies, so the expected tail starts at the level. %S.%mth is
        // expected to render as this class and test method.
        final String expected = " WARNING " + FileHandlerTest.class.getName() + ".writesRecordsAtLevelIntoLinkedFiles kept\n";
        // The first handler without a filename is expected to get serverout and the second
        // serverout1.
        for (final String prefix : new String[] {"serverout", "serverout1"}) {
            final Path file = Files.readSymbolicLink(webapp.logDir().resolve(prefix));
            assertEquals(webapp.logDir().toRealPath(), file.getParent());
            // The link target is the prefix plus a timestamp: a four-digit year and five two-digit
            // fields, ending in .txt.
            assertTrue(file.toString(), file.getFileName().toString().matches(prefix + "-\\d{4}(-\\d\\d){5}\\.txt"));

            final String content = WebappClassLoader.awaitContent(file, expected);
            // The whole file must be the single WARNING line, so the INFO record was filtered out
            // by the WARNING level.
            assertTrue(content, content.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d\\.\\d\\d" + Pattern.quote(expected)));
        }
    }

    @Test
    public void rollsOverToNewFileAndMovesLink() throws Exception {
        final WebappClassLoader webapp = new WebappClassLoader("rollover");
        WebappClassLoader.readSettings("com.zoho.logging.FileHandler.filename = roll\n"
                + "com.zoho.logging.FileHandler.filesize = 10\n"
                + "com.zoho.logging.FileHandler.formatterPattern = %M\n");
        final Logger logger = newLogger("rollover");
        logger.addHandler(webapp.newFileHandler());
        final Path link = webapp.logDir().resolve("roll");

        logger.info("first");
        final Path first = Files.readSymbolicLink(link);
        assertEquals("first\n", WebappClassLoader.awaitContent(first, "first"));

        Thread.sleep(1100); // file names have one-second resolution
        // The first file already holds 6 bytes. This record adds 11, passing the filesize of 10,
        // so the link is expected to move to a new file while the first file keeps its text.
        logger.info("second one");

        assertEquals("second one\n", WebappClassLoader.awaitContent(link, "second one"));
        assertNotEquals(first, Files.readSymbolicLink(link));
        assertEquals("first\n", Files.readString(first));
    }

    @Test
    public void closeWritesQueuedRecordsAndEndsThread() throws Exception {
        final WebappClassLoader webapp = new WebappClassLoader("closing");
        WebappClassLoader.readSettings("com.zoho.logging.FileHandler.formatterPattern = %M\n");
        final Logger logger = newLogger("closing");
        final Handler handler = webapp.newFileHandler();
        logger.addHandler(handler);

        logger.info("last");
        // The file is read directly, without awaitContent, so close must have written the queued
        // record before returning.
        handler.close();

        assertEquals("last\n", Files.readString(webapp.logDir().resolve("serverout")));
        // No live thread's class may come from this webapp's loader, which shows that the writer
        // thread has ended.
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            assertNotEquals(thread.getName(), webapp, thread.getClass().getClassLoader());
        }
    }

    @Test
    public void purgesExpiredAndExcessLogsOfEarlierRuns() throws Exception {
        final WebappClassLoader webapp = new WebappClassLoader("retention");
        // An earlier run's timestamped directory sits beside latest under ../logs and holds four
        // 100-byte logs.
        final Path earlierRun = Paths.get("../logs/2000-01-01-00-00-00/retention");
        Files.createDirectories(earlierRun);
        final Path[] logs = new Path[4];
        for (int i = 0; i < logs.length; i++) {
            logs[i] = Files.write(earlierRun.resolve("serverout-2000-01-0" + (i + 1) + "-00-00-00.txt"), new byte[100]);
        }
        final long twentyDaysAgo = System.currentTimeMillis() - 20L * 24 * 60 * 60 * 1000;
        // Only the first log is made older than the 10-day period.
        Files.setLastModifiedTime(logs[0], FileTime.fromMillis(twentyDaysAgo));

        // 400 bytes of earlier logs, and the new file counts with its full filesize: 600 bytes against 450
        WebappClassLoader.readSettings("com.zoho.logging.FileHandler.period = 10\n"
                + "com.zoho.logging.FileHandler.logsize = 450\n"
                + "com.zoho.logging.FileHandler.filesize = 200\n");
        // Creating the handler alone triggers the purge. logs[0] goes by age, leaving 300 bytes
        // plus the new file's 200, or 500, which is over 450. The oldest, logs[1], then goes,
        // leaving 400.
        webapp.newFileHandler();

        assertFalse("older than period", Files.exists(logs[0]));
        assertFalse("oldest beyond logsize", Files.exists(logs[1]));
        assertTrue(Files.exists(logs[2]));
        assertTrue(Files.exists(logs[3]));
    }

}
