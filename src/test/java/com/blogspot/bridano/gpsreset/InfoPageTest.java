/*
 * Robolectric tests for the text on the info page. Each test starts updates, delivers fixes
 * through App.deliver and reads the page's TextViews by id. They cover coordinates with hemisphere
 * letters, the used/total satellite count, the update time, the mock flag, the geocoded place with
 * Unknown fallbacks, and the open-in-maps button. ShadowAnyGeocoder keeps its addresses in a
 * static list, so the @After hook empties it to keep one test's addresses out of the next.
 */
package com.blogspot.bridano.gpsreset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.blogspot.bridano.gpsreset.host.ShadowAnyGeocoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {

    /**
     * Only the info fragment's view is searched, so ids from the radar page are not found here.
     */
    private static String text(GPSResetActivity activity, int id) {
        return ((TextView) activity.infoFragment.getView().findViewById(id)).getText().toString();
    }

    @After
    public void noAddresses() {
        ShadowAnyGeocoder.setAddresses(Collections.emptyList());
    }

    @Test
    public void showsFixWithSatellitesTimeAndMockFlag() throws Exception {
        GPSResetActivity activity = App.startUpdating();
        // The status is set before the fix is delivered, so the page reads it when the fix
        // arrives. One used satellite out of two gives "1/2".
        App.receiver(activity).setGnssStatus(App.satellites(new float[]{40, 10, 1}, new float[]{20, 200, 0}));
        Location location = App.fix(-33.8688123, 151.2093456);
        location.setAltitude(58);
        location.setBearing(12.5f);
        App.deliver(activity, location, 10);

        // The sign becomes the hemisphere letter and the absolute value is rounded to five
        // decimals: -33.8688123 shows as 33.86881 S.
        assertEquals("Latitude: 33.86881\u00BA S", text(activity, R.id.latitude));
        assertEquals("Longitude: 151.20935\u00BA E", text(activity, R.id.longitude));
        assertEquals("Altitude: 58.0 m", text(activity, R.id.altitude));
        assertEquals("Bearing: 12.5\u00BA", text(activity, R.id.bearing));
        assertEquals("Satellites: 1/2", text(activity, R.id.satellites));
        // The fix time of 10 s becomes Date(10_000) in the default date-time format of the test's
        // locale.
        assertEquals("Time of last update: " + DateFormat.getDateTimeInstance().format(new Date(10_000)),
                text(activity, R.id.time));
        assertEquals("Is Mock Location: No", text(activity, R.id.mockLocationsState));

        Location mock = App.fix(1, 1);
        mock.setMock(true);
        // A second fix 10 s later with the mock flag set turns the shown value to Yes.
        App.deliver(activity, mock, 20);
        assertEquals("Is Mock Location: Yes", text(activity, R.id.mockLocationsState));
    }

    @Test
    public void hemispheresAndRoundingToFiveDecimals() throws Exception {
        GPSResetActivity activity = App.startUpdating();

        App.deliver(activity, App.fix(0, 0), 10);
        // Zero counts as north and east and prints as 0.0, not 0.00000.
        assertEquals("Latitude: 0.0\u00BA N", text(activity, R.id.latitude));
        assertEquals("Longitude: 0.0\u00BA E", text(activity, R.id.longitude));

        App.deliver(activity, App.fix(12.3456789, -122.4194155), 20);
        // Rounding is half-up at the fifth decimal: 12.3456789 gives 12.34568, and -122.4194155
        // gives 122.41942 W.
        assertEquals("Latitude: 12.34568\u00BA N", text(activity, R.id.latitude));
        assertEquals("Longitude: 122.41942\u00BA W", text(activity, R.id.longitude));
    }

    @Test
    public void addressFromGeocoderWithUnknownFields() throws Exception {
        GPSResetActivity activity = App.startUpdating();

        App.deliver(activity, App.fix(1, 2), 10);
        // With no addresses from the geocoder, the whole place shows as Unknown.
        assertEquals("Location: Unknown", text(activity, R.id.location));

        Address full = new Address(Locale.US);
        full.setLocality("Sydney");
        full.setAdminArea("New South Wales");
        full.setCountryName("Australia");
        Address countryOnly = new Address(Locale.US);
        countryOnly.setCountryName("Australia");
        // Two addresses are offered, and the page is expected to show the first, the full one.
        ShadowAnyGeocoder.setAddresses(Arrays.asList(full, countryOnly));
        App.deliver(activity, App.fix(1, 2), 20);
        assertEquals("Location: Sydney, New South Wales, Australia", text(activity, R.id.location));

        ShadowAnyGeocoder.setAddresses(Collections.singletonList(countryOnly));
        App.deliver(activity, App.fix(1, 2), 30);
        // Missing locality and admin area are each replaced with their own Unknown label, while
        // the country is kept.
        assertEquals("Location: Unknown Locality, Unknown Area, Australia", text(activity, R.id.location));
    }

    @Test
    public void openInMapsViewsLastFixOrToastsWithoutMaps() throws Exception {
        GPSResetActivity activity = App.startUpdating();
        App.deliver(activity, App.fix(-33.8688123, 151.2093456), 10);
        View page = activity.infoFragment.getView();

        App.click(page, R.id.buttonOpenMaps);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The geo URI carries the raw coordinates at full precision, not the five-decimal display.
        assertEquals("geo:-33.8688123,151.2093456", started.getDataString());

        // From here, starting an activity that nothing resolves fails, so the second click must
        // fall back to the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        App.click(page, R.id.buttonOpenMaps);
        assertEquals("Could not find Google Maps installed on your device.", ShadowToast.getTextOfLatestToast());
    }
}
