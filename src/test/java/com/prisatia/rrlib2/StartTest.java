/*
 * Checks the launcher's two branches. With a saved session it loads merchant and member info,
 * records itself as the calling class, starts MHome and finishes. Without one it stays open and
 * shows the sign-in form.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.widget.Button;

import com.prisatia.snookers.RRMain2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends RRTestSupport {

    @Test
    public void savedSessionOpensHome() {
        Activity main = startAppAs(ANN_APPMIX, ANN_WEBMIX);
        // The merchant id shows that merchant info was loaded during launch.
        assertEquals("YOUR_MERCHANT_ID", CorpInfo.getInstance().MERCHANT_ID);
        assertEquals(RRMain2.class, Constants2.objConstant.callclass.getthisvalue());
        assertEquals(ANN_APPMIX, CorpMemberInfo.getInstance().corpMemAPPMIX);
        nextStarted(main, MHome.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noSessionShowsSignIn() {
        // Each Robolectric test starts with fresh preferences, so no Loggedin flag is set here.
        Activity main = Robolectric.buildActivity(RRMain2.class).setup().get();
        assertNotNull(main.findViewById(R.id.homer_email));
        assertEquals("Sign In", ((Button) main.findViewById(R.id.homer_signin)).getText().toString());
    }
}
