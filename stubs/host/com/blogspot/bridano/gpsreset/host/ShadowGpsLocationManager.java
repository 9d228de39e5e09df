package com.blogspot.bridano.gpsreset.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's GPS receiver under Robolectric, which refuses GpsStatus calls above
 * API 30 and sends extra commands nowhere. Keeps the GpsStatus listeners, answers getGpsStatus
 * from the GnssStatus that a caller sets and records the extra commands that reach it.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();
    private final List<String> extraCommands = new ArrayList<>();
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        return new ArrayList<>(gpsStatusListeners);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(gnssStatus, 0);
    }

    public void setGnssStatus(GnssStatus gnssStatus) {
        this.gnssStatus = gnssStatus;
    }

    @Implementation
    protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
        extraCommands.add(command);
        return true;
    }

    public List<String> getExtraCommands() {
        return extraCommands;
    }
}
