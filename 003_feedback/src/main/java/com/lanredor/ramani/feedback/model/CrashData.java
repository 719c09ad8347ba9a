package com.lanredor.ramani.feedback.model;

/**
 * The fields of a crash report that CrashSender hands to the app.
 */
public class CrashData {

    public long totalMemorySize;
    public long totalMemoryAvailable;
    public String userComment;
    public String stackTrace;
    public String crashDate;
    public String logCat;
    public String phoneModel;
    public String androidVersion;
    public String brand;
    public String product;
}
