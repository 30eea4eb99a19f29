/*
 * Drives the MHome screen under Robolectric with a saved session for member ANN, checking its
 * first load and form post, its bottom tabs, how its WebViewClient routes special page links to
 * other screens or system intents, the reload limit, back and up navigation through web history,
 * and the two JavaScript bridge calls. Each test first calls startHome, which keeps the activity
 * and its web view in fields. sw, open and js then reach the recording WebView shadow, the client
 * it holds, and the bridge object registered under PPMIRR3RD.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs PostShadow for every WebView these tests create, so MHome's postUrl calls are recorded
 * instead of lost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MHomeTest.PostShadow.class)
public class MHomeTest extends RRTestSupport {

    static final String WEB = Constants.StringConstant.MERCHANT_URL_WEB3.value();
    /**
     * Expected post record as PostShadow builds it: the URL, one space, then the body as text; the
     * body is the form field cmwm carrying ANN_WEBMIX percent-encoded.
     */
    static final String POST = WEB + "/mhome1.aspx cmwm=WM%2B1001%2Fann%3D";

    /** Robolectric's WebView drops postUrl: this records it. */
    @Implements(WebView.class)
    public static class PostShadow extends ShadowWebView {
        /**
         * Each WebView has its own shadow and so its own list, so a new MHome starts with no
         * posts; reloadRecovery clears it to count only later posts.
         */
        final List<String> posts = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] body) {
            // The body bytes are turned into text with the platform default charset.
            posts.add(url + " " + new String(body));
        }
    }

    MHome home;
    WebView web;

    /**
     * Signs in as ANN through the launcher and builds MHome from the intent the launcher fired,
     * keeping its extras. The controller is returned after create only, so tests that need the
     * page client or tabs call start().resume() themselves.
     */
    ActivityController<MHome> startHome() {
        Activity main = startAppAs(ANN_APPMIX, ANN_WEBMIX);
        // The trailing space is deliberate: the toolbar checks expect the title without it.
        CorpInfo.getInstance().MERCHANT_NAME = "Corner Cafe ";
        // nextStarted fails the test unless the launcher's next started activity is MHome.
        ActivityController<MHome> c = Robolectric.buildActivity(MHome.class, nextStarted(main, MHome.class)).create();
        home = c.get();
        web = home.findViewById(R.id.mhome_web1);
        return c;
    }

    PostShadow sw() {
        return Shadow.extract(web);
    }

    /** The request-based overload (used from API 24); the client only calls getUrl(). */
    boolean open(String url) {
        // Builds the request as a dynamic proxy whose handler answers every method with
        // Uri.parse(url). The result is the client's answer: true means it handled the link
        // itself, false leaves the load to the WebView.
        WebViewClient client = sw().getWebViewClient();
        return client.shouldOverrideUrlLoading(web, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url)));
    }

    MHome.WebAppInterface js() {
        // Looks up the object MHome registered as the page's JavaScript interface under this name.
        return (MHome.WebAppInterface) sw().getJavascriptInterface("PPMIRR3RD");
    }

    @Test
    public void homePage() {
        startHome();
        // After create alone, the home page has loaded and exactly one post with the session's web
        // mix was made.
        assertEquals(WEB + "/mhome1.aspx", sw().getLastLoadedUrl());
        assertEquals(List.of(POST), sw().posts);
        assertEquals("Corner Cafe", ((Toolbar) home.findViewById(R.id.my_toolbar)).getTitle());

        // With member info reset there is no session, so a bare MHome sends the user to Homer and
        // finishes itself.
        CorpMemberInfo.getInstance().reset();
        Activity out = Robolectric.buildActivity(MHome.class).setup().get();
        nextStarted(out, Homer.class);
        assertTrue(out.isFinishing());
    }

    @Test
    public void bottomTabs() {
        startHome().start().resume();
        home.findViewById(R.id.navigation_home).performClick();
        assertEquals(WEB + "/mhome1.aspx", sw().getLastLoadedUrl());
        home.findViewById(R.id.navigation_notifications).performClick();
        nextStarted(home, HomerSettings.class);
    }

    @Test
    public void siteLinks() {
        startHome().start().resume();
        // Parallel arrays: opening links[k] must start screens[k].
        String[] links = {"itreceiptscan", "itevisit", "itspin", "itgc"};
        Class<?>[] screens = {ReceiptCapture.class, MEvisit.class, GameRRSpin.class, MGiftCard1Activity.class};
        for (int k = 0; k < 4; k++) {
            assertTrue(open(WEB + "/" + links[k] + ".html"));
            Intent i = nextStarted(home, screens[k]);
            // Only for k of 2 and 3 is the started screen also built from its intent, checked for
            // the merchant title, and shown to finish on the up button. The first two are only
            // checked as launched.
            if (k > 1) {
                Activity frame = Robolectric.buildActivity(screens[k].asSubclass(Activity.class), i).setup().get();
                assertEquals("Corner Cafe", ((Toolbar) frame.findViewById(R.id.my_toolbar)).getTitle());
                shadowOf(frame).clickMenuItem(android.R.id.home);
                assertTrue(frame.isFinishing());
            }
        }
        // itfb opens a view intent; its target is not checked.
        assertTrue(open(WEB + "/itfb.html"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        // ilinkout opens the decoded iil query value and ignores other parameters such as x.
        assertTrue(open(WEB + "/ilinkout.html?x=1&iil=https%3A%2F%2Fexample.org%2Fa%3Fb%3D1"));
        assertEquals(Uri.parse("https://example.org/a?b=1"), shadowOf(home).getNextStartedActivity().getData());
        assertTrue(open(WEB + "/ilinkph.html?iil=5551234"));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertTrue(open(WEB + "/ilinkem.html?iil=cy%40example.com"));
        // The send intent is wrapped: the outer intent carries it in EXTRA_INTENT, with the
        // decoded address as the only recipient.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"cy@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        String page = WEB + "/menu.aspx?a=1";
        // ilinkin hands the decoded page to MGenWeb as MERCHANTWEBPAGE, and MGenWeb loads exactly
        // that address.
        assertTrue(open(WEB + "/ilinkin.html?iil=" + Uri.encode(page)));
        Intent in = nextStarted(home, MGenWeb.class);
        assertEquals(page, in.getStringExtra("MERCHANTWEBPAGE"));
        Activity gen = Robolectric.buildActivity(MGenWeb.class, in).setup().get();
        assertEquals(page, shadowOf((WebView) gen.findViewById(R.id.mgenweb_web1)).getLastLoadedUrl());

        // Links the client leaves to the WebView: a known name on another host, ilinkout without
        // iil, iil without a value or with an empty one, ilinkem without iil, and an ordinary
        // page.
        for (String url : new String[] {"http://other.example/web/itspin.html", WEB + "/ilinkout.html",
                WEB + "/ilinkin.html?iil", WEB + "/ilinkph.html?iil=", WEB + "/ilinkem.html?x=1", WEB + "/mevents1a.aspx"}) {
            assertFalse(url, open(url));
        }
        // None of the refused links started an activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void reloadRecovery() {
        startHome().start().resume();
        // Drops the post made at startup, so only reposts are counted.
        sw().posts.clear();
        // Each ireload.html is consumed and reposts the home form. The ordinary page in between
        // does not reset the count, since the fifth reload still ends the session.
        assertTrue(open(WEB + "/ireload.html"));
        assertTrue(open(WEB + "/ireload.html"));
        assertFalse(open(WEB + "/mevents1a.aspx"));
        assertTrue(open(WEB + "/ireload.html"));
        assertTrue(open(WEB + "/ireload.html"));
        assertEquals(List.of(POST, POST, POST, POST), sw().posts);
        assertEquals(WEB + "/mhome1.aspx", sw().getLastLoadedUrl());
        assertFalse(home.isFinishing());

        // The fifth reload posts nothing. It clears the saved session and member info and finishes
        // the screen.
        assertTrue(open(WEB + "/ireload.html"));
        assertEquals(4, sw().posts.size());
        assertEquals("N", HomerTest.prefs().getString("Loggedin", ""));
        // The default of "?" tells an empty stored value apart from a missing key.
        assertEquals("", HomerTest.prefs().getString("MIXWEB", "?"));
        assertFalse(CorpMemberInfo.getInstance().isLoggedIn);
        assertEquals("", CorpMemberInfo.getInstance().corpMemWEBMIX);
        assertTrue(home.isFinishing());
    }

    @Test
    public void backAndUp() {
        startHome().start().resume();
        String js = sw().getLastLoadedUrl();
        sw().pushEntryToHistory(WEB + "/mevents1a.aspx");
        // The top of the history is the home page in different letter case. Back does nothing
        // here, with no goBack and no new load, and up reports the item as not handled.
        sw().pushEntryToHistory(WEB + "/MHome1.aspx");
        home.onBackPressed();
        assertFalse(shadowOf(home).clickMenuItem(android.R.id.home));
        assertEquals(js, sw().getLastLoadedUrl());
        assertEquals(0, sw().getGoBackInvocations());

        sw().pushEntryToHistory(WEB + "/mevents1a.aspx");
        // With the events page on top, up steps back one page to the home page and reports it
        // handled.
        assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
        assertEquals(WEB + "/MHome1.aspx", web.getUrl());

        sw().pushEntryToHistory(WEB + "/mevents1a.aspx");
        // Back from the events page loads the home page, and the activity stays open.
        home.onBackPressed();
        assertEquals(WEB + "/mhome1.aspx", sw().getLastLoadedUrl());
        assertFalse(home.isFinishing());
    }

    @Test
    public void addEventToCalendar() {
        startHome().start().resume();
        // Before any events page has been seen, the bridge call shows nothing.
        js().showPPMIRDaddC1("EV1001");
        assertNull(ShadowDialog.getLatestDialog());

        assertFalse(open(WEB + "/mevents1a.aspx"));
        // Unknown event id: a dialog shows while the server is asked, then closes, and no intent
        // is started.
        js().showPPMIRDaddC1("EV9999");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        js().showPPMIRDaddC1("EV1001");
        // The lookup runs in the background, so the main looper is pumped until the calendar
        // intent appears.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent cal = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, cal.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, cal.getData());
        assertEquals("Trivia Night", cal.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Back Room", cal.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The formatter uses the default time zone, so begin and end times compare as local clock
        // times.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HHmm");
        assertEquals("20250718 1900", f.format(new Date(cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))));
        assertEquals("20250718 2130", f.format(new Date(cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))));
    }

    @Test
    public void pageToast() {
        startHome().start().resume();
        // A message call from the page appears as a toast with the same text.
        js().showPPMIRDmsg("See you at trivia!");
        assertEquals("See you at trivia!", ShadowToast.getTextOfLatestToast());
    }
}
