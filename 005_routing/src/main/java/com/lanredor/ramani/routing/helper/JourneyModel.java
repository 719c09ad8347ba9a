/*
 * Plain holder of a computed route, with one getter and setter per field and no logic. The setters
 * store the lists and the InstructionList by reference, so nothing here copies or guards them.
 */
package com.lanredor.ramani.routing.helper;

import android.location.Location;

import com.graphhopper.util.InstructionList;

import java.util.ArrayList;

/**
 * A computed route: its instructions, length in metres, time in milliseconds, node count, points
 * and vehicle.
 */
public class JourneyModel {

    private InstructionList instructions;
    private double distance;
    private long distanceTime;
    private int totalNode;
    /**
     * Locations along the route; OfflineRouteTest expects the first and last to lie within 30 m of
     * the requested start and end.
     */
    private ArrayList<Location> geoPoints;
    /**
     * The route's steps as InstructionModel objects, from which titles, maneuver names and icons
     * are read for display.
     */
    private ArrayList<InstructionModel> instructionObj;
    /**
     * A vehicle name as the tests pass it to routing, such as "car".
     */
    private String vehicleType;

    public InstructionList getInstructions() {
        return instructions;
    }

    public void setInstructions(InstructionList instructions) {
        this.instructions = instructions;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getDistanceTime() {
        return distanceTime;
    }

    public void setDistanceTime(long distanceTime) {
        this.distanceTime = distanceTime;
    }

    public int getTotalNode() {
        return totalNode;
    }

    public void setTotalNode(int totalNode) {
        this.totalNode = totalNode;
    }

    public ArrayList<Location> getGeoPoints() {
        return geoPoints;
    }

    public void setGeoPoints(ArrayList<Location> geoPoints) {
        this.geoPoints = geoPoints;
    }

    public ArrayList<InstructionModel> getInstructionObj() {
        return instructionObj;
    }

    public void setInstructionObj(ArrayList<InstructionModel> instructionObj) {
        this.instructionObj = instructionObj;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }
}
