/*
 * Tests NMCrashLogger through the app. After Home resumes, an uncaught exception on any thread is
 * written as a .log file under the cache's crashlogs folder and then handed to the handler
 * installed before. A later resume uploads the stored logs. While no server answers, the file
 * stays; once CrashLogServer runs on a temporary folder, the file arrives there and is deleted
 * locally. Each test installs a recording handler first and restores the earlier one afterwards.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import crashlogs.CrashLogServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private Thread.UncaughtExceptionHandler handlerBefore;
    private Throwable handedOn;

    /**
     * Installed before Home resumes, so the logger finds this handler as the one to pass crashes
     * on to.
     */
    @Before
    public void recordTheEarlierHandler() {
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn = ex);
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
        SingletonFactory.deleteAllSingletons();
    }

    private static File[] storedLogs() {
        return NMCrashLogger.listFiles(new File(RuntimeEnvironment.getApplication().getCacheDir(), "crashlogs").getPath());
    }

    /** Home resumes (NMCrashLogger.setup), and its upload of stored logs finishes. */
    private static void resumeHome() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // AsyncTasks run one after the other: this one ends after the upload.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(30, TimeUnit.SECONDS);
    }

    private static void crash() throws Exception {
        // An exception nobody catches on a new thread goes to the default handler, which runs on
        // that thread before it ends, so join returns only after the handler has finished.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("sensor on fire");
        });
        thread.start();
        thread.join();
    }

    @Test
    public void aCrashIsSavedAndHandedOn() throws Exception {
        resumeHome();
        crash();
        assertTrue(handedOn instanceof IllegalStateException);
        File[] logs = storedLogs();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".log"));
        String report = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("> packageName: de.dalmerix.kwnoisemeasuringandroid"));
        // The report carries the package name, a device-id line that reads not available here, and
        // the exception with its message.
        assertTrue(report.contains("> IMEI used for ExampleCorp: not available"));
        assertTrue(report.contains("java.lang.IllegalStateException: sensor on fire"));
    }

    @Test
    public void storedLogsGoToTheServerAndStayWhenItIsAway() throws Exception {
        // The first resume installs the logger; the second tries the upload with no server
        // running, so the log must remain.
        resumeHome();
        crash();
        resumeHome();
        assertEquals(1, storedLogs().length);

        CrashLogServer server = new CrashLogServer(serverFolder.getRoot());
        try {
            // Expected upload: every line of the stored log followed by "\nsplash", compared
            // character for character with what the server saved.
            StringBuilder report = new StringBuilder();
            for (String line : Files.readAllLines(storedLogs()[0].toPath())) {
                report.append(line).append("\nsplash");
            }
            // With the server up, the upload succeeds and the local log is removed.
            resumeHome();
            assertEquals(0, storedLogs().length);
            File[] received = serverFolder.getRoot().listFiles();
            assertEquals(1, received.length);
            assertEquals("KWNoiseMeteringAndroid-1-crashlog.txt", received[0].getName());
            String uploaded = new String(Files.readAllBytes(received[0].toPath()), StandardCharsets.UTF_8);
            assertEquals(report.toString(), uploaded);
        } finally {
            // Stops the server even when an assertion fails, so it does not outlive the test.
            server.stop();
        }
    }
}
