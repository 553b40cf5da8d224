/* Stand-in for the Baidu location SDK (outside code no registry serves): positions come from
 * Android's LocationManager (GPS and/or network provider, as the mode says and as exist) at the
 * option's scan span, starting with the newest last known location; address and city come from
 * android.location.Geocoder when the option asks for an address. Listeners are called on the
 * main thread. Coordinates are WGS84 as Android gives them. */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners =
            new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private LocationManager mManager;
    private ExecutorService mGeocodeExecutor;
    private volatile boolean mStarted;

    private final LocationListener mAndroidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mGeocodeExecutor = Executors.newSingleThreadExecutor();
        mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mManager == null) {
            return;
        }
        List<String> providers = new ArrayList<String>();
        LocationClientOption.LocationMode mode = mOption.mMode;
        if (mode != LocationClientOption.LocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != LocationClientOption.LocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        List<String> existing = mManager.getAllProviders();
        Location last = null;
        for (String provider : providers) {
            if (!existing.contains(provider)) {
                continue;
            }
            try {
                mManager.requestLocationUpdates(provider, Math.max(0, mOption.mScanSpan), 0f,
                        mAndroidListener, Looper.getMainLooper());
                Location known = mManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException e) {
                // A missing permission is only logged and that provider is skipped, and no
                // listener hears of it, whereas the Baidu SDK delivers a BDLocation whose location
                // type marks the failure.
                Log.w(TAG, "no location permission for " + provider, e);
            }
        }
        if (last != null) {
            report(last);
        }
    }

    public synchronized void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        if (mManager != null) {
            mManager.removeUpdates(mAndroidListener);
        }
        if (mGeocodeExecutor != null) {
            mGeocodeExecutor.shutdownNow();
            mGeocodeExecutor = null;
        }
    }

    private synchronized void report(Location location) {
        if (!mStarted) {
            return;
        }
        final BDLocation bd = new BDLocation(location.getLatitude(), location.getLongitude());
        if (!mOption.mIsNeedAddress || !Geocoder.isPresent()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(bd);
                }
            });
            return;
        }
        // Geocoder does network I/O: look the address up off the main thread.
        mGeocodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fillAddress(bd);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(bd);
                    }
                });
            }
        });
    }

    private void fillAddress(BDLocation bd) {
        try {
            List<Address> found = new Geocoder(mContext)
                    .getFromLocation(bd.getLatitude(), bd.getLongitude(), 1);
            if (found == null || found.isEmpty()) {
                return;
            }
            Address a = found.get(0);
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                if (lines.length() > 0) {
                    lines.append(' ');
                }
                lines.append(a.getAddressLine(i));
            }
            bd.setAddress(lines.toString(),
                    a.getLocality() != null ? a.getLocality() : "",
                    a.getPostalCode() != null ? a.getPostalCode() : "");
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "geocoder failed", e);
        }
    }

    private void deliver(BDLocation bd) {
        if (!mStarted) {
            return;
        }
        for (BDLocationListener listener : mListeners) {
            listener.onReceiveLocation(bd);
        }
    }
}
