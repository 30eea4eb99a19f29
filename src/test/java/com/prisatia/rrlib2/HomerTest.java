/*
 * Drives Homer's sign-in form through RRMain2 and the logout button of the My Info tab, checking
 * the toasts, the MYINFORMATION preference keys and CorpMemberInfo after each step.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.prisatia.snookers.RRMain2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HomerTest extends RRTestSupport {

    /**
     * The same preference file and keys that Homer and HomerMyInfo use.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MYINFORMATION", Context.MODE_PRIVATE);
    }

    static void signIn(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.homer_email)).setText(email);
        ((EditText) a.findViewById(R.id.homer_password)).setText(password);
        a.findViewById(R.id.homer_signin).performClick();
    }

    @Test
    public void signIn() {
        // CorpMemberInfo is a singleton shared across tests, so it is cleared before this one
        // starts.
        CorpMemberInfo.getInstance().reset();
        Activity main = Robolectric.buildActivity(RRMain2.class).setup().get();

        // An empty password is refused before any request, so no progress dialog appears.
        signIn(main, "ann@example.com", "");
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        signIn(main, "ann@example.com", "wrong");
        // The reply comes from a background task, so the toast is waited for; the activity must
        // stay open.
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());

        signIn(main, "ann@example.com", "ann-pass-1");
        // A right password ends with the launching activity finishing and the member's mix values
        // both saved and held in memory.
        waitFor(main::isFinishing);
        assertEquals("Y", prefs().getString("Loggedin", ""));
        assertEquals(ANN_APPMIX, prefs().getString("MIXAPP", ""));
        assertEquals(ANN_WEBMIX, prefs().getString("MIXWEB", ""));
        assertTrue(CorpMemberInfo.getInstance().isLoggedIn);
        nextStarted(main, MHome.class);
    }

    @Test
    public void logOutFromMyInfoTab() {
        Activity main = startAppAs(ANN_APPMIX, ANN_WEBMIX);
        MHome home = Robolectric.buildActivity(MHome.class, nextStarted(main, MHome.class)).setup().get();
        home.findViewById(R.id.navigation_myinfo).performClick();
        Activity info = Robolectric.buildActivity(HomerMyInfo.class, nextStarted(home, HomerMyInfo.class)).setup().get();

        info.findViewById(R.id.homermyinfo_logout).performClick();
        assertEquals("N", prefs().getString("Loggedin", ""));
        // The "?" default tells a blanked value from a missing key.
        assertEquals("", prefs().getString("MIXWEB", "?"));
        assertFalse(CorpMemberInfo.getInstance().isLoggedIn);
        assertEquals("", CorpMemberInfo.getInstance().corpMemAPPMIX);
        // Logout must start Homer and close the tab.
        nextStarted(info, Homer.class);
        assertTrue(info.isFinishing());
    }
}
