/*
 * Factory that ACRA uses to build a CrashSender for each configuration it is given.
 */
package com.lanredor.ramani.feedback.crashreport;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.auto.service.AutoService;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * AutoService writes the service registration, so ServiceLoader, and through it ACRA, can find
 * this factory.
 */
@AutoService(ReportSenderFactory.class)
public class CrashSenderFactory implements ReportSenderFactory {

    @NonNull
    @Override
    public ReportSender create(@NonNull Context context, @NonNull CoreConfiguration coreConfiguration) {
        return new CrashSender(coreConfiguration);
    }

    /**
     * Always returns true, so the sender is active under every configuration.
     */
    @Override
    public boolean enabled(@NonNull CoreConfiguration coreConfig) {
        return true;
    }
}
