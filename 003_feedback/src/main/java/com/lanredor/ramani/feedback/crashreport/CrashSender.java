/*
 * ACRA report sender that turns each collected crash report into a CrashData object and hands it
 * to the running AppCrashReport. send reads the memory sizes, stack trace, logcat, device details
 * and optional user comment from the report by ReportField name. It logs each value, copies them
 * into CrashData, and calls onSendReport on the instance stored when the application started.
 */
package com.lanredor.ramani.feedback.crashreport;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lanredor.ramani.feedback.model.CrashData;
import com.lanredor.ramani.feedback.util.Utils;

import java.util.Objects;

import org.acra.ReportField;
import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashSender implements ReportSender {

    /**
     * Keeps the configuration that CrashSenderFactory.create passes in.
     */
    public CrashSender(CoreConfiguration coreConfiguration) {
        this.coreConfiguration = coreConfiguration;
    }

    private final CoreConfiguration coreConfiguration;

    @Override
    public void send(@NonNull Context context, @NonNull CrashReportData errorContent, @NonNull Bundle extras) throws ReportSenderException {
        ReportSender.super.send(context, errorContent, extras);

        // Every field read below but the user comment must be present (a report made without the
        // comment prompt has none). A missing field makes requireNonNull throw, and
        // a non-numeric memory size makes parseLong throw. Either one ends the send before
        // onSendReport is reached.
        long totalMemorySize = Long.parseLong(Objects.requireNonNull(errorContent.get(ReportField.TOTAL_MEM_SIZE.name())).toString());
        // Both sizes are parsed into longs, so a value such as "8589934592", which is above the
        // int range, is kept whole.
        long totalMemoryAvailable = Long.parseLong(Objects.requireNonNull(errorContent.get(ReportField.AVAILABLE_MEM_SIZE.name())).toString());
        // Objects.toString replaces a missing comment with "", so crashData.userComment is never
        // null.
        String userComment = Objects.toString(errorContent.get(ReportField.USER_COMMENT.name()), "");
        String stackTrace = Objects.requireNonNull(errorContent.get(ReportField.STACK_TRACE.name())).toString();
        String crashDate = Objects.requireNonNull(errorContent.get(ReportField.USER_CRASH_DATE.name())).toString();
        String logCat = Objects.requireNonNull(errorContent.get(ReportField.LOGCAT.name())).toString();
        String phoneModel = Objects.requireNonNull(errorContent.get(ReportField.PHONE_MODEL.name())).toString();
        String androidVersion = Objects.requireNonNull(errorContent.get(ReportField.ANDROID_VERSION.name())).toString();
        String brand = Objects.requireNonNull(errorContent.get(ReportField.BRAND.name())).toString();
        String product = Objects.requireNonNull(errorContent.get(ReportField.PRODUCT.name())).toString();

        // Every value is passed to Utils.Logging under the tag "CrashSender", including the full
        // stack trace and logcat.
        Utils.Logging(CrashSender.class.getSimpleName(), "totalMemorySize : " + totalMemorySize);
        Utils.Logging(CrashSender.class.getSimpleName(), "totalMemoryAvailable : " + totalMemoryAvailable);
        Utils.Logging(CrashSender.class.getSimpleName(), "userComment : " + userComment);
        Utils.Logging(CrashSender.class.getSimpleName(), "stackTrace : " + stackTrace);
        Utils.Logging(CrashSender.class.getSimpleName(), "crashDate : " + crashDate);
        Utils.Logging(CrashSender.class.getSimpleName(), "logCat : " + logCat);
        Utils.Logging(CrashSender.class.getSimpleName(), "phoneModel : " + phoneModel);
        Utils.Logging(CrashSender.class.getSimpleName(), "androidVersion : " + androidVersion);
        Utils.Logging(CrashSender.class.getSimpleName(), "brand : " + brand);
        Utils.Logging(CrashSender.class.getSimpleName(), "product : " + product);

        // CrashData is filled through its public fields, and each field receives the value read
        // above under the same name.
        CrashData crashData = new CrashData();
        crashData.totalMemorySize = totalMemorySize;
        crashData.totalMemoryAvailable = totalMemoryAvailable;
        crashData.userComment = userComment;
        crashData.stackTrace = stackTrace;
        crashData.crashDate = crashDate;
        crashData.logCat = logCat;
        crashData.phoneModel = phoneModel;
        crashData.androidVersion = androidVersion;
        crashData.brand = brand;
        crashData.product = product;

        // appCrashReport returns the static instance set in AppCrashReport.onCreate; if onCreate
        // has not run, this call throws NullPointerException. Only a subclass that overrides
        // onSendReport does anything with the data.
        AppCrashReport.appCrashReport().onSendReport(crashData);
    }
}
