/*
 * Application subclass that sets up ACRA crash reporting at startup and later receives each
 * processed crash through onSendReport. Callers store the dialog texts and build identifiers
 * through the two setters. onCreate then keeps the running instance in a static field, fills empty
 * identifiers with defaults, and builds a JSON-format ACRA configuration whose dialog plugin reads
 * the stored texts. CrashSender finds the instance through appCrashReport and passes it the parsed
 * CrashData.
 */
package com.lanredor.ramani.feedback.crashreport;

import android.app.Application;
import android.text.TextUtils;

import com.lanredor.ramani.feedback.model.CrashData;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.data.StringFormat;

public class AppCrashReport extends Application {

    private String title;
    private String description;
    private String positiveText;
    private String negativeText;
    private String commentTitle;
    private String emailText;
    private int iconDrawable;
    private int themeStyle;
    /**
     * Static handle read by CrashSender; it stays null until onCreate runs, so appCrashReport
     * returns null before then.
     */
    private static AppCrashReport app;

    private String appId;
    private String versionCode;
    private String versionName;

    /*
     * constructor
     * */
    public AppCrashReport() {
        // Nothing
    }

    /**
     * Hook for subclasses: CrashSender calls it with the fields parsed from each report, and this
     * base version ignores them.
     */
    public void onSendReport(CrashData crashData) {
        // nothing
    }

    public void initBuildConfig(String appId, String versionCode, String versionName) {
        this.appId = appId;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    /**
     * These values only reach the crash dialog if they are set before onCreate builds the
     * configuration; unset strings stay null and unset resource ids stay 0.
     */
    public void setDialogCrashText(String title, String description, String positiveText, String negativeText,
                                   String commentTitle, String emailText, int iconDrawable, int themeStyle) {
        this.title = title;
        this.description = description;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.commentTitle = commentTitle;
        this.emailText = emailText;
        this.iconDrawable = iconDrawable;
        this.themeStyle = themeStyle;
    }

    /*
     * returns the running application instance, set in onCreate
     * * */
    public static AppCrashReport appCrashReport() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;

        // TextUtils.isEmpty treats null and "" alike, so an identifier that was never set gets the
        // default; with no call to initBuildConfig, versionCode becomes "1" and versionName "1.0".
        if (TextUtils.isEmpty(appId)) {
            appId = "com.lanredor.ramani.feedback";
        }

        if (TextUtils.isEmpty(versionCode)) {
            versionCode = "1";
        }

        if (TextUtils.isEmpty(versionName)) {
            versionName = "1.0";
        }

        /*
         * Using ACRA builder initialize configuration:
         */
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder()
                .withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.JSON)
                .withPluginConfigurations(
                        new DialogConfigurationBuilder()
                                .withText(description)
                                .withTitle(title)
                                .withPositiveButtonText(positiveText)
                                .withNegativeButtonText(negativeText)
                                .withCommentPrompt(commentTitle)
                                .withEmailPrompt(emailText)
                                .withResIcon(iconDrawable)
                                .withResTheme(themeStyle)
                                .build()
                );

        // Reports are sent in debug builds too, so CrashSender also runs during development.
        builder.withSendReportsInDevMode(true);

        // Initialize the builder above
        ACRA.init(this, builder);

    }
}
