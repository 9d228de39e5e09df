/*
 * Test helpers that drive GPSResetActivity under Robolectric the way a user and the device would.
 * start resolves the package's launch intent to an activity class, builds and sets it up, and the
 * other helpers grant or deny fine location, build fixes and satellite sets, push fixes through
 * the ShadowGpsLocationManager behind the activity's locationManager, and click views. Helpers
 * that make the app do work end by running idle, so posted main-thread tasks have run before the
 * caller asserts. assertState reads which of the message, loading and content layouts each page
 * shows.
 */
package com.blogspot.bridano.gpsreset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.blogspot.bridano.gpsreset.host.ShadowGpsLocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Starts the app as its launcher would, answers its permission prompt and feeds it fixes. */
class App {
    /**
     * Starts whatever the manifest names as launcher instead of naming GPSResetActivity. The cast
     * to GPSResetActivity is unchecked, so a different launcher class shows up only when a caller
     * uses the returned activity.
     */
    static ActivityController<GPSResetActivity> start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // forName throws ClassNotFoundException for an unknown class, and asSubclass throws
        // ClassCastException if the class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<GPSResetActivity> controller =
                (ActivityController<GPSResetActivity>) Robolectric.buildActivity(launcher, intent).setup();
        // setup has taken the activity through its lifecycle to resumed, and idle then runs the
        // work those calls posted.
        idle();
        return controller;
    }

    static ActivityController<GPSResetActivity> startGranted() throws ClassNotFoundException {
        // The grant comes before start, so the activity already holds the permission in its first
        // lifecycle calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return start();
    }

    /** Granted, started, and updates started from the info page's start button. */
    static GPSResetActivity startUpdating() throws ClassNotFoundException {
        GPSResetActivity activity = startGranted().get();
        click(activity.infoFragment.getView(), R.id.message_button_start);
        return activity;
    }

    /** GPS satellites, each given as {elevation, azimuth, 1 if used in the fix else 0}. */
    static GnssStatus satellites(float[]... satellites) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        // Satellites get svids 1, 2, … in argument order and a signal strength of 30, with
        // ephemeris and almanac. The third value marks the satellite as used only if it equals
        // exactly 1. For example, {40, 10, 1} is a used satellite at elevation 40 and azimuth 10.
        for (int i = 0; i < satellites.length; i++)
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, satellites[i][0], satellites[i][1],
                    true, true, satellites[i][2] == 1, false, 0, false, 0);
        return builder.build();
    }

    static void answerPermission(GPSResetActivity activity, boolean granted) {
        // The grant is applied to the shadow application before the callback, so a permission
        // check inside onRequestPermissionsResult agrees with the result passed in. Request code 1
        // is the code the start button is asserted to use.
        if (granted)
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    static ShadowGpsLocationManager receiver(GPSResetActivity activity) {
        // The cast fails unless ShadowGpsLocationManager is the shadow attached to the activity's
        // LocationManager.
        return Shadow.extract(activity.locationManager);
    }

    /** Delivers a fix at the given time, which must be 3 s or more after the last one. */
    static void deliver(GPSResetActivity activity, Location location, long seconds) {
        // Wall-clock time in milliseconds and elapsed time in nanoseconds both come from the same
        // seconds. For example, 10 gives 10_000 ms and 10_000_000_000 ns. The 3 s spacing matches
        // the 3000 ms interval that assertUpdatesRegistered expects in the request.
        location.setTime(seconds * 1000);
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        receiver(activity).simulateLocation(location);
        idle();
    }

    static Location fix(double latitude, double longitude) {
        // The GPS provider name matches the provider that the app's location requests are checked
        // against.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Both pages in setLoadingState's state: 0 message, 1 loading, 2 content or radar. */
    static void assertState(GPSResetActivity activity, int state) {
        // Only states 0, 1 and 2 match anything; any other value expects every layout hidden. For
        // example, state 1 expects the message hidden and loading visible on both pages, and the
        // info content and radar image hidden.
        View info = activity.infoFragment.getView();
        View radar = activity.radarFragment.getView();
        for (View page : new View[]{info, radar}) {
            assertEquals(state == 0, page.findViewById(R.id.message_layout).getVisibility() == View.VISIBLE);
            assertEquals(state == 1, page.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE);
        }
        assertEquals(state == 2, info.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals(state == 2, radar.findViewById(R.id.gpsRadar).getVisibility() == View.VISIBLE);
    }

    static void click(View parent, int id) {
        // The view is searched for only inside parent, so an id outside it gives a
        // NullPointerException here.
        parent.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Main-looper tasks wait until this runs, so without it effects that the app posts would
        // not yet be visible to assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
