/*
 * Tests DefaultFormatter by building LogRecords by hand and checking the text that format()
 * returns for each pattern. Each test sets the formats and pattern first and then formats one
 * record. The expected strings fix how %T, %D, %N, %L, %Th and %M expand, that a thrown
 * exception's stack trace follows the message directly, and what output %T gives when no time
 * format is set.
 */
package com.zoho.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class DefaultFormatterTest {

    @Test
    public void formatsPatternAndAppendsStackTrace() {
        final DefaultFormatter formatter = new DefaultFormatter();
        formatter.setTimeFormat("HH:mm:ss");
        formatter.setDateFormat("yyyy-MM-dd");
        formatter.setPattern("[%T][%D][%N][%L][%Th]: %M");

        final LogRecord record = new LogRecord(Level.SEVERE, "hello {0}");
        record.setParameters(new Object[] {"world"});
        // The instant is built in the system zone, so the record renders as 03:04:05 on 2026-01-02
        // on any machine.
        record.setInstant(LocalDateTime.of(2026, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant());
        record.setLoggerName("demo");
        record.setLongThreadID(42);
        record.setThrown(new IllegalStateException("boom"));

        final String text = formatter.format(record);
        // The stack trace follows the message with no separator. Its first frame is this test
        // method, so only the text up to the opening parenthesis is fixed.
        assertTrue(text, text.startsWith("[03:04:05][2026-01-02][demo][SEVERE][42]: hello world"
                + "java.lang.IllegalStateException: boom\n\tat com.zoho.logging.DefaultFormatterTest.formatsPatternAndAppendsStackTrace("));
        assertTrue(text, text.endsWith("\n"));
    }

    @Test
    public void keepsThreadIdApartFromTime() {
        final LogRecord record = new LogRecord(Level.INFO, "hello");
        record.setInstant(LocalDateTime.of(2026, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant());
        record.setLongThreadID(42);

        final DefaultFormatter threadFirst = new DefaultFormatter();
        threadFirst.setTimeFormat("HH:mm");
        // %Th begins with the same characters as %T. Putting it first checks that it yields the
        // thread id 42 and not a time followed by "h".
        threadFirst.setPattern("[%Th][%T] %M");
        assertEquals("[42][03:04] hello\n", threadFirst.format(record));

        final DefaultFormatter threadOnly = new DefaultFormatter();
        // No time format is set here, yet %Th still expands to 42 and a newline is appended.
        threadOnly.setPattern("[%Th] %M");
        assertEquals("[42] hello\n", threadOnly.format(record));
    }

    @Test
    public void timeWithoutTimeFormatGivesPlainMessage() {
        final DefaultFormatter formatter = new DefaultFormatter();
        formatter.setPattern("%T %M");

        // With no time format, %T is expected to give the bare message, without the trailing
        // newline the other tests expect.
        assertEquals("hello", formatter.format(new LogRecord(Level.INFO, "hello")));
    }

}
