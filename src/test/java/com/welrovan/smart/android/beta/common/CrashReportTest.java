package com.welrovan.smart.android.beta.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.welrovan.smart.android.beta.BaseApplication;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.List;

import server.CrashServer;

/**
 * An uncaught exception is written to a report file and sent to the crash server, which stores
 * it; after the server's OK the file is deleted. The handler's restart (which ends the process)
 * is replaced, so the test keeps its JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private final CrashServer server = new CrashServer();

    @After
    public void tearDown() {
        System.clearProperty(Crash.CRASH_URL_PROPERTY);
        server.stop();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getFilesDir(), "CMM2_crash");
    private final boolean[] restarted = {false};

    /** Online, with the crash server running and no send in the last 10 s. */
    private void online() throws Exception {
        System.setProperty(Crash.CRASH_URL_PROPERTY, server.start());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        java.lang.reflect.Field last = Crash.class.getDeclaredField("lastCrash");
        last.setAccessible(true);
        last.set(null, 0L);
    }

    private File crash() {
        dir.mkdirs();
        new CustomExceptionHandler(app, dir.getAbsolutePath(), "1.0") {
            @Override
            void restart() {
                restarted[0] = true;
            }
        }.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
        File[] written = dir.listFiles();
        assertEquals(1, written.length);
        return written[0];
    }

    private List<CrashServer.Report> awaitReports(File report) throws Exception {
        List<CrashServer.Report> reports = server.getReports();
        for (int i = 0; i < 100 && (reports.isEmpty() || report.exists()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            reports = server.getReports();
        }
        return reports;
    }

    /** Settings are written on the IO thread. */
    private static void awaitIo() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        com.welrovan.smart.android.beta.theme.api.AppExecutors.INSTANCE.executeOnIoThread(done::countDown);
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void uncaughtExceptionIsWrittenAndSentToCrashServer() throws Exception {
        online();
        SharedValues.LAUNCHER_SEND_CRASH = true;

        File written = crash();
        assertTrue(written.getName().startsWith("File_"));
        assertTrue(restarted[0]);

        List<CrashServer.Report> reports = awaitReports(written);
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).json.contains("boom in test"));
        assertTrue(reports.get(0).json.contains("\"userid\""));
        assertFalse("a sent report is deleted", written.exists());
    }

    /** A report left on disk goes out at the next start, but not while the stored choice opts out. */
    @Test
    public void reportLeftOnDiskIsSentAtNextStartUnlessOptedOut() throws Exception {
        online();
        SharedValues.LAUNCHER_SEND_CRASH = false;
        File written = crash();

        AppSettings.get().setCrash(false);
        awaitIo();
        SharedValues.LAUNCHER_SEND_CRASH = true; // a new process starts with the compiled-in default
        ((BaseApplication) app).onCreate();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.getReports().isEmpty());
        assertTrue(written.exists());

        AppSettings.get().setCrash(true);
        awaitIo();
        ((BaseApplication) app).onCreate();
        List<CrashServer.Report> reports = awaitReports(written);
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).json.contains("boom in test"));
        assertFalse(written.exists());
    }

    /** A database error is reported; a second one within 30 minutes is only counted. */
    @Test
    public void secondDbErrorWithinHalfAnHourIsNotReported() throws Exception {
        online();
        Crash.sendNonFatalReport(app, "db error");
        for (int i = 0; i < 100 && server.getReports().isEmpty(); i++) Thread.sleep(100);
        Crash.sendNonFatalReport(app, "db error");
        Thread.sleep(1000);
        assertEquals(1, server.getReports().size());
    }

    /** Without a context the crash still reaches the handler that was there before. */
    @Test
    public void handlerWithoutContextPassesCrashOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passed = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        try {
            dir.mkdirs();
            IllegalStateException boom = new IllegalStateException("boom in test");
            new CustomExceptionHandler(null, dir.getAbsolutePath(), "1.0").uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, passed[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
