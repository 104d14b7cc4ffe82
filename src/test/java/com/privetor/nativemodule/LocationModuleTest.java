/*
 * Checks the location module's startLocation against Robolectric's location manager and geocoder.
 * With a last known GPS fix, it calls back once with JSON holding the geocoded city, latitude and
 * longitude. A later fix brings no second call, and without any fix it never calls back. Time
 * moves only when the main looper is idled.
 */
package com.privetor.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.privetor.nativemodule.locationmodule.BaiduLocationModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationModuleTest {
    private final LocationManager locationManager =
            (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    /**
     * The test reaches into this module's mLocationClient to set what its geocoder returns.
     */
    private final BaiduLocationModule location = new ReactHost().module("BDLocationModule");
    private final ReactHost.Calls calls = new ReactHost.Calls();

    @Test
    public void startLocationReportsTheDevicesNextFixOnce() throws Exception {
        setFix(30.27, 120.15);
        location.startLocation(calls);
        Address hangzhou = new Address(Locale.CHINA);
        hangzhou.setLocality("杭州市");
        // The geocoder answer is set before the looper is idled, so it is in place when the first
        // fix is reported.
        Geocoder geocoder = ReflectionHelpers.getField(location.mLocationClient, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(hangzhou));
        // Two seconds of looper time are enough here for the first report.
        idle(Duration.ofSeconds(2));
        assertEquals(1, calls.values.size());
        JSONObject first = new JSONObject((String) calls.values.get(0));
        assertEquals("杭州市", first.getString("city"));
        assertEquals(30.27, first.getDouble("latitude"), 1e-9);
        assertEquals(120.15, first.getDouble("longitude"), 1e-9);

        // A new fix plus two more seconds must not add a call; Calls would also throw on a second
        // invoke.
        setFix(30.28, 120.16);
        idle(Duration.ofSeconds(2));
        assertEquals(1, calls.values.size());
    }

    @Test
    public void startLocationWithoutAFixDoesNotCallBack() {
        location.startLocation(calls);
        idle(Duration.ofSeconds(10));
        assertTrue(calls.values.isEmpty());
    }

    private void setFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
