/*
 * Robolectric tests of the screen that launch opens and of its privacy-policy menu item. Launch
 * must give the app's MyApplication, the toolbar title, two tabs, both pages in the message state
 * and visible start buttons on both pages. The menu item must start a view intent, or show a toast
 * when no activity can take it.
 */
package com.blogspot.bridano.gpsreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWithBothPagesWaitingForStart() throws Exception {
        GPSResetActivity activity = App.start().get();

        // Checks that the manifest's application class is the one running, not a default
        // Application.
        assertTrue(activity.getApplication() instanceof MyApplication);
        assertEquals("GPS Reset", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("GPS Info", tabs.getTabAt(0).getText());
        assertEquals("GPS Radar", tabs.getTabAt(1).getText());
        // State 0: both pages show their message and neither shows loading or content.
        App.assertState(activity, 0);
        assertEquals(View.VISIBLE, activity.infoFragment.getView().findViewById(R.id.message_button_start).getVisibility());
        assertEquals(View.VISIBLE, activity.radarFragment.getView().findViewById(R.id.message_button_start).getVisibility());
    }

    @Test
    public void privacyPolicyOpensInBrowserOrToastsWithoutOne() throws Exception {
        GPSResetActivity activity = App.start().get();

        // The menu item is clicked through the activity's shadow, without any toolbar menu being
        // inflated on screen.
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://policies.example/privacy_policy", started.getDataString());

        // With unresolvable intents now failing, the same click must fall back to the toast that
        // offers to install a browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        assertEquals("No web-browser app found. Install one?", ShadowToast.getTextOfLatestToast());
    }
}
