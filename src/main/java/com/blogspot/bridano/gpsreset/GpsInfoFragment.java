/*
 * Shows the latest GPS fix as text: coordinates with hemisphere, altitude, bearing, time,
 * satellites used in the fix, a reverse-geocoded place and a mock-location verdict.
 * onActivityCreated finds the views, registers the fragment as the activity's infoFragment and
 * wires the retry button to the activity's requestGpsUpdates. The activity then drives the
 * fragment through two methods. setLoadingState toggles the message, loading and content panels,
 * and updateLocationInfo fills the content and stores the coordinates that the maps button opens.
 */
package com.blogspot.bridano.gpsreset;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.blogspot.bridano.gpsreset.mocklocation.MockLocationDetector;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GpsInfoFragment extends Fragment {

    private TextView longitudeText;
    private TextView latitudeText;
    private TextView altitudeText;
    private TextView bearingText;
    private TextView mockStatusText;
    private TextView locationText;
    private TextView satellitesText;
    private TextView timeText;

    private Button openMapsButton;

    private RelativeLayout messageLayout;
    private RelativeLayout loadingLayout;
    private ScrollView contentLayout;

    private GPSResetActivity activity;

    /**
     * Full-precision coordinates from the last updateLocationInfo, used by openInMaps; both are
     * 0.0 before the first fix.
     */
    private double latitude, longitude;

    /**
     * Formats to at most five decimals with US symbols, so the decimal point parses back with
     * Double.valueOf whatever the device locale; e.g. 51.5073509 becomes 51.50735, and 2.50000
     * becomes 2.5.
     */
    private double roundCoordinate(double value) {
        DecimalFormat df = new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(df.format(value));
    }

    private void openInMaps() {
        try {
            // The geo URI uses the unrounded stored values, not the rounded ones shown on screen.
            Uri uri = Uri.parse("geo:" + latitude + "," + longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles a geo URI, whichever maps app that would have
            // been.
            Toast.makeText(getActivity(), "Could not find Google Maps installed on your device.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Populate views
        messageLayout = getView().findViewById(R.id.message_layout);
        contentLayout = getView().findViewById(R.id.content_layout);
        longitudeText = getView().findViewById(R.id.longitude);
        latitudeText = getView().findViewById(R.id.latitude);
        altitudeText = getView().findViewById(R.id.altitude);
        locationText = getView().findViewById(R.id.location);
        mockStatusText = getView().findViewById(R.id.mockLocationsState);
        satellitesText = getView().findViewById(R.id.satellites);
        bearingText = getView().findViewById(R.id.bearing);
        timeText = getView().findViewById(R.id.time);
        openMapsButton = getView().findViewById(R.id.buttonOpenMaps);
        loadingLayout = getView().findViewById(R.id.loading_layout);

        //Setup openMapsButton
        openMapsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openInMaps();
            }
        });

        // The cast requires the host to be GPSResetActivity; registering here is what lets the
        // activity push loading states and fixes to this fragment.
        activity = (GPSResetActivity) getActivity();
        activity.infoFragment = this;

        //Setup Retry Button
        Button retryButton = getView().findViewById(R.id.message_button_start);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.requestGpsUpdates();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    /**
     * 0 shows the message with retry, 1 the loading panel and 2 the content; any other value acts
     * like 2, and exactly one panel is visible afterwards.
     */
    public void setLoadingState(int state) {
        switch (state) {
            case 0:
                loadingLayout.setVisibility(View.INVISIBLE);
                messageLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                loadingLayout.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                break;
            case 2:
                loadingLayout.setVisibility(View.INVISIBLE);
                messageLayout.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                break;
            default:
                loadingLayout.setVisibility(View.INVISIBLE);
                messageLayout.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void updateLocationInfo(Location location, GpsStatus gpsStatus) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        double altitude = location.getAltitude();
        double bearing = location.getBearing();
        // Defaults to S and W and flips for values >= 0, so 0 counts as N and E; e.g. -33.8688 is
        // shown as 33.8688 with S.
        String latHemisphere = " S";
        String longHemisphere = " W";
        if (latitude >= 0) {
            latHemisphere = " N";
        }
        if (longitude >= 0) {
            longHemisphere = " E";
        }
        double absLatitude = Math.abs(latitude);
        double absLongitude = Math.abs(longitude);

        // The fix time in milliseconds is shown in the default locale's date-time style.
        String updateTime = DateFormat.getDateTimeInstance().format(new Date(location.getTime()));

        int inFixNumber = 0;
        int satelliteCount = 0;
        // Counts every reported satellite and, separately, those used in the fix; "7/12" means 7
        // of 12 were used.
        for (GpsSatellite sat : gpsStatus.getSatellites()) {
            if (sat.usedInFix()) inFixNumber++;
            satelliteCount++;
        }

        latitudeText.setText("Latitude: " + roundCoordinate(absLatitude) + "\u00BA" + latHemisphere);
        longitudeText.setText(
                "Longitude: " + roundCoordinate(absLongitude) + "\u00BA" + longHemisphere);
        // Altitude and bearing are shown unrounded, unlike the coordinates.
        altitudeText.setText("Altitude: " + altitude + " m");
        satellitesText.setText("Satellites: " + inFixNumber + "/" + satelliteCount);
        bearingText.setText("Bearing: " + bearing + "\u00BA");

        timeText.setText("Time of last update: " + updateTime);

        try {
            Geocoder geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
            // Asks for at most one address; a failing lookup lands in the catch below and leaves
            // the previous location text as it was.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses.isEmpty()) {
                locationText.setText("Location: Unknown");
            } else if (addresses.size() > 0) {
                // Each missing part is replaced by a placeholder, so the text always has three
                // comma-separated parts.
                String text = "Location: ";
                if (addresses.get(0).getLocality() != null) {
                    text += addresses.get(0).getLocality() + ", ";
                } else {
                    text += "Unknown Locality, ";
                }
                if (addresses.get(0).getAdminArea() != null) {
                    text += addresses.get(0).getAdminArea() + ", ";
                } else {
                    text += "Unknown Area, ";
                }
                if (addresses.get(0).getCountryName() != null) {
                    text += addresses.get(0).getCountryName();
                } else {
                    text += "Unknown Country";
                }
                locationText.setText(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The magic behind mock-location detection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On API 18 and later the verdict is about this location; older versions instead
            // report the mock-location setting and add a warning when spoof apps are found.
            if (MockLocationDetector.isMockLocation(getContext(), location)) {
                mockStatusText.setText("Is Mock Location: Yes");
            } else mockStatusText.setText("Is Mock Location: No");
        } else {
            String text = MockLocationDetector.areMockLocationsEnabled(getContext()) ? "Mock Locations: Enabled" : "Mock Locations: Disabled";
            if (MockLocationDetector.areSpoofAppsInstalled(getContext())) {
                text = text + " (Location Spoof apps detected!)";
            }
            mockStatusText.setText(text);
        }
    }

}
