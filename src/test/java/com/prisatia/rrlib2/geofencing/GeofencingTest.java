/*
 * Tests the geofence switch in HomerSettings end to end. Turning the switch on fetches the
 * merchant's locations from the server and watches them. A simulated GPS fix inside one leads to a
 * started GeofenceTransitionsIntentService carrying the fence id in geofence_request_ids. That
 * service posts a notification with the location's message, and tapping it opens the launcher.
 * setUp enables GPS and signs in as ANN before each test, and moveTo feeds fixes and pumps the
 * main looper so checks run before the assertions.
 */
package com.prisatia.rrlib2.geofencing;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;

import com.prisatia.rrlib2.HomerSettings;
import com.prisatia.rrlib2.R;
import com.prisatia.rrlib2.RRTestSupport;
import com.prisatia.snookers.RRMain2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.MerchantServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest extends RRTestSupport {

    /**
     * These fields are rebuilt in setUp for each test's fresh application.
     */
    private ShadowApplication app;
    private ShadowLocationManager gps;
    private NotificationManager notes;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        app = shadowOf(RuntimeEnvironment.getApplication());
        gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // GPS must be enabled or simulated fixes are not delivered.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Signs in so the settings screen has a member and merchant to work with.
        startAppAs(ANN_APPMIX, ANN_WEBMIX);
    }

    private void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        // Runs the location callbacks posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the Notifications tab, as MHome's tab does; its switch shows the saved state. */
    private static Switch openSwitch() {
        // Builds a new settings activity each time, so the switch shows the saved state and not a
        // leftover view's.
        Activity settings = Robolectric.buildActivity(HomerSettings.class).setup().get();
        return (Switch) settings.findViewById(R.id.homersettings_geoswitch);
    }

    private Intent nextTransition() {
        // Waits because the locations come from the server in the background before any fence can
        // fire.
        waitFor(() -> app.peekNextStartedService() != null);
        Intent intent = app.getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the service as the system would and returns the notification it leads to. */
    private Notification notificationFor(Intent transition) {
        // Clears earlier notifications so index 0 is the one for this transition.
        notes.cancelAll();
        GeofenceTransitionsIntentService service =
                Robolectric.buildService(GeofenceTransitionsIntentService.class, transition).create().get();
        // create alone does not pass the intent on, so onHandleIntent is called directly on the
        // test thread.
        service.onHandleIntent(transition);
        // The notification can arrive later than onHandleIntent returns, so the looper is pumped
        // until one exists.
        waitFor(() -> shadowOf(notes).size() > 0);
        Notification n = shadowOf(notes).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RRMain2.class.getName(), tap.getComponent().getClassName());
        return n;
    }

    // the server's locations are watched, and entering one posts its message
    @Test
    public void switchOnAlertsAtEachServerLocation() {
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(40.7484, -73.9857); // already inside 101
        // The fix comes first, so the switch starts watching while already inside 101, and that
        // counts as entering.
        openSwitch().setChecked(true);

        Intent at101 = nextTransition();
        assertArrayEquals(new String[] {"101"}, at101.getStringArrayExtra("geofence_request_ids"));
        Notification n = notificationFor(at101);
        assertEquals("Welcome back to Corner Cafe! Check in for a visit.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        moveTo(40.7411, -73.9897); // into 102, about 1 km away
        Intent at102 = nextTransition();
        assertArrayEquals(new String[] {"102"}, at102.getStringArrayExtra("geofence_request_ids"));
        n = notificationFor(at102);
        assertEquals("Lunch is on: show this for 10% off today.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon()); // lunch-special.png

        moveTo(40.7411, -73.9930); // 280 m west of 102, then 250 m east of 101: outside 200 m
        moveTo(40.7484, -73.9827);
        // Leaving 102 and stopping outside both areas started no service, so only entries are
        // reported.
        assertNull(app.peekNextStartedService());
        assertTrue(openSwitch().isChecked());
    }

    // a server that indents its replies is read the same way
    @Test
    public void indentedRepliesStillAlert() {
        // The server is shared for the whole JVM, so the flag is put back in finally for later
        // tests.
        MerchantServer.indent = true;
        try {
            app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            moveTo(40.7484, -73.9857);
            openSwitch().setChecked(true);
            Notification n = notificationFor(nextTransition());
            assertEquals("Welcome back to Corner Cafe! Check in for a visit.",
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            MerchantServer.indent = false;
        }
    }

    // switching off removes the fences
    @Test
    public void switchOffStopsAlerts() {
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(40.7484, -73.9857);
        openSwitch().setChecked(true);
        nextTransition();

        // After switching off, leaving and re-entering both areas starts nothing, and the saved
        // state reads off.
        openSwitch().setChecked(false);
        moveTo(40.7600, -73.9700);
        moveTo(40.7484, -73.9857);
        moveTo(40.7411, -73.9897);
        assertNull(app.peekNextStartedService());
        assertFalse(openSwitch().isChecked());
    }

    // without the location permission it asks for it
    @Test
    public void switchOnWithoutPermissionAsks() {
        Switch geoSwitch = openSwitch();
        // No permission was granted in this test, so turning the switch on asks the settings
        // activity for fine location.
        geoSwitch.setChecked(true);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf((Activity) geoSwitch.getContext()).getLastRequestedPermission().requestedPermissions);
    }
}
