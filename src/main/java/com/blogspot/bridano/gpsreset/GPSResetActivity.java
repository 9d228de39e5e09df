/*
 * Hosts two pager tabs, a GPS info view and a satellite radar, and drives the GPS provider for
 * both. The buttons either delete aiding data or refresh A-GPS data, and each path then requests
 * location and status updates. Every GPS action first checks that the provider is enabled
 * (otherwise it shows GpsDisabledDialog) and that fine location permission is held. If permission
 * is missing, the action is stored in pendingAction and onRequestPermissionsResult replays it once
 * the permission is granted. The fragments register themselves in infoFragment and radarFragment,
 * and the activity pushes loading states (0 message, 1 loading, 2 content) and each new fix to
 * them. Updates are removed in onStop and added again in onStart on every start after the first.
 */
package com.blogspot.bridano.gpsreset;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class GPSResetActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, LocationListener, GpsStatus.Listener {
    /**
     * Set by each fragment in its own onActivityCreated and null until then, which is why
     * setLoadingState checks both before use.
     */
    protected GpsInfoFragment infoFragment;
    protected RadarFragment radarFragment;

    protected LocationManager locationManager;
    private Button resetGpsButton;
    private Button getAGpsDataButton;
    /**
     * Only one action is remembered, so a later denied request overwrites an earlier one.
     */
    private int pendingAction = -1; // 0: start updates | 1: Reset GPS | 2: Refresh A-GPS Data
    /**
     * Lets onStart skip registration on the very first start, since updates begin only when a
     * button or retry calls requestGpsUpdates.
     */
    private boolean firstStart = true;
    private Handler handler = new Handler();
    private boolean timeoutFired;

    private void refreshAGpsData() {
        if (isGpsEnabled() && requestLocationPermission(2)) {
            setLoadingState(1);
            Bundle bundle = new Bundle();
            // Both commands get the same empty bundle; &= (not &&) still sends the second command
            // when the first returns false, and the toast reports success only if both return
            // true.
            boolean refreshed = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
            refreshed &= locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);
            Toast.makeText(this, refreshed ? "A-GPS data successfully refreshed." : "A-GPS data could not be refreshed.", Toast.LENGTH_LONG)
                    .show();
            // Restarting updates keeps the fragments loading until the next fix reaches
            // handleLocation, which switches them to content.
            requestGpsUpdates();
        }
    }

    private boolean requestLocationPermission(int action) {
        // Returns true at once when the permission is held; otherwise the request is asynchronous,
        // the caller must stop, and onRequestPermissionsResult resumes the stored action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        else {
            // Request code 1 is the only code onRequestPermissionsResult handles; which action to
            // replay travels in pendingAction instead.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            pendingAction = action;
            return false;
        }
    }

    private boolean isGpsEnabled() {
        boolean enabled = false;

        // Any exception from the provider check is swallowed and treated as disabled, so the
        // dialog is shown.
        try {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        if(enabled)
            return true;
        else {
            // Because this is the left operand of each caller's &&, the permission is never
            // requested while GPS is off.
            new GpsDisabledDialog().show(getSupportFragmentManager(), "GPSDisabledDialog");
            return false;
        }
    }

    private void resetGps() {
        if (isGpsEnabled() && requestLocationPermission(1)) {
            setLoadingState(1);

            // The command's return value is ignored; updates are requested right after so that a
            // new fix is acquired.
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data",
                    null);
            requestGpsUpdates();
        }

    }

    //Utility for setting all gps-related fragments' loading state
    private void setLoadingState(int state) {
        if (infoFragment != null)
            infoFragment.setLoadingState(state);
        if (radarFragment != null)
            radarFragment.setLoadingState(state);
    }

    public void onPageChanged() {
    }

    /**
     * Runs for each location update; a null location skips the view updates but still moves both
     * fragments to the content state.
     */
    public void handleLocation(Location location) {
        if (location != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // getGpsStatus is read fresh for each fragment, so both get the satellite list
                // current at call time.
                infoFragment.updateLocationInfo(location, locationManager.getGpsStatus(null));
                radarFragment.drawSatellites(locationManager.getGpsStatus(null).getSatellites());
            }
        }

        setLoadingState(2);
    }

    public void requestGpsUpdates() {
        // Permission request action 0 replays this method after a grant.
        if (isGpsEnabled() && requestLocationPermission(0)) {
            locationManager.addGpsStatusListener(this);
            // Asks for fixes at most every 3000 ms with a 0 m minimum distance, so updates keep
            // coming while the device is still; they arrive in onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            setLoadingState(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        onPageChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ViewPager viewPager = findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager so that the tabs take their titles
        // from getPageTitle.
        setupPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(this);

        PreferenceManager.getDefaultSharedPreferences(this);

        //Setup Buttons
        resetGpsButton = findViewById(R.id.resetGps);
        resetGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGps();

            }
        });

        getAGpsDataButton = findViewById(R.id.getAGPSData);
        getAGpsDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAGpsData();
            }
        });


        //setup Location Manager
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // Starts in the message state with a retry button; this has no effect on fragments that
        // have not yet registered themselves.
        setLoadingState(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_privacy_policy) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.example/privacy_policy"));
            try {
                // Catching ActivityNotFoundException covers devices where no app can handle the
                // view intent.
                startActivity(webIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "No web-browser app found. Install one?", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as on a cancelled request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resume the action that asked for the permission
                    switch (pendingAction) {
                        case 0:
                            requestGpsUpdates();
                            break;
                        case 1:
                            resetGps();
                            break;
                        case 2:
                            refreshAGpsData();
                            break;
                    }

                } else {
                    // On denial pendingAction keeps its value, and nothing is replayed.
                    Toast.makeText(this, getString(R.string.app_name) + " cannot function without access to Location services.", Toast.LENGTH_LONG).show();

                }
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        // On later starts, location updates and the status listener are registered again, since
        // onStop removed them. This needs both the permission and a manager.
        if (firstStart) {
            // The first start registers nothing, because onCreate left the fragments in the
            // message state and no updates were requested yet.
            firstStart = false;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && locationManager != null) {
            locationManager.addGpsStatusListener(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
        }
        super.onStart();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && locationManager != null) {
            // Removal has the same guard as registration in onStart, because the calls need the
            // permission and a manager.
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
        }
        // Drops any pending post of timeoutRunnable while the activity is stopped.
        handler.removeCallbacks(timeoutRunnable);
        super.onStop();
    }

    private void setupPager(ViewPager viewPager) {
        // The order of the addFragment calls sets the tab order: index 0 is the info tab and index
        // 1 the radar.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new GpsInfoFragment(), "GPS Info");
        adapter.addFragment(new RadarFragment(), "GPS Radar");
        viewPager.setAdapter(adapter);
    }

    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            timeoutFired = true;
        }

    };

    /**
     * Keeps fragments and titles in two parallel lists; addFragment is the only way to add entries
     * and appends to both, so index i in one list matches index i in the other.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must be below getCount(), otherwise List.get throws
            // IndexOutOfBoundsException.
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
