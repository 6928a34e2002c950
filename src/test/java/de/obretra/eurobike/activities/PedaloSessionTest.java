/*
 * Robolectric tests drive the ride screen through whole sessions, from the start click through
 * location updates to the stop. A start click records an intent for LocationService, and
 * runStartedService turns that intent into a running service. Simulated GPS fixes or hand-built
 * REFRESH_UI broadcasts then change the map layers, text fields and dialogs, which the helpers
 * read back. Each test begins from setUp's state and changes it only where the case needs to.
 * Receivers and click handlers run on the main looper, so every broadcast or dialog click is
 * followed by idling it; an assert made before that would still see the old screen.
 */
package de.obretra.eurobike.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import de.obretra.eurobike.App;
import de.obretra.eurobike.Host;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;
import de.obretra.eurobike.location.LocationService;
import de.obretra.eurobike.util.Constants;
import de.obretra.eurobike.util.Formulae;
import de.obretra.eurobike.views.RotatableMarker;
import de.obretra.eurobike.views.RotatingLinearLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PedaloSessionTest {

    private LocationManager locationManager;

    @Before
    public void setUp() {
        Host.resetApp();
        locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // By default GPS is on and fine location is granted, so a start click goes straight to the
        // service. The permission test reverses both before it launches the screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** what Android does with the service intent the screen starts */
    private static ServiceController<LocationService> runStartedService() {
        // getNextStartedService only records the intent; nothing runs until buildService creates
        // the service and startCommand delivers it with flags 0 and start id 1. The assert makes
        // sure the recorded intent really targets LocationService.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    private static Location fix(double lat, double lon, float speed) {
        // Under Robolectric this sleep moves the simulated clock forward. Two fixes built one
        // after the other therefore carry wall-clock and elapsed-realtime stamps two seconds
        // apart.
        SystemClock.sleep(2000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Copies the MapView's layers into a plain list so callers can loop over it or index it. The
     * order is the layer manager's own, so get(0) is the first layer in that order.
     */
    private static List<Layer> layers(Activity activity) {
        List<Layer> result = new ArrayList<>();
        for (Layer l : ((MapView) activity.findViewById(R.id.mapView)).getLayerManager().getLayers()) {
            result.add(l);
        }
        return result;
    }

    /**
     * Returns the first Polyline, or null when there is none. The stop test uses that null to show
     * the drawn track was removed.
     */
    private static Polyline track(Activity activity) {
        for (Layer l : layers(activity)) {
            if (l instanceof Polyline) {
                return (Polyline) l;
            }
        }
        return null;
    }

    private static RotatableMarker marker(Activity activity) {
        for (Layer l : layers(activity)) {
            if (l instanceof RotatableMarker) {
                return (RotatableMarker) l;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts every AlertDialog shown so far in the test whose message matches, dismissed ones
     * included. A count that stays at 1 after more positions therefore proves the question was
     * asked only once. String.valueOf turns a missing message into "null" instead of throwing.
     */
    private static int dialogsSaying(String message) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Asks the adapter to build the row for the item's ordinal, so the check works without the
     * ListView having laid out its rows. It relies on row positions matching the enum order.
     */
    private static boolean rowChecked(Activity activity, PedaloItem item) {
        ListView menu = activity.findViewById(R.id.menu_list);
        return ((CheckBox) menu.getAdapter().getView(item.ordinal(), null, menu).findViewById(R.id.checkBox)).isChecked();
    }

    private static void clickPositive() {
        // Idling afterwards lets the work that the click posts to the main looper finish before
        // the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a position as LocationService broadcasts it */
    private static void broadcastPosition(double lat, double lon, float bearing, double remainingKm) {
        // Callers that have no route loaded pass -1 as the remaining distance. Idling at the end
        // delivers the broadcast to the screen's receiver before this method returns.
        Intent i = new Intent(Constants.REFRESH_UI);
        i.putExtra("LATITUDE", lat);
        i.putExtra("LONGITUDE", lon);
        i.putExtra("BEARING", bearing);
        i.putExtra("REMAININGDISTANCE", remainingKm);
        Host.app().sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rideIsRecordedShownOnTheScreenAndStopped() throws Exception {
        Activity activity = Host.launch();
        activity.findViewById(R.id.start_button).performClick();
        // The start click has already recorded the service intent; only here does the service get
        // created and see its start command.
        ServiceController<LocationService> service = runStartedService();
        assertEquals(activity.getString(R.string.active),
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText().toString());
        assertTrue(App.hasActiveSession);
        assertEquals(activity.getString(R.string.stop), text(activity, R.id.start_button));

        // The listener comes from the custom shadow, which keeps GpsStatus listeners in the order
        // they were added. GPS_EVENT_STARTED alone should turn the indicator yellow.
        GpsStatus.Listener gps = ((de.obretra.eurobike.host.GpsStatusLocationManagerShadow) shadowOf(locationManager)).getGpsStatusListeners().get(0);
        gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getColor(R.color.gps_yellow), ((ColorDrawable) activity.findViewById(R.id.gps_status).getBackground()).getColor());

        // The two fixes differ by 0.001 degrees of latitude, about 111 m on the ground. After the
        // idle, the marker sits on the second fix, the track holds both, and the distance field
        // shows that span in km.
        shadowOf(locationManager).simulateLocation(fix(52.5630, 13.4028, 5f));
        shadowOf(locationManager).simulateLocation(fix(52.5640, 13.4028, 5f));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new LatLong(52.5640, 13.4028), marker(activity).getLatLong());
        assertEquals(2, track(activity).getLatLongs().size());
        double meters = Formulae.distanceBetweenInMeters(new LatLong(52.5630, 13.4028), new LatLong(52.5640, 13.4028));
        assertEquals(App.distanceStringFromDouble(meters / 1000), text(activity, R.id.distance));
        // The speed field shows the fix's 5 m/s converted to km/h.
        assertEquals(App.distanceStringFromDouble(5f * Constants.METERPERSECOND_TO_KMH), text(activity, R.id.speed));

        // While a ride runs, the same button asks for confirmation before stopping.
        activity.findViewById(R.id.start_button).performClick();
        assertEquals(activity.getString(R.string.stop_session_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickPositive();

        // stopSelf only flags the service under Robolectric. destroy() has to run onDestroy before
        // the notification switches to the stopped text.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(activity.getString(R.string.stopped), shadowOf(shadowOf(
                (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0))
                .getContentText().toString());
        // Stopping clears the shared track list, removes the polyline and resets the distance
        // field to " - ".
        assertTrue(App.tempTrackLocations.isEmpty());
        assertEquals(null, track(activity));
        assertEquals(" - ", text(activity, R.id.distance));
        assertEquals(activity.getString(R.string.start), text(activity, R.id.start_button));
    }

    @Test
    public void gpsOffOpensTheSettingsAndAMissingPermissionIsAskedFor() throws Exception {
        // Both preconditions are broken before launch, so the start click has to deal with each
        // one in turn.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Host.launch();

        activity.findViewById(R.id.start_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(Constants.CHECK_GPS, settings.requestCode);

        // GPS is turned on before the result comes back. The screen then acts on the provider's
        // state even though the settings screen returned RESULT_CANCELED: it asks for the
        // permission and starts no service yet.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, shadowOf(Host.app()).peekNextStartedService());

        // Robolectric does not answer permission requests by itself. The permission is granted
        // first, and the callback is then called by hand with the recorded request code.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(App.hasActiveSession);
    }

    @Test
    public void simulatedRideReplaysTheSimulatorsPoints() throws Exception {
        // With this product name set, AboutActivity shows the simulator controls, as the next
        // assert checks.
        ShadowBuild.setProduct("sdk_gphone64_arm64");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.sim_layout).getVisibility());
        ((Switch) about.findViewById(R.id.sim_switch)).setChecked(true);
        // A second, fresh AboutActivity shows the switch still on, so the choice is stored rather
        // than held by the first instance.
        AboutActivity reopened = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((Switch) reopened.findViewById(R.id.sim_switch)).isChecked());

        Activity activity = Host.launch();
        activity.findViewById(R.id.start_button).performClick();
        ServiceController<LocationService> service = runStartedService();
        // Two seconds of looper time are enough for the simulator to deliver its first two points.
        // Those points are compared below with their exact coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, track(activity).getLatLongs().size());
        assertEquals(new LatLong(52.563008083434475, 13.402869701385496), track(activity).getLatLongs().get(0));
        assertEquals(new LatLong(52.56414288583774, 13.402740955352783), marker(activity).getLatLong());
        // The STOP_SESSION broadcast and the idle end the simulated session before the test
        // returns.
        service.get().sendBroadcast(new Intent(Constants.STOP_SESSION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotateTurnsTheMapByTheBearingAndIsKept() throws Exception {
        Activity activity = Host.launch();
        // Turning rotation on is the only change; the next broadcast carries a bearing of 45.
        Host.clickMenuRow(activity, PedaloItem.ROTATE);
        broadcastPosition(52.5650, 13.4050, 45f, -1);

        // RotatingLinearLayout keeps the applied bearing in a private field, so it is read here by
        // reflection.
        Field bearing = RotatingLinearLayout.class.getDeclaredField("mBearing");
        bearing.setAccessible(true);
        assertEquals(45f, bearing.getFloat(activity.findViewById(R.id.rotating_layout)), 0f);
        // A second launch still shows the row checked, so the setting outlives the first screen.
        assertTrue(rowChecked(Host.launch(), PedaloItem.ROTATE));
    }

    @Test
    public void outOfTheOfflineMapAskedOnceAndOkShowsTheOnlineMap() throws Exception {
        // The copied map file and mapStyle 1 in MAP_PREFS make the screen open with that offline
        // map.
        java.io.File map = Host.copy(Host.TINY_MAP, de.obretra.eurobike.util.AppFolder.getAppDir(Host.app()));
        Host.app().getSharedPreferences("MAP_PREFS", Context.MODE_PRIVATE).edit()
                .putString("mapFilePath", map.getAbsolutePath()).putInt("mapStyle", 1).commit();
        Activity activity = Host.launch();
        activity.findViewById(R.id.start_button).performClick();
        String question = activity.getString(R.string.out_of_map_message);

        // The test treats the first position as inside the map, so no question appears. The next
        // two are outside, and the count of 1 shows the question is asked only once while the
        // rider stays outside.
        broadcastPosition(52.5650, 13.4050, 0f, -1);
        assertEquals(0, dialogsSaying(question));
        broadcastPosition(48.0, 11.0, 0f, -1);
        broadcastPosition(48.1, 11.0, 0f, -1);
        assertEquals(1, dialogsSaying(question));

        clickPositive();
        // Confirming puts a TileDownloadLayer first in the layer list.
        assertTrue(layers(activity).get(0) instanceof TileDownloadLayer);
    }

    @Test
    public void targetReachedOnceARideAndItsStopEndsTheSession() throws Exception {
        Host.launch();
        // A separate controller is built so the screen can be recreated in the middle of the ride.
        ActivityController<PedaloActivity> controller = Robolectric.buildActivity(PedaloActivity.class).setup();
        ArrayList<de.obretra.eurobike.util.SerializableLatLng> route = new ArrayList<>();
        route.add(new de.obretra.eurobike.util.SerializableLatLng(new LatLong(52.50, 13.40)));
        route.add(new de.obretra.eurobike.util.SerializableLatLng(new LatLong(52.60, 13.40)));
        // The imported route runs due north from 52.50 to 52.60 at longitude 13.40.
        controller.get().handleImportedTrackPoints(route);
        controller.get().findViewById(R.id.start_button).performClick();
        String reached = controller.get().getString(R.string.target_reached_message);

        // With 5 km left no dialog appears; with 0.3 km left the target-reached question appears
        // once.
        broadcastPosition(52.55, 13.40, 0f, 5.0);
        assertEquals(0, dialogsSaying(reached));
        broadcastPosition(52.597, 13.40, 0f, 0.3);
        assertEquals(1, dialogsSaying(reached));
        clickPositive();
        // After recreation, a position 0.2 km from the end asks nothing more, so the once-per-ride
        // rule survives the new activity instance.
        controller.recreate();
        broadcastPosition(52.598, 13.40, 0f, 0.2);
        assertEquals(1, dialogsSaying(reached));

        // Stop, confirm, then start again. The new ride may ask once more, which raises the count
        // to 2.
        controller.get().findViewById(R.id.start_button).performClick();
        clickPositive();
        controller.get().findViewById(R.id.start_button).performClick();
        broadcastPosition(52.598, 13.40, 0f, 0.2);
        assertEquals(2, dialogsSaying(reached));
        // Answering the target-reached question with the negative button ends the session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!App.hasActiveSession);
    }

    @Test
    public void backPressedDuringARideAsksAndStopsAndLeaves() throws Exception {
        Activity activity = Host.launch();
        activity.findViewById(R.id.start_button).performClick();
        // Back during a ride asks first; confirming both stops the session and finishes the
        // screen.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_pressed_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickPositive();
        assertTrue(!App.hasActiveSession);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenShowsTheDialogAgainAndRedrawsTheTrack() throws Exception {
        // The service is made to look running and three points are seeded in the shared track list
        // before launch. The screen therefore starts as if a session were already going, and the
        // click below asks the stop question.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(Host.app(), LocationService.class);
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        App.tempTrackLocations.add(new LatLong(52.5630, 13.4028));
        App.tempTrackLocations.add(new LatLong(52.5640, 13.4030));
        App.tempTrackLocations.add(new LatLong(52.5650, 13.4040));

        Host.launch();
        ActivityController<PedaloActivity> controller = Robolectric.buildActivity(PedaloActivity.class).setup();
        controller.get().findViewById(R.id.start_button).performClick();
        String question = controller.get().getString(R.string.stop_session_message);
        assertEquals(question, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // After recreation the stop question is showing again, and the track is redrawn from all
        // three seeded points.
        controller.recreate();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(question, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(3, track(controller.get()).getLatLongs().size());
    }
}
