/*
 * Exercises the ReceiptCapture screen. The screen loads member options from the server when
 * created, formats the typed amount as money, starts the camera with a FileProvider output file,
 * then submits the photo with the amount and shows the server's reply in a Result dialog. screen
 * signs in as ANN, swaps in the app mix under test, builds the screen and waits for its loading
 * dialog to close. capture and photo play the camera's part by writing a small JPEG to the path
 * the screen chose.
 */
package com.prisatia.rrlib2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes createBitmap and compress produce real image bytes from the given
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptCaptureTest extends RRTestSupport {

    private static ReceiptCapture open(String appMix) {
        return screen(appMix).get();
    }

    private static ActivityController<ReceiptCapture> screen(String appMix) {
        // The launcher's MHome intent is taken here, so later next-activity checks see only the
        // screen's own.
        nextStarted(startAppAs(ANN_APPMIX, ANN_WEBMIX), MHome.class);
        // Set after sign-in, so a test can present a different member, for example one the server
        // refuses.
        CorpMemberInfo.getInstance().corpMemAPPMIX = appMix;
        ActivityController<ReceiptCapture> controller = Robolectric.buildActivity(ReceiptCapture.class).setup();
        // Relies on the screen having shown a dialog while its options load.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    private static void type(EditText field, String digits) {
        for (char c : digits.toCharArray()) {
            // Inserts one character at a time at the cursor, so the amount formatting runs after
            // each; for example "5" becomes 0.05.
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
    }

    private static AlertDialog dialog(String title) {
        // Waits for an alert with this exact title, since an earlier dialog can still be the
        // latest while the server replies.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Types the amount, presses the button, and answers as the camera with the given picture. */
    private static Intent photo(ReceiptCapture rc, String digits, int[] pixels) throws Exception {
        Intent capture = capture(rc, digits, pixels);
        // Returns the capture intent as RESULT_OK with no data, so the screen reads the file it
        // created.
        shadowOf(rc).receiveResult(capture, Activity.RESULT_OK, null);
        return capture;
    }

    /** As photo, but leaves the camera's answer to the caller. */
    private static Intent capture(ReceiptCapture rc, String digits, int[] pixels) throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has its own files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must open it before the cache can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // With the permission granted and a resolver registered for image capture, the button's
        // intent resolves and is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(rc.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        type(rc.findViewById(R.id.receiptpic_enteredamount), digits);
        rc.findViewById(R.id.btnIntend).performClick();
        // Pressing the button set mCurrentPhotoPath and started this intent.
        Intent capture = shadowOf(rc).getNextStartedActivity();
        // A 16 by 16 image takes exactly the 256 pixels; its JPEG overwrites the file the camera
        // would have filled.
        Bitmap bitmap = Bitmap.createBitmap(pixels, 16, 16, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Files.write(Paths.get(rc.mCurrentPhotoPath), jpeg.toByteArray());
        return capture;
    }

    private static int[] randomPixels() {
        int[] pixels = new int[256];
        Random random = new Random();
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced opaque and the other 24 bits are random, so each picture differs and
            // the server sees a new receipt; usedReceiptOffersManualReview reuses one array to
            // send the same picture twice.
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        return pixels;
    }

    @Test
    public void optionsShowAmountAndTopText() {
        // For ANN the options show the amount field and the top text, and hide the top image.
        ReceiptCapture rc = open(ANN_APPMIX);
        assertFalse(rc.isFinishing());
        assertEquals(View.VISIBLE, rc.findViewById(R.id.receiptpic_enteredamount).getVisibility());
        TextView top = rc.findViewById(R.id.receiptcapture_topoptionwords);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals("Snap a photo of your whole receipt", top.getText().toString());
        assertEquals(View.GONE, rc.findViewById(R.id.receiptcapture_topoptionimg).getVisibility());
    }

    @Test
    public void refusedOptionsCloseTheScreen() {
        // An app mix the server does not know makes the screen close itself.
        assertTrue(open("AM-0000-NOBODY").isFinishing());
    }

    @Test
    public void amountReadsDigitsAsCentsAndZeroAsksForIt() {
        // Digits shift in from the right as cents. "12345678" shows as 23456.78, so only the last
        // seven digits remain, and clearing the field shows 0.00.
        ReceiptCapture rc = open(ANN_APPMIX);
        EditText amount = rc.findViewById(R.id.receiptpic_enteredamount);
        type(amount, "5");
        assertEquals("0.05", amount.getText().toString());
        amount.setText("");
        assertEquals("0.00", amount.getText().toString());
        type(amount, "12345678");
        assertEquals("23456.78", amount.getText().toString());
        amount.setText("");

        // With 0.00 the button asks for an amount and no camera is started.
        rc.findViewById(R.id.btnIntend).performClick();
        assertEquals("Amount Needed", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertNull(shadowOf(rc).getNextStartedActivity());
    }

    @Test
    public void photoIsSubmittedWithAmount() throws Exception {
        ReceiptCapture rc = open(ANN_APPMIX);
        // 1234 typed becomes 12.34 in the reply. The output URI points at the screen's photo file
        // through the app's provider authority.
        Intent capture = photo(rc, "1234", randomPixels());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.prisatia.snookers.fileprovider", out.getAuthority());
        assertEquals(new File(rc.mCurrentPhotoPath).getName(), out.getLastPathSegment());

        AlertDialog result = dialog("Result");
        assertTrue(message(result), message(result).contains("Thank you"));
        assertTrue(message(result), message(result).contains("Amount: 12.34"));
        // After a submission the amount is reset, and OK on the result closes the screen.
        assertEquals("0.00", ((EditText) rc.findViewById(R.id.receiptpic_enteredamount)).getText().toString());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before checking isFinishing.
        ShadowLooper.idleMainLooper();
        assertTrue(rc.isFinishing());
    }

    @Test
    public void photoReachesScreenRecreatedMeanwhile() throws Exception {
        ActivityController<ReceiptCapture> controller = screen(ANN_APPMIX);
        // The photo is taken before recreation and the result is delivered to the new instance,
        // which must still know the photo path.
        Intent capture = capture(controller.get(), "2500", randomPixels());
        controller.recreate();
        // The recreated screen loads its options again behind its own dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(message(dialog("Result")).contains("Thank you"));
    }

    @Test
    public void usedReceiptOffersManualReview() throws Exception {
        ReceiptCapture rc = open(ANN_APPMIX);
        int[] pixels = randomPixels();
        photo(rc, "500", pixels);
        assertTrue(message(dialog("Result")).contains("Thank you"));
        // Clears the first Result dialog so dialog() waits for the second reply.
        ShadowAlertDialog.reset();

        // The same pixels give the same picture, which the server reports as already used. The
        // neutral button sends it for manual review, a second dialog confirms, and the screen
        // stays open.
        photo(rc, "500", pixels);
        AlertDialog result = dialog("Result");
        assertTrue(message(result), message(result).contains("already been used"));
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog review = dialog("Receipt Submission Successful");
        assertEquals("Your receipt has been submitted for review.", message(review));
        assertFalse(rc.isFinishing());
    }
}
