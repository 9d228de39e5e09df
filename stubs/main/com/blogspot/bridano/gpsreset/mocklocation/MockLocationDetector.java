package com.blogspot.bridano.gpsreset.mocklocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;

/**
 * Stand-in for the mock-location detection library that the info page calls; no registry serves
 * it. Written from its callers in GpsInfoFragment.
 */
public class MockLocationDetector {

    /** Whether the location came from a mock provider (API 18 and later). */
    public static boolean isMockLocation(Context context, Location location) {
        return location.isFromMockProvider();
    }

    /** Whether the system's allow-mock-locations setting is on. */
    public static boolean areMockLocationsEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
    }

    /** Whether another installed app requests ACCESS_MOCK_LOCATION. */
    public static boolean areSpoofAppsInstalled(Context context) {
        for (PackageInfo info : context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.requestedPermissions == null || info.packageName.equals(context.getPackageName()))
                continue;
            for (String permission : info.requestedPermissions) {
                if (Manifest.permission.ACCESS_MOCK_LOCATION.equals(permission))
                    return true;
            }
        }
        return false;
    }
}
