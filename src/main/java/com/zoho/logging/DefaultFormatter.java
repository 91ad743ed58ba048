package com.zoho.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the placeholders %T, %D, %L, %N, %Th, %S, %mth and %M in the pattern given to setPattern,
 * one occurrence each, and appends any stack trace after the filled pattern.
 */
public class DefaultFormatter extends Formatter {

    // %T, but not the start of %Th
    private static final Pattern TIME_PATTERN = Pattern.compile("%T(?!h)"); // NO I18N

    private String pattern = null;
    private boolean checkTimePattern = false;
    private boolean checkDatePattern = false;
    private boolean checkLevelPattern = false;
    private boolean checkLoggerNamePattern = false;
    private boolean checkLogMessagePattern = false;
    private boolean checkThreadIdPattern = false;
    private boolean checkClassNamePattern = false;
    private boolean checkMethodNamePattern = false;

    /**
     * SimpleDateFormat is not thread-safe, so one instance must not format from several threads at
     * once.
     */
    private SimpleDateFormat time;
    private SimpleDateFormat date;

    /**
     * If <code>%T</code> pattern exists in log message format replaces it with time formatter
     *
     * @param timeFormat time formatter
     */
    public void setTimeFormat(final String timeFormat) {
        time = new SimpleDateFormat(timeFormat);
    }

    /**
     * If <code>%D</code> pattern exists in log message format replaces it with date formatter
     *
     * @param dateFormat date formatter
     */
    public void setDateFormat(final String dateFormat) {
        date = new SimpleDateFormat(dateFormat);
    }

    /**
     * Defines log message format and condition checker based on whether the pattern matched in the <code>pattern</code>
     *
     * @param pattern log message format defined in the logging.properties
     */
    public void setPattern(final String pattern) {

        this.pattern = pattern;

        // A plain indexOf("%T") would also match "%Th" and flag the time when only the thread id
        // is present.
        if (TIME_PATTERN.matcher(pattern).find()) {
            checkTimePattern = true;
        }

        if (pattern.indexOf("%D") >= 0) {
            checkDatePattern = true;
        }

        if (pattern.indexOf("%L") >= 0) {
            checkLevelPattern = true;
        }

        if (pattern.indexOf("%N") >= 0) {
            checkLoggerNamePattern = true;
        }

        if (pattern.indexOf("%M") >= 0) {
            checkLogMessagePattern = true;
        }

        if (pattern.indexOf("%Th") >= 0) {
            checkThreadIdPattern = true;
        }

        if (pattern.indexOf("%S") >= 0) {
            checkClassNamePattern = true;
        }

        if (pattern.indexOf("%mth") >= 0) {
            checkMethodNamePattern = true;
        }

    }

    /**
     * Converts Throwable to string and appends as formatted log message
     *
     * @param th Throwable instance
     * @return string value of Throwable instance
     */
    private String getThrowableAsString(final Throwable th) {

        // A record without a throwable passes null here. The exception is swallowed, and null
        // means nothing to append.
        try {
            final StringWriter sw= new StringWriter();
            final PrintWriter pw= new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.close();
            return sw.toString();
        }
        catch(final Exception ex) {

        }
        return null;

    }

    /**
     * Formats time of specified millisecond
     *
     * @param timeInMilli
     * @return formatted time value
     */
    private String getFormattedTime(final long timeInMilli) {

        return time.format(new Date(timeInMilli));

    }

    /**
     * Formats date of specified millisecond
     *
     * @param timeInMilli
     * @return formatted date value
     */
    private String getFormattedDate(final long timeInMilli) {

        return date.format(new Date(timeInMilli));

    }

    /**
     * Replaces the key with value
     *
     * @param sb contains original log message format and value for replacing the key should be formatted
     * @param pattern name of the pattern to replace ex. <code>%S</code>
     * @param value value of pattern which needs to be replaced ex. for <code>%S</code>
     */
    private void substitute(final StringBuilder sb, final String pattern, final String value) {

        // Only the first occurrence is replaced, searching the whole builder, including values
        // already inserted. If none is left, indexOf gives -1 and replace throws, which format
        // turns into its fallback.
        final int patternPosition = sb.indexOf(pattern);
        final int patternLength= pattern.length();
        sb.replace(patternPosition, (patternPosition +patternLength), value);

    }

    @Override
    public String format(final LogRecord rec) {

        // Headroom for the pattern text and the fields filled in; the builder still grows past it.
        int capacity = 144;

        final String logMessage = formatMessage(rec);
        if (logMessage != null) {
            capacity += logMessage.length();
        }

        final String throwableAsString = getThrowableAsString(rec.getThrown());
        if (throwableAsString != null) {
            capacity += throwableAsString.length();
        }

        final StringBuilder resultMessageBuilder = new StringBuilder(capacity);

        resultMessageBuilder.append(pattern); // NO I18N
        try {
            String temp = null;

            if (checkTimePattern) {
                temp = getFormattedTime(rec.getMillis());
                // Time is filled first, while the builder still equals the pattern, so find()
                // succeeds whenever setPattern saw a match. The regex leaves %Th for the thread
                // id.
                final Matcher timeMatcher = TIME_PATTERN.matcher(resultMessageBuilder);
                timeMatcher.find();
                resultMessageBuilder.replace(timeMatcher.start(), timeMatcher.end(), temp);
            }

            if (checkDatePattern) {
                temp = getFormattedDate(rec.getMillis());
                substitute(resultMessageBuilder, "%D", temp); // NO I18N
            }

            if (checkLevelPattern) {
                substitute(resultMessageBuilder, "%L", rec.getLevel().toString());  // NO I18N
            }

            if (checkLoggerNamePattern) {
                temp = rec.getLoggerName();
                // A null value leaves the literal placeholder in the output. The same holds for
                // class and method names, and for a non-positive thread id.
                if(temp != null) {
                    substitute(resultMessageBuilder, "%N", temp); // NO I18N
                }
            }

            if (checkThreadIdPattern) {
                final int id = rec.getThreadID();
                if (id > 0) {
                    substitute(resultMessageBuilder, "%Th", Integer.toString(id));  // NO I18N
                }
            }

            if (checkClassNamePattern) {
                temp = rec.getSourceClassName();
                if (temp != null) {
                    substitute(resultMessageBuilder, "%S", temp);   // NO I18N
                }
            }

            if (checkMethodNamePattern) {
                temp = rec.getSourceMethodName();
                if (temp != null) {
                    substitute(resultMessageBuilder, "%mth", temp); // NO I18N
                }
            }

            // The message goes in last, so placeholder-like text inside it, such as "%D", is never
            // replaced by an earlier step.
            if(checkLogMessagePattern) {
                temp = formatMessage(rec);
                if(temp != null) {
                    substitute(resultMessageBuilder, "%M", temp);   // NO I18N
                }
            }

            if(throwableAsString != null) {
                resultMessageBuilder.append(throwableAsString);
            }
        }
        catch(final Exception exp) {
            return formatMessage(rec);
        }
        return resultMessageBuilder.append("\n").toString();

    }

}
