/*
 * Exercises MEvisit, the check-in punch card screen, against the server replies for three members.
 * Each test signs in through startAppAs, opens the screen and waits until either the card's scroll
 * view or the no-program panel is visible. Locations are simulated through the shadow
 * LocationManager, and each check-in is clicked and judged by the first alert dialog that follows.
 * card reads the stamp views as "visible slots/punched slots" and fails if a punched slot follows
 * an unpunched one.
 */
package com.prisatia.rrlib2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MEvisitTest extends RRTestSupport {

    /**
     * The twelve stamp views in card order; card counts only the visible ones.
     */
    private static final int[] STAMPS = {R.id.mevisit_pstamp1, R.id.mevisit_pstamp2, R.id.mevisit_pstamp3,
            R.id.mevisit_pstamp4, R.id.mevisit_pstamp5, R.id.mevisit_pstamp6, R.id.mevisit_pstamp7,
            R.id.mevisit_pstamp8, R.id.mevisit_pstamp9, R.id.mevisit_pstamp10, R.id.mevisit_pstamp11,
            R.id.mevisit_pstamp12};

    /**
     * Each test starts with location permission granted and GPS on;
     * acceptedSettingsDialogStartsUpdates switches GPS off again itself.
     */
    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    private static void moveTo(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(l);
    }

    private static MEvisit open(String appMix, String webMix) {
        return screen(appMix, webMix).get();
    }

    private static ActivityController<MEvisit> screen(String appMix, String webMix) {
        startAppAs(appMix, webMix);
        ActivityController<MEvisit> controller = Robolectric.buildActivity(MEvisit.class).setup();
        MEvisit screen = controller.get();
        // Either panel being visible means the screen has finished loading the member's card.
        waitFor(() -> screen.findViewById(R.id.mevisit_scrollview1).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.mevisit_layoutA2).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** "visible slots/punched slots", the punched ones required to come first. */
    private static String card(MEvisit screen) {
        int shown = 0, punched = 0;
        for (int id : STAMPS) {
            ImageView stamp = screen.findViewById(id);
            if (stamp.getVisibility() == View.VISIBLE) {
                shown++;
                if (shadowOf(stamp.getDrawable()).getCreatedFromResId() == R.drawable.evisit_stampa) {
                    // shown - 1 must equal the punched count so far, so every earlier visible slot
                    // is punched; for slots punched, punched, unpunched, punched, the fourth gives
                    // 3 against 2 and fails.
                    assertEquals("punched after unpunched", shown - 1, punched++);
                }
            }
        }
        return shown + "/" + punched;
    }

    /** The first dialog, other than a progress one, that the check-in shows. */
    private static ShadowAlertDialog checkIn(MEvisit screen) {
        // Dialogs shown before the click are skipped by count, so a dialog from an earlier
        // check-in is never taken for this one's.
        int n = ShadowDialog.getShownDialogs().size();
        screen.findViewById(R.id.mevisit_checkinstamp).performClick();
        // Progress dialogs are filtered out, since one may appear before the result dialog.
        Supplier<Optional<Dialog>> shown = () -> ShadowDialog.getShownDialogs().stream().skip(n)
                .filter(d -> !(d instanceof ProgressDialog)).findFirst();
        waitFor(() -> shown.get().isPresent());
        return shadowOf((AlertDialog) shown.get().get());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void cardFromPunchData() {
        MEvisit screen = open(ANN_APPMIX, ANN_WEBMIX);
        // Ann's card has 8 slots, with the first 3 punched.
        assertEquals("8/3", card(screen));
        LinearLayout offers = screen.findViewById(R.id.mevisit_offerlayout);
        assertEquals(View.VISIBLE, offers.getVisibility());
        assertEquals(2, offers.getChildCount());
        LinearLayout second = (LinearLayout) offers.getChildAt(1);
        assertEquals("Check in 8 times and receive:", text(second.getChildAt(0)));
        assertEquals("Free coffee", text(second.getChildAt(1)));

        TextView label = screen.findViewById(R.id.mevisit_howitworks);
        TextView how = screen.findViewById(R.id.mevisit_howitworks2);
        assertEquals("Check in at the counter on each visit. Every 8 visits fill a card.", text(how));
        // The explanation starts hidden, and each tap on the label toggles it and swaps the + and
        // - prefix.
        assertEquals(View.GONE, how.getVisibility());
        label.performClick();
        assertEquals(View.VISIBLE, how.getVisibility());
        assertEquals("- How It Works?", text(label));
        label.performClick();
        assertEquals(View.GONE, how.getVisibility());
        assertEquals("+ How It Works?", text(label));
    }

    @Test
    public void checkInAwayThenAtLocation() {
        // The first fix is placed before the screen opens, away from the business, so the first
        // check-in fails.
        moveTo(40.0, -75.0);
        MEvisit screen = open(BEN_APPMIX, "WM+1002/ben=");
        int before = Integer.parseInt(card(screen).split("/")[1]);

        ShadowAlertDialog error = checkIn(screen);
        assertEquals("Error", error.getTitle().toString());
        assertEquals("Unable to detect your location within the business.  Please relocate and try again.",
                error.getMessage().toString());

        // only the restarted location updates carry the new fix to the screen
        moveTo(40.741100, -73.989700);
        // Idling the main looper delivers the simulated fix to the screen's listener before the
        // next click.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog ok = checkIn(screen);
        assertEquals("Success", ok.getTitle().toString());
        // The card holds 10 stamps and starts over after the tenth: with 3 punched, the message
        // says 4 of 10 and the card shows 10/4; with 9, it says 10 of 10 and the card shows 10/0.
        int after = (before + 1) % 10;
        assertTrue(ok.getMessage().toString().startsWith("Check-in recorded: " + (before + 1) + " of 10 Stamps."));
        waitFor(() -> card(screen).equals("10/" + after));
    }

    @Test
    public void acceptedSettingsDialogStartsUpdates() {
        // With GPS off, the screen asks for the location settings dialog under request code 1002.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MEvisit screen = open(BEN_APPMIX, "WM+1002/ben=");
        assertEquals(1002, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on and reporting RESULT_OK for 1002 must be enough to start updates, which
        // the successful check-in after a fix at the business shows.
        shadowOf(screen).callOnActivityResult(1002, Activity.RESULT_OK, null);
        moveTo(40.741100, -73.989700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Success", checkIn(screen).getTitle().toString());
    }

    @Test
    public void updatesRestartAfterPause() {
        ActivityController<MEvisit> controller = screen(BEN_APPMIX, "WM+1002/ben=");
        moveTo(40.0, -75.0);
        shadowOf(Looper.getMainLooper()).idle();
        // A pause and resume must restart updates: the away fix gives an error, and the later fix
        // at the business still arrives.
        controller.pause().resume();
        assertEquals("Error", checkIn(controller.get()).getTitle().toString());

        moveTo(40.741100, -73.989700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Success", checkIn(controller.get()).getTitle().toString());
    }

    @Test
    public void noProgramShowsOtherPanel() {
        MEvisit screen = open(CY_APPMIX, "WM+1003/cy=");
        // Cy has no punch program, so the other panel shows instead of the card.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mevisit_layoutA2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.mevisit_scrollview1).getVisibility());

        BottomNavigationView tabs = screen.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.navigation_notifications);
        nextStarted(screen, HomerSettings.class);
        tabs.setSelectedItemId(R.id.navigation_myinfo);
        nextStarted(screen, HomerMyInfo.class);
    }

    @Test
    public void offerImageDownloadedOnceThenReadFromFile() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "lunchcard.png");
        // Deleting the saved file makes the first open download the offer image.
        saved.delete();
        MEvisit screen = open(BEN_APPMIX, "WM+1002/ben=");
        ImageView image = screen.findViewById(R.id.mevisit_offer_image);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // With an offer image the offer rows stay hidden, and the downloaded image is saved as
        // lunchcard.png.
        assertEquals(View.GONE, screen.findViewById(R.id.mevisit_offerlayout).getVisibility());
        assertTrue(saved.isFile());

        try (FileOutputStream out = new FileOutputStream(saved)) {
            // A 3-pixel-wide image replaces the saved one, so a width of 3 on the next open proves
            // the file was read instead of the 64-pixel image being downloaded again.
            Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView again = open(BEN_APPMIX, "WM+1002/ben=").findViewById(R.id.mevisit_offer_image);
        assertEquals(3, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
    }
}
