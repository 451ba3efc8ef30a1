// Stand-in for Baidu LocSDK's LocationClient (vendor SDK with native code and Baidu's servers),
// built on Android's LocationManager: start() reports one fix, the last known one at once when
// there is one, else the next fresh one; network fixes report TypeNetWorkLocation (161), GPS fixes
// TypeGpsLocation (61), and no provider or no permission TypeCriteriaException (62). Nothing is
// located before setAgreePrivacy(true). Addresses come from android.location.Geocoder. Own code.
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private static volatile boolean privacyAgreed;

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
            stopUpdates();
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
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The user's consent to the location privacy terms; locating stays off until it is true. */
    public static void setAgreePrivacy(boolean agree) {
        privacyAgreed = agree;
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (!privacyAgreed || started) {
            return;
        }
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
        stopUpdates();
    }

    /** Asks for one fix now; the result goes to the registered listeners. */
    private void requestLocation() {
        String provider = pickProvider();
        if (provider == null) {
            deliver(failure());
            return;
        }
        try {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                report(last);
                return;
            }
            manager.requestLocationUpdates(provider, 0, 0f, systemListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            deliver(failure());
        }
    }

    private String pickProvider() {
        if (manager == null) {
            return null;
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (option.openGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return null;
    }

    private void stopUpdates() {
        if (manager != null) {
            manager.removeUpdates(systemListener);
        }
    }

    private static BDLocation failure() {
        BDLocation location = new BDLocation();
        location.setLocType(BDLocation.TypeCriteriaException);
        return location;
    }

    private BDLocation toBdLocation(Location location) {
        BDLocation bd = new BDLocation();
        bd.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        bd.setLatitude(location.getLatitude());
        bd.setLongitude(location.getLongitude());
        if (Geocoder.isPresent()) {
            try {
                List<android.location.Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    android.location.Address a = found.get(0);
                    bd.setAddr(new Address(a.getSubLocality()));
                }
            } catch (Exception e) {
                // no address: the fix is still reported
            }
        }
        return bd;
    }

    /** Geocoding may wait on the network, so the fix with its address is built off the main thread. */
    private void report(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(toBdLocation(location));
            }
        }, "bd-geocode").start();
    }

    private void deliver(final BDLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BDAbstractLocationListener l : listeners) {
                    l.onReceiveLocation(location);
                }
            }
        });
    }
}
