/*
 * Runs under a test Application that extends AppCrashReport. It finds the CrashSenderFactory that
 * ServiceLoader lists, sends ACRA report data through the sender that factory creates, and checks
 * the CrashData that reaches onSendReport. The report helper fills in fixed memory and device
 * fields and makes logcat and the user comment optional, so one test can vary them.
 */
package com.lanredor.ramani.feedback.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.lanredor.ramani.feedback.model.CrashData;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppCrashReportTest.CrashApp.class)
public class AppCrashReportTest {

    /** The app's part: an Application that extends AppCrashReport and takes the reports. */
    public static class CrashApp extends AppCrashReport {
        /**
         * Holds each CrashData passed to onSendReport, in arrival order.
         */
        final List<CrashData> reports = new ArrayList<>();

        public CrashApp() {
            // The dialog texts are set in the constructor, so they are in place as soon as
            // Robolectric creates the application.
            setDialogCrashText("The map stopped", "Send a crash report?", "Send", "Cancel", "What were you doing?",
                    "", 0, 0);
        }

        @Override
        public void onSendReport(CrashData crashData) {
            reports.add(crashData);
        }
    }

    private static CrashReportData report(boolean withLogcat, String comment) {
        CrashReportData data = new CrashReportData();
        data.put(ReportField.TOTAL_MEM_SIZE, 4096L);
        data.put(ReportField.AVAILABLE_MEM_SIZE, 1024L);
        if (comment != null) {
            data.put(ReportField.USER_COMMENT, comment);
        }
        data.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        data.put(ReportField.USER_CRASH_DATE, "2026-12-16T12:00:00.000+00:00");
        if (withLogcat) {
            data.put(ReportField.LOGCAT, "E/Map: boom");
        }
        data.put(ReportField.PHONE_MODEL, "Pixel");
        data.put(ReportField.ANDROID_VERSION, "15");
        data.put(ReportField.BRAND, "google");
        data.put(ReportField.PRODUCT, "sdk");
        return data;
    }

    @Test
    public void aReportReachesTheAppAsCrashData() throws Exception {
        CrashApp app = (CrashApp) RuntimeEnvironment.getApplication();
        assertSame(app, AppCrashReport.appCrashReport());

        ReportSenderFactory factory = null;
        // ServiceLoader may list several factories. The last one that is a CrashSenderFactory is
        // kept, and factory stays null if none is listed.
        for (ReportSenderFactory found : ServiceLoader.load(ReportSenderFactory.class)) {
            if (found instanceof CrashSenderFactory) {
                factory = found;
            }
        }
        ReportSender sender = factory.create(app, new CoreConfigurationBuilder().build());
        sender.send(app, report(true, "it closed"), new Bundle());
        CrashData crash = app.reports.get(0);
        // The memory sizes are put as Long values and come out as the long fields 4096 and 1024.
        assertEquals(4096, crash.totalMemorySize);
        assertEquals(1024, crash.totalMemoryAvailable);
        assertEquals("it closed", crash.userComment);
        assertTrue(crash.stackTrace.contains("boom"));
        assertEquals("E/Map: boom", crash.logCat);
        assertEquals("google", crash.brand);

        // A report with no LOGCAT makes send throw NullPointerException before onSendReport runs,
        // so the list still holds only the first report.
        try {
            sender.send(app, report(false, "it closed"), new Bundle());
            fail("a report without logcat was sent");
        } catch (NullPointerException expected) {
            assertEquals(1, app.reports.size());
        }
        // a report made without the comment prompt
        sender.send(app, report(true, null), new Bundle());
        // A report without USER_COMMENT gives an empty userComment rather than null.
        assertEquals("", app.reports.get(1).userComment);
    }
}
