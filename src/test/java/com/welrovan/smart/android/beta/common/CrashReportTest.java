package com.welrovan.smart.android.beta.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.welrovan.smart.android.beta.SharedValues;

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

    @Test
    public void uncaughtExceptionIsWrittenAndSentToCrashServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty(Crash.CRASH_URL_PROPERTY, server.start());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        SharedValues.LAUNCHER_SEND_CRASH = true;

        File dir = new File(app.getFilesDir(), "CMM2_crash");
        dir.mkdirs();
        boolean[] restarted = {false};
        CustomExceptionHandler handler = new CustomExceptionHandler(app, dir.getAbsolutePath(), "1.0") {
            @Override
            void restart() {
                restarted[0] = true;
            }
        };

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));

        File[] written = dir.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().startsWith("File_"));
        assertTrue(restarted[0]);

        List<CrashServer.Report> reports = server.getReports();
        for (int i = 0; i < 100 && (reports.isEmpty() || written[0].exists()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            reports = server.getReports();
        }
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).json.contains("boom in test"));
        assertTrue(reports.get(0).json.contains("\"userid\""));
        assertFalse("a sent report is deleted", written[0].exists());
    }
}
