package com.prisatia.rrlib2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.prisatia.snookers.RRMain2;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.MerchantServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the merchant server stand-in once per JVM and points the app's addresses at it, before
 * any app class reads them. Members and values come from stubs/server/merchant-data.xml.
 */
public abstract class RRTestSupport {

    public static final String ANN_APPMIX = "AM-1001-ANN";
    public static final String ANN_WEBMIX = "WM+1001/ann=";
    public static final String BEN_APPMIX = "AM-1002-BEN";
    public static final String CY_APPMIX = "AM-1003-CY";

    @BeforeClass
    public static void startServer() throws IOException {
        if (System.getProperty("rr.service.url") == null) {
            String base = "http://127.0.0.1:" + MerchantServer.start(0).getAddress().getPort();
            System.setProperty("rr.service.url", base + "/service.asmx");
            System.setProperty("rr.web.url", base + "/web");
            System.setProperty("rr.image.url", base + "/memimages/");
        }
    }

    /**
     * Starts the app from its launcher with a saved session for the member, as after a sign-in.
     */
    public static Activity startAppAs(String appMix, String webMix) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MYINFORMATION", Context.MODE_PRIVATE).edit()
                .putString("Loggedin", "Y").putString("MIXAPP", appMix).putString("MIXWEB", webMix).commit();
        return Robolectric.buildActivity(RRMain2.class).setup().get();
    }

    /**
     * The next activity that from started, checked to be of class cls.
     */
    public static Intent nextStarted(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + cls.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }

    /**
     * Runs the main looper until condition holds, while background tasks talk to the server.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
