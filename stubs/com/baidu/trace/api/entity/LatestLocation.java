// Stand-in for the Baidu trace SDK's LatestLocation: an entity's last stored fix, its time in
// seconds, and the distance in metres from the fix stored before it. No floors are known.
package com.baidu.trace.api.entity;

import android.location.Location;

public class LatestLocation {
    private final Location location;
    private final long locTime;
    private final double distance;

    public LatestLocation(Location location, long locTime, double distance) {
        this.location = location;
        this.locTime = locTime;
        this.distance = distance;
    }

    public Location getLocation() { return location; }
    public long getLocTime() { return locTime; }
    public String getFloor() { return null; }
    public double getDistance() { return distance; }
}
