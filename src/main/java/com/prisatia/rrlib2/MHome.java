/*
 * Hosts the merchant's member home page in a WebView and turns certain links on that site into
 * native screens, dialers, mail, browser or calendar actions. onCreate checks the login flag,
 * builds the toolbar and bottom navigation, and configures the WebView with MyCustomWebViewClient.
 * It then loads mhome1.aspx, POSTs the URL-encoded web token as cmwm to the same page, and exposes
 * WebAppInterface to page JavaScript as PPMIRR3RD. Every intercepted link on the merchant host
 * records its file name in myLastURLPAGE, and WebAppInterface checks that name before starting
 * async_getOneEvent, which fetches one event over SOAP and hands it to the calendar. failureCount
 * is shared across the client's branches and allows two ireload.html retries before the stored
 * login is cleared and the activity finishes.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.RRHash;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MHome extends AppCompatActivity {

    private TextView mTextMessage;
    /**
     * The activity's one WebView; the home-menu handler and onBackPressed look up the same view by
     * id into a local of the same name.
     */
    WebView mymhome_web1 ;
    private Activity myACT;
    private static final String TAG = "MyActivity";
    /**
     * SOAP endpoint that async_getOneEvent posts to.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    /**
     * Namespace written, with a trailing slash added, into the GetOneEv element of the request
     * envelope.
     */
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    /**
     * Base of every page URL built here, and the source of the host that isMerchantHost accepts.
     */
    private static final String mWEBURL3 = Constants.StringConstant.MERCHANT_URL_WEB3.value();
    String corpTopName = "";
    /**
     * File name of the last merchant-host URL seen by shouldOverrideUrlLoadingx, reset to empty by
     * any link to another host; showPPMIRDaddC1 acts only when it is mevents1a.aspx.
     */
    String myLastURLPAGE = "" ;


    BottomNavigationView navigation;

    /**
     * Returning true marks the tapped item as selected; false for an unknown id leaves the
     * selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            if (item.getItemId() == R.id.navigation_home) {

                WebView mymhome_web1 = findViewById(R.id.mhome_web1);

                mymhome_web1.getSettings().setJavaScriptEnabled(true);
                mymhome_web1.setWebChromeClient(new WebChromeClient());
                mymhome_web1.getSettings().setBuiltInZoomControls(true);

                // Home is reloaded with a plain GET only, without the cmwm POST that onCreate and
                // the ireload retry send.
                mymhome_web1.loadUrl(mWEBURL3 + "/mhome1.aspx");

                mymhome_web1.clearFormData();

            } else if (item.getItemId() == R.id.navigation_notifications) {

                Intent intent = new Intent(myACT, HomerSettings.class);
                // CLEAR_TOP removes any activities above an existing instance of the target, so
                // repeated taps do not pile up screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else if (item.getItemId() == R.id.navigation_myinfo) {

                Intent intent = new Intent(myACT, HomerMyInfo.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else {
                return false;
            }

            return true;
        }
    };


    @Override
    protected void onCreate( Bundle savedInstanceState) {

        super.onCreate( savedInstanceState);
        setContentView( R.layout.activity_mhome);
        myACT = this;

        // finish() only schedules the close, so the rest of onCreate still runs after the login
        // screen is started.
        boolean isLoggedIn = CorpMemberInfo.getInstance().isLoggedIn ;
        if (!isLoggedIn) {
            Intent intent = new Intent(myACT, Homer.class );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myACT.startActivity(intent);
            myACT.finish();
        }

        this.corpTopName = CorpInfo.getInstance().MERCHANT_NAME;

        DoMenuBar();

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mymhome_web1 = findViewById(R.id.mhome_web1);

        mymhome_web1.getSettings().setJavaScriptEnabled(true);
        mymhome_web1.setWebChromeClient(new WebChromeClient());
        // Without this client, link clicks would not reach shouldOverrideUrlLoadingx and no native
        // actions or retry logic would run.
        mymhome_web1.setWebViewClient(new MyCustomWebViewClient());
        // Pages are always fetched from the network, so server-side login state is read fresh.
        mymhome_web1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mymhome_web1.getSettings().setBuiltInZoomControls(false);
        mymhome_web1.getSettings().setDisplayZoomControls(false);


        mymhome_web1.loadUrl(mWEBURL3 + "/mhome1.aspx");

        String cmwm = "";
        try {
            // URLEncoder makes the token form-safe; for example, a token of "a b" becomes the body
            // "cmwm=a+b". If encoding throws, cmwm stays empty and an empty body is posted.
            cmwm = "cmwm=" + java.net.URLEncoder.encode(CorpMemberInfo.getInstance().corpMemWEBMIX.trim(), "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
        }

        // The POST replaces the GET started just above and carries the member token that the page
        // uses to identify the user.
        mymhome_web1.postUrl(mWEBURL3 + "/mhome1.aspx", cmwm.getBytes());

        mymhome_web1.getSettings().setSaveFormData(false);
        mymhome_web1.clearFormData();

        mymhome_web1.addJavascriptInterface(new WebAppInterface(this), "PPMIRR3RD");

    }

    @Override
    public void onPause() {

        super.onPause();

        // Pauses the WebView's timers and scripts while the activity is hidden; any exception is
        // ignored.
        try {mymhome_web1.onPause();} catch (Exception ex) {}
    }

    @Override
    public void onResume() {

        super.onResume();

        try {mymhome_web1.onResume();} catch (Exception ex) {}

        // onResume also follows onCreate, so this check and the reload below run on first display
        // as well as on every return.
        boolean isLoggedIn = CorpMemberInfo.getInstance().isLoggedIn ;

        if (!isLoggedIn) {
            Intent intent = new Intent(myACT, Homer.class );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myACT.startActivity(intent);
            myACT.finish();
        } else {
            // Reloads the current page from page JavaScript so that changes made in screens opened
            // from this page show up on return.
            mymhome_web1.loadUrl("javascript:window.location.reload( true )");
        }

    }

    public class WebAppInterface {

        Context mContext ;

        WebAppInterface (Context c) {
            mContext = c ;
        }

        @JavascriptInterface
        public void showPPMIRDmsg(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void showPPMIRDaddC1(String toast) {

            if ( myLastURLPAGE.equals("mevents1a.aspx")) {
               async_getOneEvent task = new async_getOneEvent(myACT, toast);
                task.execute();
            }

        }

    }



    /**
     * Static, so it holds the activity only through myACT2; it carries the activity and the event
     * key into the background call.
     */
    private static class async_getOneEvent extends AsyncTask< String, Void, String> {

        Activity myACT2 ;
        ProgressDialog mDialog ;

        public async_getOneEvent(Activity mMyACT, String ev) {
            myACT2 = mMyACT ;
            this.eventK = ev ;
        }

        String eventK = "" ;

        protected void onPreExecute() {
            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            // The spinner cannot be dismissed by the user, so it blocks input until onPostExecute
            // closes it.
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        protected String doInBackground( String... urls) {
            MRRConnection con = new MRRConnection();
            // Sends the merchant ID, the app token and the event key; the envelope puts them in a
            // different slot order than these arguments.
            String xmlReq = generateXMLForGetOneEv( CorpInfo.getInstance().MERCHANT_ID, CorpMemberInfo.getInstance().corpMemAPPMIX, eventK) ;
            try {
                return con.downloadUrl(mUrl3, xmlReq);
            } catch (IOException e) {
                // This sentence goes to onPostExecute in place of an XML response.
                return "Unable to retrieve web page. URL may be invalid.";
            }

        }


        @Override
        protected void onPostExecute( String result) {

            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                doResult(result);
            }
            catch (Exception ex) {
                Toast.makeText(myACT2,"Unable to retrieve information at this time",Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Parses the SOAP reply and, for iResult "1", builds the calendar times and launches the
         * insert screen. Any exception thrown here reaches onPostExecute.
         */
        private void doResult (String xml) {

            RRHash<String, String> info = new RRHash<String, String>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xml);
            boolean goodResponse = false ;
            String msgReturn = "We are to complete your request, please try again." ;

            NodeList objNode = doc.getElementsByTagName("GetOneEvResult");

            for (int i = 0; i < objNode.getLength(); i++) {
                Element objElement = (Element) objNode.item(i);
                NodeList objNodex = objElement.getChildNodes();
                for (int j = 0; j < objNodex.getLength(); j++) {
                    // Element children are read and whitespace between them is skipped. Any
                    // exception thrown in doResult reaches onPostExecute and shows the "Unable to
                    // retrieve" toast.
                    if (objNodex.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element objElementx = (Element) objNodex.item(j);
                    // Keys are the child tag names, so if several GetOneEvResult elements exist, a
                    // later value replaces an earlier one with the same tag.
                    info.put(objElementx.getTagName(), parser.getValue(objElement, objElementx.getTagName()));
                }
            }

            try {
                // goodResponse is set before the fields are parsed. A parse failure after iResult
                // "1" therefore still shows a toast, with "Please try again". If iResult is
                // anything else, or the event is added, nothing is shown.
                if ((info.get("iResult") != null) && (info.get("iResult").equals("1"))) {
                    goodResponse = true;
                    // A missing RF field gives null, and trim() then throws; the catch below turns
                    // that into "Please try again".
                    String tempDT = info.get("RF4").trim();
                    String eventTitle = info.get("RF2").trim();
                    String eventPlace = info.get("RF3").trim();
                    String tempStartTime = info.get("RF5").trim();
                    String tempEndTime = info.get("RF6").trim();

                    // RF4 must start with eight digits in year, month, day order. The month is
                    // reduced by one because Calendar months are zero-based: characters "03" give
                    // mMon 2. Short or non-digit text throws and is caught below.
                    int mYear = Integer.parseInt(tempDT.substring(0, 4));
                    int mMon = Integer.parseInt(tempDT.substring(4, 6)) - 1;
                    int mDay = Integer.parseInt(tempDT.substring(6, 8));

                    // RF5 and RF6 must start with four digits, hour then minute; for example,
                    // "0930" gives hour 9, minute 30.
                    int mHourS = Integer.parseInt(tempStartTime.substring(0,2)) ;
                    int mMinuteS = Integer.parseInt(tempStartTime.substring(2,4)) ;
                    int mHourE = Integer.parseInt(tempEndTime.substring(0,2)) ;
                    int mMinuteE = Integer.parseInt(tempEndTime.substring(2,4)) ;

                    AddEventToCal(mYear, mMon, mDay, mHourS, mMinuteS, mHourE, mMinuteE, eventTitle, eventPlace);

                    // An empty message marks success, so the toast check below stays silent.
                    msgReturn = "";
                }
            }
            catch (Exception e) {
                msgReturn = "Please try again";
            }

            if (goodResponse && !msgReturn.equals("")) {
               Toast.makeText(myACT2,msgReturn,Toast.LENGTH_LONG).show();
            }


        }

        /**
         * Builds a SOAP 1.2 GetOneEv request. The format fills the namespace first, then f1 with
         * CardNum, f2 with MerchantID and f3 with EventKey, and leaves f4 to f10 empty. Values sit
         * inside CDATA, so characters such as < and & need no escaping.
         */
        public static String generateXMLForGetOneEv(String MerchantID, String CardNum, String EventKey) {

            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> <soap12:Body> <GetOneEv    xmlns=\"%s/\"> <f1><![CDATA[%s]]></f1> <f2><![CDATA[%s]]></f2> <f3><![CDATA[%s]]></f3> <f4><![CDATA[%s]]></f4> <f5><![CDATA[%s]]></f5> <f6><![CDATA[%s]]></f6> <f7><![CDATA[%s]]></f7> <f8><![CDATA[%s]]></f8> <f9><![CDATA[%s]]></f9> <f10><![CDATA[%s]]></f10> </GetOneEv> </soap12:Body> </soap12:Envelope>";
            envelope = String.format(envelope, mUrlXML3, CardNum, MerchantID, EventKey, "","","","","","","");

            return  envelope  ;
        }

        public void AddEventToCal(int Y,int M,int D,int h1,int Min1,int h2,int Min2,String title,String place) {

            // android.icu.util.Calendar exists only from API 24, so older devices get the toast
            // instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Calendar beginTime = Calendar.getInstance();
                beginTime.set( Y,M,D, h1, Min1);
                Calendar endTime = Calendar.getInstance();
                endTime.set( Y,M,D, h2, Min2);
                // ACTION_INSERT opens the calendar app's editor already filled in, and the user
                // confirms the event there. If no app handles it, startActivity throws and
                // onPostExecute shows its toast.
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                        .putExtra(CalendarContract.Events.TITLE, title)
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, place)
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                myACT2.startActivity(intent);
            } else {
                Toast.makeText(myACT2,"Unable to add event, please open your calendar and add manually.",Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * The up arrow enabled here is delivered to onOptionsItemSelected.
     */
    private void DoMenuBar() {

        myToolbar = myACT.findViewById(R.id.my_toolbar);
        myToolbar.setTitle(CorpInfo.getInstance().MERCHANT_NAME.trim());
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    Toolbar myToolbar ;

    /**
     * Every selected menu item takes this path without an id check. Off the home page with history
     * available, the WebView steps back and the event is consumed; otherwise false allows default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isMainPage = false ;

        url1 =	mymhome_web1.getUrl();
        // Lower-casing makes the check case-insensitive; for example, a URL ending in
        // /MHome1.aspx?x=1 counts as the main page.
        url2 =	url1.toLowerCase();
        if (url2.contains("mhome1.aspx") ) {
            isMainPage = true ;
        }

        if (!isMainPage) {
            mymhome_web1.clearFormData();
            if (mymhome_web1.canGoBack()) {
                mymhome_web1.goBack();
                return true ;
            }
        }
        return false ;
    }

    /**
     * Scratch fields reused by onOptionsItemSelected and onBackPressed.
     */
    String url1 = ""; String url2 = "";

    /**
     * super is not called, so Back never closes this activity. On the home page it does nothing;
     * elsewhere it reloads home with a GET rather than stepping back through history.
     */
    @Override
    public void onBackPressed()
    {
        boolean isMainPage = false ;

        url1 =	mymhome_web1.getUrl();
        url2 =	url1.toLowerCase();
        if (url2.contains("mhome1.aspx") ) {
            isMainPage = true ;
        }

        if (!isMainPage) {

            WebView mymhome_web1 = findViewById(R.id.mhome_web1);

            mymhome_web1.getSettings().setJavaScriptEnabled(true);
            mymhome_web1.setWebChromeClient(new WebChromeClient());
            mymhome_web1.getSettings().setBuiltInZoomControls(true);

            mymhome_web1.loadUrl(mWEBURL3 + "/mhome1.aspx");

            mymhome_web1.clearFormData();
        }
    }

    /**
     * Counts consecutive ireload.html intercepts. Every other intercepted URL, on any host, resets
     * it to 0.
     */
    private int failureCount = 0 ;

    /**
     * Both shouldOverrideUrlLoading overloads, one for older and one for newer API levels, go
     * through shouldOverrideUrlLoadingx. Returning true means the app handled the link and the
     * WebView does not load it; false lets the WebView load it.
     */
    private class MyCustomWebViewClient extends WebViewClient {


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            return super.shouldInterceptRequest(view, request);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)  {
            return shouldOverrideUrlLoadingx(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return shouldOverrideUrlLoadingx(uri.toString());

        }

        public boolean shouldOverrideUrlLoadingx(String url)  {

            Log.i(TAG, "shouldOverrideUrlLoading() URL : " + url);

            URL ncurl = null ;
            try {
                ncurl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // links that java.net.URL cannot parse are left to the WebView
            if (ncurl == null) {
                return false ;
            }

            // only pages served from the merchant web site may use the app links
            if (!isMerchantHost(ncurl)) {
                myLastURLPAGE = "" ;
                failureCount = 0 ;
                return false ;
            }

            // getPath excludes the query, so "/app/itspin.html?x=1" yields "itspin.html". The
            // comparisons below are case-sensitive.
            myLastURLPAGE = FilenameUtils.getName(ncurl.getPath()) ;

            if (FilenameUtils.getName(ncurl.getPath()).equals("ireload.html")) {


                // Starting from 0, the first hit retries with the counter at 1 and the second with
                // it at 2. The third consecutive hit fails this test and logs out.
                if (failureCount <= 1) {
                    failureCount = failureCount + 1 ;

                    // Repeats the onCreate GET and token POST to start a new session on the home
                    // page.
                    mymhome_web1.loadUrl(mWEBURL3 + "/mhome1.aspx");
                    String cmwm = "";
                    try {
                        cmwm = "cmwm=" + java.net.URLEncoder.encode(CorpMemberInfo.getInstance().corpMemWEBMIX.trim(), "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                    }

                    mymhome_web1.postUrl(mWEBURL3 + "/mhome1.aspx", cmwm.getBytes());

                    return true ;

                } else {

                     // Clears the in-memory member state and the stored login values. commit()
                     // writes synchronously before the activity closes.
                     CorpMemberInfo.getInstance().isLoggedIn = false;
                     CorpMemberInfo.getInstance().reset() ;
                     SharedPreferences sharedPreferences = myACT.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
                     SharedPreferences.Editor editor = sharedPreferences.edit();
                     editor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "N");
                     editor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "");
                     editor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), "");
                     editor.commit();

                    // Only this activity is finished; this branch starts no other screen.
                    finish();

                    return true ;
                }
            }


            // The native screens below are started without flags and stack above this one, so
            // onResume reloads the page when the user returns.
            if (FilenameUtils.getName(ncurl.getPath()).equals("itreceiptscan.html")) {

                failureCount = 0 ;
                Intent newActivity = new Intent(myACT, ReceiptCapture.class);
                startActivity(newActivity);

                return true ;
            }

            if (FilenameUtils.getName(ncurl.getPath()).equals("itspin.html")) {

                failureCount = 0 ;

                Intent newActivity = new Intent(myACT, GameRRSpin.class);
                startActivity(newActivity);

                return true ;
            }


            if (FilenameUtils.getName(ncurl.getPath()).equals("itevisit.html")) {

                failureCount = 0 ;

                Intent newActivity = new Intent(myACT, MEvisit.class);
                startActivity(newActivity);

                return true ;
            }

            if (FilenameUtils.getName(ncurl.getPath()).equals("itgc.html")) {

                failureCount = 0 ;

                Intent newActivity = new Intent(myACT, MGiftCard1Activity.class);
                startActivity(newActivity);

                return true ;
            }


            if (FilenameUtils.getName(ncurl.getPath()).equals("itfb.html")) {

                failureCount = 0 ;

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplebrand/"));
                startActivity(browserIntent);

                return true ;
            }

            // The iil query value is decoded and opened in an external viewer. If the value is
            // empty or the intent fails, false lets the WebView load ilinkout.html itself.
            if (FilenameUtils.getName(ncurl.getPath()).equals("ilinkout.html")) {

                failureCount = 0 ;

                String theURLx = getQueryLink(ncurl );

                if (!theURLx.equals("")) {

                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theURLx));
                        startActivity(browserIntent);
                        return true ;
                    } catch (Exception ex ) {
                        return false ;
                    }
                } else {
                    return false ;
                }

            }

            // Opens the decoded iil address inside MGenWeb, passed in the MERCHANTWEBPAGE extra.
            if (FilenameUtils.getName(ncurl.getPath()).equals("ilinkin.html")) {

                failureCount = 0 ;

                String theURLx = getQueryLink(ncurl ) ;

                if (!theURLx.equals("")) {
                    Intent newActivity = new Intent( myACT , MGenWeb.class);
                    newActivity.putExtra("MERCHANTWEBPAGE",theURLx);
                    startActivity(newActivity);
                    return true ;
                } else {
                    return false ;
                }
            }

            // ACTION_DIAL only fills in the dialer and does not place the call; for example,
            // "iil=%2B1" dials "+1".
            if (FilenameUtils.getName(ncurl.getPath()).equals("ilinkph.html")) {

                failureCount = 0 ;

                String thePH = getQueryLink(ncurl) ;
                if (!thePH.equals("")) {

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + thePH));
                    startActivity(intent);
                    return true ;
                } else {
                    return false ;
                }
            }

            // EXTRA_EMAIL takes an array, here with one recipient. True is returned even when no
            // mail app exists, so the WebView never loads ilinkem.html.
            if (FilenameUtils.getName(ncurl.getPath()).equals("ilinkem.html")) {

                failureCount = 0 ;

                String theEM = getQueryLink(ncurl) ;
                if (!theEM.equals("")) {

                    Intent emailIntent = new Intent(Intent.ACTION_SEND) ;

                    emailIntent.setType("text/plain") ;
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{theEM} ) ;

                    try {
                        startActivity( Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText( myACT, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    return true ;
                } else {
                    return false ;
                }
            }


            // Any other page on the merchant host ends a run of ireload hits and loads normally.
            failureCount = 0 ;

            return false;
        }

        /**
         * Only the host name is compared, ignoring case; scheme and port are not compared. A base
         * URL that cannot be parsed rejects every link.
         */
        private boolean isMerchantHost(URL ncurl) {
            try {
                String baseHost = new URL(mWEBURL3).getHost();
                return baseHost != null && baseHost.equalsIgnoreCase(ncurl.getHost());
            } catch (MalformedURLException e) {
                return false;
            }
        }

        /**
         * Returns the URL-decoded value of the iil query parameter, or "" when it is absent or
         * empty. A later iil replaces an earlier one. Only the text between the first and second
         * "=" is kept, so iil=a=b gives "a", while an encoded %3D survives until decoding.
         * URLDecoder also turns "+" into a space.
         */
        public String getQueryLink(URL ncurl)  {

            String query = ncurl.getQuery() == null ? "" : ncurl.getQuery();

            String[] params = query.split("&");
            String iil = "";
            String retIilX = "";

            for (String param : params) {
                String name = param.split("=")[0];
                String value = param.split("=", -1).length > 1 ? param.split("=", -1)[1] : "";

                if ( name.equals("iil") ) {
                    iil = value ;
                }
            }

            if (!iil.equals("")) {
                try {
                    retIilX = URLDecoder.decode(iil, StandardCharsets.UTF_8.toString());
                } catch (UnsupportedEncodingException ex) {}
            }
            return retIilX ;
        }


        @Override
        public void onPageFinished(WebView view, final String url) {

            // flush cookies data to permanent storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Runs after every finished page, so the session cookies set by the POSTs above
                // are kept even if the process is killed.
                CookieManager.getInstance().flush();
            }
        }
    }



}
