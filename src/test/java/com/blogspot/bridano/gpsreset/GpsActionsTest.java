/*
 * Robolectric tests for the actions that start GPS work: the start button, the reset and A-GPS
 * refresh controls, the dialog shown when GPS is off, answers to the permission prompt, and stop
 * and restart. Each test acts through the App helpers and reads results from
 * ShadowGpsLocationManager's recorded GPS status listeners, location requests, location listeners
 * and extra commands. assertUpdatesRegistered is the shared check that the activity is listening
 * for both status and fixes with the expected request.
 */
package com.blogspot.bridano.gpsreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blogspot.bridano.gpsreset.host.ShadowGpsLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GpsActionsTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;

    /**
     * The singletonList comparisons require exactly one listener, the activity itself, so a
     * duplicate registration also fails. Only the first GPS location request is checked: a 3000 ms
     * interval and a 0 m minimum distance.
     */
    private static void assertUpdatesRegistered(GPSResetActivity activity) {
        ShadowGpsLocationManager receiver = App.receiver(activity);
        assertEquals(Collections.singletonList(activity), receiver.getGpsStatusListeners());
        LocationRequest request = receiver.getLocationRequests(GPS).get(0);
        assertEquals(3000, request.getIntervalMillis());
        assertEquals(0f, request.getMinUpdateDistanceMeters(), 0f);
        assertEquals(Collections.singletonList(activity), receiver.getLocationUpdateListeners(GPS));
    }

    @Test
    public void startButtonAsksPermissionThenStartsUpdatesAndShowsNextFix() throws Exception {
        // Started without the permission, so the start button must ask before doing anything.
        GPSResetActivity activity = App.start().get();

        App.click(activity.radarFragment.getView(), R.id.message_button_start);
        // The request code and permission list asked for here must match what App.answerPermission
        // feeds back.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        // No listener is registered while the prompt is unanswered.
        assertTrue(App.receiver(activity).getLocationUpdateListeners().isEmpty());

        App.answerPermission(activity, true);
        assertUpdatesRegistered(activity);
        // The pages stay in the loading state after the grant until the first fix arrives, and
        // only the fix moves them to state 2.
        App.assertState(activity, 1);

        App.deliver(activity, App.fix(1, 2), 10);
        App.assertState(activity, 2);
    }

    @Test
    public void resetGpsDeletesAidingDataAndRestartsUpdates() throws Exception {
        GPSResetActivity activity = App.startGranted().get();

        // The click is searched from the decor view, which covers the whole window rather than one
        // page.
        App.click(activity.getWindow().getDecorView(), R.id.resetGps);
        // An exact list, so the reset must send this single command and nothing else.
        assertEquals(Arrays.asList("delete_aiding_data"), App.receiver(activity).getExtraCommands());
        assertUpdatesRegistered(activity);
        App.assertState(activity, 1);
    }

    @Test
    public void refreshAGpsDataInjectsXtraThenTimeAndRestartsUpdates() throws Exception {
        GPSResetActivity activity = App.startGranted().get();

        App.click(activity.getWindow().getDecorView(), R.id.getAGPSData);
        // Order is checked as well: the xtra injection must reach the receiver before the time
        // injection.
        assertEquals(Arrays.asList("force_xtra_injection", "force_time_injection"),
                App.receiver(activity).getExtraCommands());
        assertEquals("A-GPS data successfully refreshed.", ShadowToast.getTextOfLatestToast());
        assertUpdatesRegistered(activity);
        App.assertState(activity, 1);
    }

    @Test
    public void gpsOffShowsDialogForEachActionAndAsksNoPermission() throws Exception {
        GPSResetActivity activity = App.start().get();
        // GPS is switched off before any click, so every action meets the disabled-GPS check.
        App.receiver(activity).setProviderEnabled(GPS, false);
        // Each row pairs a control id with the dialog button to press. The negative button on
        // reset checks that dismissing the dialog starts nothing.
        int[][] actions = {{R.id.message_button_start, DialogInterface.BUTTON_POSITIVE},
                {R.id.resetGps, DialogInterface.BUTTON_NEGATIVE}, {R.id.getAGPSData, DialogInterface.BUTTON_POSITIVE}};

        for (int[] action : actions) {
            App.click(activity.getWindow().getDecorView(), action[0]);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.dialog_gpsdisabled_title),
                    ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals(activity.getString(R.string.dialog_gpsdisabled_message),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

            dialog.getButton(action[1]).performClick();
            App.idle();
            assertFalse(dialog.isShowing());
            // getNextStartedActivity removes the intent it returns, so the assertNull that follows
            // checks that no second activity was started after the positive button, and that none
            // at all was started after the negative one.
            if (action[1] == DialogInterface.BUTTON_POSITIVE)
                assertEquals("android.settings.LOCATION_SOURCE_SETTINGS",
                        shadowOf(activity).getNextStartedActivity().getAction());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Across all three actions, GPS being off must stop the flow before any permission request
        // or extra command.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(App.receiver(activity).getExtraCommands().isEmpty());
    }

    @Test
    public void deniedPermissionToastsAndALaterGrantResumesTheAction() throws Exception {
        GPSResetActivity activity = App.start().get();

        App.click(activity.getWindow().getDecorView(), R.id.resetGps);
        // A denial must leave nothing registered and no command sent, only the toast.
        App.answerPermission(activity, false);
        assertEquals("GPS Reset cannot function without access to Location services.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(App.receiver(activity).getLocationUpdateListeners().isEmpty());
        assertTrue(App.receiver(activity).getExtraCommands().isEmpty());

        // A later grant answering the same request code completes the reset that was waiting on
        // the permission.
        App.answerPermission(activity, true);
        assertEquals(Arrays.asList("delete_aiding_data"), App.receiver(activity).getExtraCommands());
        assertUpdatesRegistered(activity);
    }

    @Test
    public void stopRemovesUpdatesAndLaterStartRegistersThem() throws Exception {
        ActivityController<GPSResetActivity> controller = App.startGranted();
        GPSResetActivity activity = controller.get();
        // Having the permission alone registers nothing; updates begin only once start is clicked.
        assertTrue(App.receiver(activity).getLocationUpdateListeners().isEmpty());

        App.click(activity.infoFragment.getView(), R.id.message_button_start);
        // Pausing and stopping must remove the location listener that start registered.
        controller.pause().stop();
        assertTrue(App.receiver(activity).getLocationUpdateListeners().isEmpty());

        // Restarting registers just the activity again, once, for GPS.
        controller.restart().resume();
        assertEquals(Collections.singletonList(activity), App.receiver(activity).getLocationUpdateListeners(GPS));
    }
}
