package com.blogspot.bridano.gpsreset.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the geocoding service under Robolectric, whose own Geocoder shadow answers only
 * the instance that a test holds. Answers every Geocoder with the addresses that a caller sets,
 * none by default.
 */
@Implements(Geocoder.class)
public class ShadowAnyGeocoder {
    private static List<Address> addresses = new ArrayList<>();

    public static void setAddresses(List<Address> addresses) {
        ShadowAnyGeocoder.addresses = addresses;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
