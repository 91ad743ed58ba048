package com.zoho.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Queues records and writes them on one background thread to files named prefix plus timestamp
 * under ./../logs/latest/<context>. A symbolic link named after the prefix points to the newest
 * file, and the oldest files are deleted once the size or age limit is passed.
 */
public class FileHandler extends StreamHandler {

    private static final String DEFAULT_PER_FILE_LOG_SIZE_IN_BYTES = "10485760"; // 10 MB
    private static final String DEFAULT_TOTAL_LOG_SIZE_IN_BYTES = "1073741824"; // 1 GB
    private static final String DEFAULT_LOG_RETAIN_PERIOD_IN_DAYS = "30"; // 30 days

    private static final String DEFAULT_LEVEL = "INFO";
    private static final String DEFAULT_FORMATTER = "com.zoho.logging.DefaultFormatter";
    private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss:SSS";
    private static final String DEFAULT_DATE_FORMAT = "dd-MM-yyyy";
    private static final String DEFAULT_MESSAGE_FORMAT = "[%T][%D][%N][%L][%Th]: %M";

    private static final String DEFAULT_FILENAME = "serverout";

    private static final String FILE_SUFFIX_PATTERN = "-yyyy-MM-dd-HH-mm-ss'.txt'";
    // length of the formatted suffix (the two quote characters are not part of the output)
    private static final int FILE_SUFFIX_PATTERN_LENGTH = FILE_SUFFIX_PATTERN.length() - 2;
    /**
     * Shared by all handlers and not thread-safe, which is why getFileNameSuffix is synchronized.
     */
    private static final SimpleDateFormat FILE_SUFFIX_FORMATTER = new SimpleDateFormat(FILE_SUFFIX_PATTERN);

    private static final String PROP_NAME_SUFFIX_FILENAME = ".filename";
    private static final String PROP_NAME_SUFFIX_FILE_SIZE = ".filesize";
    private static final String PROP_NAME_SUFFIX_PERIOD = ".period";
    private static final String PROP_NAME_SUFFIX_LOG_SIZE = ".logsize";
    private static final String PROP_NAME_SUFFIX_LOG_LEVEL = ".level";
    private static final String PROP_NAME_SUFFIX_FORMATTER = ".formatter";
    private static final String PROP_NAME_SUFFIX_FORMATTER_PATTERN = ".formatterPattern";
    private static final String PROP_NAME_SUFFIX_DATE_FORMAT = ".dateFormat";
    private static final String PROP_NAME_SUFFIX_TIME_FORMAT = ".timeFormat";

    /**
     * Long, so its product with the int day count in updateLogCutOffTime is computed in long. 30
     * days is 2,592,000,000 ms, past the int range.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private static File logDir;
    private static String className;
    private static String webappContext;

    //To handle multiple instances of FileHandler in single web container
    private static int fileCount = 0;

    static {

        initialize();

    }

    private int configuredLogRetainPeriodInDays;
    private int logFileNamePrefixLength;

    private long configuredTotalLogSizeInBytes;
    private long configuredPerLogFileSizeInBytes;
    private long logCutOffTime = 0;
    private long timeStampOfOldestLogFile = 0;
    private long totalLogSizeInBytes = 0;
    private long logFileSize;

    private String logFileNamePrefix;
    private String symbolicLinkName;

    private Path symLinkPath;

    private FilenameFilter logFileNameMatcher;
    private Writer logFileWriter;

    private BlockingQueue<LogRecord> logQueue;
    private LoggingThread loggingThread;

    private List<File> logFilesList = new ArrayList<>();

    private static void initialize() {

        // get webapps dir
        final String webappClassesDir = FileHandler.class.getClassLoader().getResource("/").getPath();
        // Assumes the classes path holds both "webapps/" and "/WEB-INF":
        // ".../webapps/app/WEB-INF/classes/" gives "app". Otherwise substring throws and the class
        // fails to initialize.
        final int startIndex = webappClassesDir.indexOf("webapps/") + "webapps/".length();
        final int endIndex = webappClassesDir.indexOf("/WEB-INF");
        webappContext = webappClassesDir.substring(startIndex, endIndex);

        // decide logs dir based on webapps dir
        logDir = new File("./../logs/latest/" + webappContext);
        logDir.mkdirs();

        className = FileHandler.class.getName();

    }

    /**
     * Order matters: configure sets the prefix, link name and matcher that getOldLogsSize uses,
     * and old files are purged before the new file joins the list.
     */
    public FileHandler() throws Exception {

        this.configure();

        this.totalLogSizeInBytes = getOldLogsSize();

        this.updateLogCutOffTime();

        this.purgeExcessLogs();

        this.createNewFile();

        this.logQueue = new LinkedBlockingQueue<LogRecord>(1000);

        this.timeStampOfOldestLogFile = System.currentTimeMillis(); // use log file creation timestamp

        this.loggingThread = new LoggingThread();

        this.loggingThread.start();

    }

    /**
     * Pushes LogRecords into queue
     * Block the Thread execution if queue is full
     */
    @Override
    public void publish(final LogRecord record) {

        final int handlerLogLevel = this.getLevel().intValue();

        try {
            if (record.getLevel().intValue() >= handlerLogLevel) {
                record.getSourceClassName(); // infers the caller here: the LoggingThread's stack does not hold it
                // Blocks while 1000 records are queued. If the caller is interrupted while
                // waiting, the record is dropped.
                logQueue.put(record);
            }
        }
        catch(Exception e) {

        }

    }

    /**
     * Ends the LoggingThread, writes the LogRecords left in the queue and closes the log file
     * LogRecords published after close are ignored
     */
    @Override
    public void close() {

        // Raising the level first stops publish from queuing more. After join, this thread is the
        // only writer, so draining the rest cannot interleave. The interrupt flag survives a write
        // in progress, so the next take() throws.
        setLevel(Level.OFF);
        loggingThread.interrupt();
        try {
            loggingThread.join();
            for (LogRecord lr = logQueue.poll(); lr != null; lr = logQueue.poll()) {
                writeLogRecord(lr);
            }
            logFileWriter.close();
        }
        catch (final Exception exp) {
        }

    }

    /**
     * Gets value of specified property name from LogManager instance
     *
     * @param propertyName name of the property
     * @param defaultValue while property value is null returns specified default value
     * @return the property value
     */
    private String getLoggingProperty (final String propertyName, final String defaultValue) {

        final LogManager logManager = LogManager.getLogManager();
        final String propertyValue = logManager.getProperty(propertyName);
        if (propertyValue == null) {
            return defaultValue;
        }
        return propertyValue.trim();

    }

    /**
     * Configures the property set by user(FileHandler) in logging.properties file. Otherwise takes default value.
     *
     * @throws Exception
     */
    private void configure() throws Exception {

        configuredTotalLogSizeInBytes = Long.parseLong(getLoggingProperty(className + PROP_NAME_SUFFIX_LOG_SIZE, DEFAULT_TOTAL_LOG_SIZE_IN_BYTES));
        configuredLogRetainPeriodInDays = Integer.parseInt(getLoggingProperty(className + PROP_NAME_SUFFIX_PERIOD, DEFAULT_LOG_RETAIN_PERIOD_IN_DAYS));
        configuredPerLogFileSizeInBytes = Long.parseLong(getLoggingProperty(className + PROP_NAME_SUFFIX_FILE_SIZE, DEFAULT_PER_FILE_LOG_SIZE_IN_BYTES));

        logFileNamePrefix = getLoggingProperty(className + PROP_NAME_SUFFIX_FILENAME, DEFAULT_FILENAME);
        if(logFileNamePrefix.equals(DEFAULT_FILENAME)) {
            // The first handler with the default name keeps "serverout"; later ones get
            // "serverout1", "serverout2" and so on.
            if(fileCount > 0) {
                logFileNamePrefix = DEFAULT_FILENAME + fileCount;
            }
            fileCount++;
        }

        logFileNamePrefixLength = logFileNamePrefix.length();
        symbolicLinkName = logFileNamePrefix;

        // The link is the bare prefix, too short for FileNameMatcher, so it is never counted as a
        // log file.
        final String linkName = logDir.getPath() + '/' + symbolicLinkName;
        final File symLink = new File(linkName);
        symLinkPath = symLink.toPath();

        logFileNameMatcher = new FileNameMatcher();

        final String level = getLoggingProperty(className + PROP_NAME_SUFFIX_LOG_LEVEL, DEFAULT_LEVEL);
        setLevel(Level.parse(level));

        final String formatterClassName = getLoggingProperty(className + PROP_NAME_SUFFIX_FORMATTER, DEFAULT_FORMATTER);
        if(formatterClassName != null && !formatterClassName.isEmpty()) {
            final Formatter formatter = (Formatter) (this.getClass().getClassLoader().loadClass(formatterClassName)).newInstance();

            if(formatter instanceof DefaultFormatter) {
                final DefaultFormatter df = (DefaultFormatter) formatter;
                df.setTimeFormat(getLoggingProperty(className + PROP_NAME_SUFFIX_TIME_FORMAT, DEFAULT_TIME_FORMAT));
                df.setDateFormat(getLoggingProperty(className + PROP_NAME_SUFFIX_DATE_FORMAT, DEFAULT_DATE_FORMAT));
                df.setPattern(getLoggingProperty(className + PROP_NAME_SUFFIX_FORMATTER_PATTERN, DEFAULT_MESSAGE_FORMAT));
            }
            setFormatter(formatter);
        }

    }

    /**
     * Generates the suffix of the new file based on the file suffix formatter
     *
     * @return the file suffix/pattern
     */
    private static synchronized String getFileNameSuffix() {

        return FILE_SUFFIX_FORMATTER.format(new Date());

    }

    /**
     * Fetches the whole log size and field list from container
     *
     * @return the whole log size in bytes
     */
    private long getOldLogsSize() {

        long logsSize = 0l;
        final List<File> oldLogsList = new ArrayList<File>();

        // This is ./../logs. Every sibling of "latest" is scanned for this context, while latest
        // itself is skipped.
        final File oldLogsDir = logDir.getParentFile().getParentFile();
        if (oldLogsDir.isDirectory()) {

            final File[] containerLogDirList = oldLogsDir.listFiles();

            // sorting the container log folders by name
            Arrays.sort(containerLogDirList);

            for (final File containerLogDir : containerLogDirList) {

                if (containerLogDir.isDirectory() && !containerLogDir.getName().equals("latest")) {

                    for (final File contextLogDir : containerLogDir.listFiles()) {

                        if (contextLogDir.isDirectory() && contextLogDir.getName().equals(webappContext)) {

                            final File symbolicLinkFile = new File(contextLogDir.getAbsolutePath() + '/' + symbolicLinkName);

                            // The fixed-width, year-first suffix makes name order match creation
                            // order.
                            final File[] fileList = contextLogDir.listFiles(logFileNameMatcher);

                            Arrays.sort(fileList); // oldest file first, based on lexicographical order of name

                            for (final File logFile : fileList) {
                                oldLogsList.add(logFile);
                                logsSize += logFile.length();
                            }

                            // An earlier run's link goes after its directory's files and adds
                            // nothing to the size. exists() follows the link, so one whose target
                            // is gone is left out.
                            if (symbolicLinkFile.exists()) {
                                oldLogsList.add(symbolicLinkFile);
                            }
                        }
                    }
                }
            }

        }

        logFilesList.addAll(oldLogsList);
        return logsSize;

    }

    private void updateLogCutOffTime() {

        this.logCutOffTime = System.currentTimeMillis() - (this.configuredLogRetainPeriodInDays * MILLIS_PER_DAY);

    }

    /**
     * Walks the list oldest first, deleting until the total is within the limit and the oldest
     * remaining file is inside the retention period. A file that fails to delete stays listed and
     * counted.
     */
    private void purgeExcessLogs() {

        final List<File> deletedFiles = new ArrayList<File>();
        if (logFilesList != null && logFilesList.size() != 0) {
            final int filesCount = logFilesList.size();
            for (int i = 0; i < filesCount; i++) {

                final File logFile = logFilesList.get(i);
                this.timeStampOfOldestLogFile = logFile.lastModified();

                if(this.totalLogSizeInBytes <= this.configuredTotalLogSizeInBytes && this.timeStampOfOldestLogFile >= this.logCutOffTime) {
                    break;
                }

                final long logFileSize = logFile.length();

                if(logFile.delete()) {
                    if (!logFile.getName().equals(this.symbolicLinkName)) {
                        this.totalLogSizeInBytes -= logFileSize;
                    }
                    deletedFiles.add(logFile);

                    if (i+1 < filesCount) {
                        this.timeStampOfOldestLogFile = logFilesList.get(i + 1).lastModified();
                    }
                    else {
                        this.timeStampOfOldestLogFile = System.currentTimeMillis();
                    }
                }
            }
        }
        logFilesList.removeAll(deletedFiles);

    }

    /**
     * Creates new log file(Writer) and updates the logFileSize as 0 in active file, total log size, updates cutoff time
     * and removes the excess log files
     *
     * @throws java.io.IOException
     */
    private void createNewFile() throws IOException {

        // The suffix has one-second resolution; with append mode, a second rotation within the
        // same second keeps writing to the same file.
        final File newLogFile = new File(logDir.getCanonicalFile(), this.logFileNamePrefix + getFileNameSuffix());
        this.logFileSize = 0L;

        if(this.logFileWriter != null) {
            this.logFileWriter.close();
        }

        this.logFileWriter = new FileWriter(newLogFile, true);

        // create/overwrite symbolic link for the latest log file
        Files.deleteIfExists(symLinkPath);
        Files.createSymbolicLink(symLinkPath, newLogFile.toPath());

        this.logFilesList.add(newLogFile);
        // The full configured size is reserved for the new file rather than its actual bytes. With
        // the defaults, 1 GB over 10 MB per file is 102.4, so purging starts at about the 103rd
        // file.
        this.totalLogSizeInBytes += this.configuredPerLogFileSizeInBytes;

        this.updateLogCutOffTime();

        if(this.totalLogSizeInBytes >= this.configuredTotalLogSizeInBytes || this.timeStampOfOldestLogFile < this.logCutOffTime) {
            this.purgeExcessLogs();
        }

    }

    /**
     * Formats the message and writes in File which is identified by its suffix pattern
     * Open the new file when log size is greater than configured Log File Size
     *
     * @param record Log Message
     */
    private void writeLogRecord(final LogRecord record) {

        try {
            final String message = getFormatter().format(record);
            // length() counts chars, not the bytes FileWriter encodes, so sizes match bytes only
            // for single-byte text.
            final int messageSize = message.length();

            if (messageSize > 0) {

                // Rotating before the write keeps each message in one file; a message longer than
                // the limit still goes whole into a fresh file.
                if(this.logFileSize + messageSize > this.configuredPerLogFileSizeInBytes) { // logFileSize is of the active/latest log file
                    this.createNewFile();
                }

                this.logFileWriter.write(message);
                this.logFileWriter.flush();

                this.logFileSize += messageSize;
            }

        }
        catch (Exception exp) {
        }

    }

    /**
     * Thread which takes LogRecords from the queue, formats them and writes the
     * log message in the File, until the handler is closed
     *
     */
    private class LoggingThread extends Thread {

        @Override
        public void run() {

            while (true) {
                try {
                    // The interrupt from close() ends the loop; other failures are swallowed so
                    // the thread keeps running.
                    final LogRecord lr = logQueue.take();
                    writeLogRecord(lr);
                }
                catch (final InterruptedException exp) {
                    return; // interrupted by close()
                }
                catch (final Exception exp) {
                }
            }

        }

    }

    private class FileNameMatcher implements FilenameFilter {

        @Override
        public boolean accept(final File dir, final String fileName) {
            // Only names of exactly prefix plus 24 suffix characters pass, and the suffix content
            // is not checked. For prefix "serverout", a 34-character "serverout1..." name leaves
            // "serverout1", which does not match.
            final int nameLength = fileName.length() - FILE_SUFFIX_PATTERN_LENGTH;
            if (nameLength >= logFileNamePrefixLength) {
                final String name = fileName.substring(0, nameLength);
                return name.equals(logFileNamePrefix);
            }
            return false;
        }

    }

}
