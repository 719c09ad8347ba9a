/*
 * Plain holder for one step of a route, with a getter and a setter per field and no checks or
 * logic.
 */
package com.lanredor.ramani.routing.helper;

import com.graphhopper.util.PointList;

/**
 * One instruction of a route: the street, its distance in metres and as text, the maneuver and its
 * icon, the time in milliseconds and the points.
 */
public class InstructionModel {

    private String title;
    private double currentDistance;
    /**
     * Set separately from currentDistance; nothing here keeps the two in step.
     */
    private String distanceName;
    private int icon;
    private String manuver;
    private long time;
    /**
     * Stored by reference, so changes the caller makes to the PointList later also show in this
     * step.
     */
    private PointList pointList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getCurrentDistance() {
        return currentDistance;
    }

    public void setCurrentDistance(double currentDistance) {
        this.currentDistance = currentDistance;
    }

    public String getDistanceName() {
        return distanceName;
    }

    public void setDistanceName(String distanceName) {
        this.distanceName = distanceName;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getManuver() {
        return manuver;
    }

    public void setManuver(String manuver) {
        this.manuver = manuver;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public PointList getPointList() {
        return pointList;
    }

    public void setPointList(PointList pointList) {
        this.pointList = pointList;
    }
}
