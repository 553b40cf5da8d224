/*
 * Checks that an open location watch on the root window turns each provider fix into a
 * PowerGPS.onChange call with the coordinates and the geocoded address. It also checks that
 * closing the watch removes every listener from the location manager. A shadow geocoder answers
 * every lookup with the same address, so the expected script is fixed.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorvotra.powerapp.service.PowerLocation;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.OneCityGeocoder.class)
public class LocationTest {
    /** A geocoder that knows one city. */
    @Implements(Geocoder.class)
    public static class OneCityGeocoder {
        /**
         * Reports a geocoder as available, so any check for one passes.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Returns one address whatever the coordinates; its line, locality and postal code
            // appear in that order in the expected script.
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "西湖区");
            a.setLocality("杭州");
            a.setPostalCode("310000");
            return Collections.singletonList(a);
        }
    }

    static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Both the wall-clock time and the elapsed-realtime clock are set to now, so the fix
        // carries a current time like one fresh from a provider.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void positionsReachThePageUntilClosed() throws Exception {
        AppStart.launch();
        PowerApplication app = PowerApplication.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        PowerLocation loc = (PowerLocation) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexLocation");
        // sid 1 is the root window's web view, so the updates go to its page.
        loc.openLocation(1);
        shadowOf(lm).simulateLocation(at(30.25, 120.5));
        // The latitude and longitude come through as given, followed by the three address fields
        // from the geocoder.
        PageWait.await("javascript:javascript:PowerGPS.onChange(30.25,120.5,'西湖区','杭州','310000');");
        loc.closeLocation(1);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
