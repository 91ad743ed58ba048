package com.zoho.logging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Handler;
import java.util.logging.LogManager;

/**
 * Stand-in for Tomcat's webapp class loader, for the tests only: it loads the project's classes from target/classes
 * on its own (FileHandler's static state is per loader) and answers <code>getResource("/")</code> with
 * <code>file:target/webapps/&lt;context&gt;/WEB-INF/classes/</code>, as Tomcat does for a webapp's classes folder.
 * The tests run in target/bin, so FileHandler writes into target/logs/latest/&lt;context&gt;.
 */
public class WebappClassLoader extends URLClassLoader {

    private final String context;
    private final URL webappClasses;

    public WebappClassLoader(final String context) throws Exception {
        // The platform loader is the parent, so FileHandler is defined afresh here, not delegated
        // to the test's loader.
        super(new URL[] {FileHandler.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader());
        this.context = context;
        // The tests run in target/bin, so the parent folder is target.
        final File targetDir = new File(System.getProperty("user.dir")).getParentFile();
        this.webappClasses = new URL("file:" + targetDir.getPath() + "/webapps/" + context + "/WEB-INF/classes/");
    }

    @Override
    public URL getResource(final String name) {
        // Only "/" is redirected. Other resources resolve normally.
        return "/".equals(name) ? webappClasses : super.getResource(name);
    }

    /**
     * Sets the logging properties; this resets the log manager, which removes the handlers from the loggers
     */
    public static void readSettings(final String loggingProperties) throws Exception {
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(loggingProperties.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Creates FileHandler as Tomcat's log manager does: through the webapp's loader, with its no-argument constructor
     */
    public Handler newFileHandler() throws Exception {
        // Loaded through this loader, the handler's class differs from the test's FileHandler. The
        // cast works because Handler comes from the platform.
        return (Handler) loadClass(FileHandler.class.getName()).getConstructor().newInstance();
    }

    public Path logDir() {
        return Paths.get("../logs/latest", context);
    }

    /**
     * Waits, at most five seconds, for the file to hold the expected text; FileHandler writes on its own thread
     */
    public static String awaitContent(final Path file, final String expected) throws Exception {
        // 50 tries of 100 ms each come to five seconds.
        for (int i = 0; i < 50; i++) {
            try {
                final String content = Files.readString(file);
                if (content.contains(expected)) {
                    return content;
                }
            }
            catch (final NoSuchFileException exp) {
            }
            Thread.sleep(100);
        }
        // This last read is left uncaught, so a missing file throws, and a mismatch is left to the
        // caller's assertion.
        return Files.readString(file);
    }

}
