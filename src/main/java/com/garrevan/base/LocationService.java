/*
 * Wraps one Baidu location client that the constructor sets up once, with bd09ll coordinates, GPS
 * allowed and addresses included. Callers register their listeners first and then call start().
 * stop() ends the request, and a later start() asks again.
 */
package com.garrevan.base;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * The app's one location client: a single fix with its address on each start(), delivered to the
 * registered listeners.
 */
public class LocationService {
    private final LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        client.setLocOption(option);
    }

    public void registerListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.registerLocationListener(listener);
        }
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    public synchronized void start() {
        // Synchronized together with stop() and checked against isStarted(), so a second start()
        // while the client is already running does nothing, whichever thread calls it.
        if (!client.isStarted()) {
            client.start();
        }
    }

    public synchronized void stop() {
        if (client.isStarted()) {
            client.stop();
        }
    }
}
