/*
 * ACRA configuration object whose enabled method returns true regardless of any setting.
 */
package com.lanredor.ramani.feedback.crashreport;

import org.acra.config.Configuration;

public class CrashPluginConfigurations implements Configuration {

    public CrashPluginConfigurations() {
        // Nothing
    }

    @Override
    public boolean enabled() {
        return true;
    }
}
