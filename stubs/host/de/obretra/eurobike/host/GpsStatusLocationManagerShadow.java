/*
 * Host stand-in, not part of the app: Robolectric's ShadowLocationManager refuses the GpsStatus
 * listener API on every SDK above 30, while a device running an app that targets SDK 30 takes it
 * (LocationService registers one in onCreate). This shadow, registered in robolectric.properties,
 * takes and removes GpsStatus listeners as the device does; the rest is Robolectric's.
 */
package de.obretra.eurobike.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class GpsStatusLocationManagerShadow extends ShadowLocationManager {

    private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.add(listener);
        }
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.remove(listener);
        }
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        synchronized (gpsStatusListeners) {
            return new ArrayList<>(gpsStatusListeners);
        }
    }
}
