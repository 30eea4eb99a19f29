/*
 * Shows how many visit stamps the logged-in member has toward this merchant's offers, and lets the
 * member check in using the device's location. onCreate hides the content, sets up the toolbar and
 * bottom navigation, and starts asyncPunchInfo. That task posts a SOAP GETMPunch request and uses
 * the XML reply to set the stamp images, colours, check-in locations and offer rows. Location
 * comes from the fused provider's last known fix, or else from a settings check followed by
 * periodic updates. The fix is held in mcurrent_lat and mcurrent_long, and locSource records which
 * path produced it. The check-in button runs asyncPunchLoc, which posts those coordinates as
 * POSTMPunch and, on success, runs asyncPunchInfo again.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.prisatia.rrlib2.rrhelper.HelperStuff;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.RRHash;
import com.prisatia.rrlib2.rrhelper.RRPunchVars;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Network work runs in AsyncTask subclasses, and their results are applied to the views in
 * onPostExecute on the main thread. The inner tasks read and write this activity's fields
 * directly: the coordinates, oRRPunchVars, punchButtons and the offer and location lists.
 */
public class MEvisit extends AppCompatActivity {

    /**
     * Both the info task and the check-in task post their SOAP bodies to this endpoint.
     */
    final static private String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    /**
     * Put into each SOAP body element as its xmlns value, with a "/" appended by the format
     * strings.
     */
    final static private String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();

    /**
     * Holds this activity so that listeners and inner tasks can reach it without qualifying this.
     */
    private Activity myACT;

    /**
     * Twelve stamp view ids in display order. A stamp count above twelve can therefore show at
     * most twelve stamps.
     */
    private int [] punchButtons;

    /**
     * Styling and text for the page. pagePunchLoad overwrites a field only when the reply carries
     * a usable value for it; otherwise the value already held stays.
     */
    private RRPunchVars oRRPunchVars = new RRPunchVars();
    /**
     * Set to true while reading the reply whenever a PLoc or POffer element is met. At the end of
     * each info load it chooses between the scroll view and the alternate layout.
     */
    private  boolean infoPDownloaded = false;

    /**
     * Entries are appended on every successful info load when location check-in is enabled.
     */
    ArrayList<HashMap<String, String>> myItems = new ArrayList<>(); //holds the punch check-in locations
    /**
     * One map per offer that has a number and both descriptions, appended in reply order.
     */
    ArrayList<HashMap<String, String>> myPunchOffers = new ArrayList<>(); //holds the punch offers
    /**
     * Reset to "N" at the start of each info load, then taken from
     * PPunchuseslocationservicescheckin when the reply succeeds.
     */
    private String usesPunchLocation = "N";

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this
     * code.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Request code given to the Play services error dialog for its resolution.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Bundle key under which showErrorDialog stores the error code and onCreateDialog reads it
     * back.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * Cleared when the error dialog is dismissed.
     */
    private boolean mResolvingError = false;
    /**
     * Coordinates stay 0 until a fix arrives. A check-in made before that posts "0.0" for both.
     */
    private double mcurrent_lat = 0;
    private double mcurrent_long = 0;
    /**
     * Source of the current fix: 0 for none or reset, 1 for the last known location on API 23+
     * with permission already held, 2 for the last known location below API 23, 3 for periodic
     * updates, 4 for the last known location right after the permission grant.
     */
    int locSource = 0;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Request code for the location-settings resolution dialog; onActivityResult matches it to
     * start updates.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1002;
    /**
     * Stays null until createLocationRequest builds it; startLocationUpdates relies on it having
     * been built.
     */
    LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_mevisit);

        myACT = this;

        // The client must exist before the getLastLocation calls further down and before onPause
        // removes updates.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Both containers start hidden. The info task's loadThisPage makes exactly one of them
        // visible once the reply is processed.
        findViewById(R.id.mevisit_scrollview1).setVisibility(View.GONE);
        findViewById(R.id.mevisit_layoutA2).setVisibility(View.GONE);

        // DoMenuBar reads myACT, so it runs after the assignment above.
        DoMenuBar();

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The order of these ids is the fill order: index i is the (i+1)th stamp.
        punchButtons = new int[]{R.id.mevisit_pstamp1, R.id.mevisit_pstamp2, R.id.mevisit_pstamp3, R.id.mevisit_pstamp4,
                R.id.mevisit_pstamp5, R.id.mevisit_pstamp6, R.id.mevisit_pstamp7, R.id.mevisit_pstamp8,
                R.id.mevisit_pstamp9, R.id.mevisit_pstamp10, R.id.mevisit_pstamp11, R.id.mevisit_pstamp12};


        // Must run after punchButtons is assigned, because pageSetup iterates over it.
        pageSetup();
        // First load of the stamp and offer data, using the member key and merchant id held by the
        // session singletons.
        asyncPunchInfo task = new asyncPunchInfo(myACT, CorpMemberInfo.getInstance().corpMemAPPMIX, CorpInfo.getInstance().MERCHANT_ID);
        task.execute();

        ImageButton btnO = findViewById(R.id.mevisit_checkinstamp);
        btnO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        TextView btnO2 = findViewById(R.id.mevisit_howitworks);
        btnO2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The label text itself holds the toggle state. "+ How It Works?" shows the
                // details and switches the label to "- How It Works?"; any other text hides them.
                // Changing either string here breaks the toggle.
                if(((TextView)findViewById(R.id.mevisit_howitworks)).getText().toString().trim().equals("+ How It Works?")){
                    findViewById(R.id.mevisit_howitworks2).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.mevisit_howitworks)).setText("- How It Works?");
                }
                else{
                    findViewById(R.id.mevisit_howitworks2).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.mevisit_howitworks)).setText("+ How It Works?");
                }

            }
        });

        // replaces the listener set above
        ImageButton button1 = findViewById(R.id.mevisit_checkinstamp);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each tap starts a new check-in post with whatever coordinates are held when the
                // task's background step reads them.
                asyncPunchLoc task = new asyncPunchLoc(myACT, CorpMemberInfo.getInstance().corpMemAPPMIX, CorpInfo.getInstance().MERCHANT_ID, 1);
                task.execute();

            }
        });

        // From API 23 on, the runtime permission must be checked before asking for the location.
        // Below that, permission is granted at install, so the else branch calls getLastLocation
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(myACT,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // The result arrives asynchronously. A null last location falls back to
                // createLocationListener, which checks the device settings and then requests
                // periodic updates.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    mcurrent_lat = location.getLatitude();
                                    mcurrent_long = location.getLongitude();
                                    locSource = 1;
                                } else {
                                    createLocationListener();
                                }
                            }
                        });
            } else {
                // Permission is not granted
                myACT.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                // The callback method gets the result of the request.
            }
        } else {
            // Same fallback as above, but the fix is tagged as source 2.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                mcurrent_lat = location.getLatitude();
                                mcurrent_long = location.getLongitude();
                                locSource = 2;
                            } else {
                                createLocationListener();
                            }
                        }
                    });
        }

        // Assigned at the end of onCreate. startLocationUpdates is reached only from asynchronous
        // callbacks, which run after this line has executed.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // When a batch holds several fixes, the last one in the list is the one kept.
                // Source 3 tells onResume to restart updates after a pause.
                for (Location location : locationResult.getLocations()) {
                    mcurrent_lat = location.getLatitude();
                    mcurrent_long = location.getLongitude();
                    locSource = 3;
                }
            }
        };

    }

    /**
     * Registers mLocationCallback with mLocationRequest. A null Looper makes the callbacks use the
     * calling thread's looper, here the main thread. If the location permission is missing, the
     * SecurityException is swallowed, no updates start, and the coordinates keep their current
     * values.
     */
    private void startLocationUpdates() {
        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                null /* Looper */);
        }  catch (SecurityException e) {
        }
    }

    private void stopLocationUpdates() {
        // Called on every pause, whether or not updates were started.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the fine-location request code is handled; any other code falls through with no
        // action.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // Same last-location lookup as in onCreate, now that permission was just
                        // granted; the fix is tagged as source 4.
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(myACT, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Got last known location. In some rare situations this can be null.
                                        if (location != null) {
                                            mcurrent_lat = location.getLatitude();
                                            mcurrent_long = location.getLongitude();
                                            locSource = 4;
                                        } else {
                                            createLocationListener();
                                        }
                                    }
                                });
                    }  catch (SecurityException e) {
                        Toast.makeText(getApplicationContext(), "Unable to retrieve your location at this time", Toast.LENGTH_LONG).show();
                    }

                } else {

                    Toast.makeText(getApplicationContext(), "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();

                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the settings dialog started in createLocationRequest
        // triggers updates; a cancelled dialog leaves location unset.
        super.onActivityResult(requestCode, resultCode, data);
        // The user turned location on in the settings dialog, so the updates can begin.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) {
            startLocationUpdates();
        }
    }

    /**
     * The single entry point used whenever a fresh fix is wanted: after a null last location, and
     * after a check-in reply of code 4.
     */
    private void createLocationListener() {
        createLocationRequest();
    }

    protected void createLocationRequest() {
        // Asks for high-accuracy fixes about every 10 s, accepting them as often as every 5 s, and
        // replaces any earlier request object.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);

        // The device settings are checked against this request before any updates are asked for.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Settings already satisfy the request, so periodic updates start at once.
                startLocationUpdates();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            // Only a resolvable failure is handled, by showing the system dialog whose answer
            // comes back through onActivityResult with REQUEST_CHECK_SETTINGS. Any other failure
            // leaves location unset.
            if (e instanceof ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult().
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(myACT,
                            REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
            }
        });
    }

    public void pageSetup() {
        // Hides all twelve stamps so that the info load shows only as many as the reply requires.
        // The do-while assumes punchButtons has at least one entry.
        int counter = 0;
        do {
            myACT.findViewById(punchButtons[counter]).setVisibility(View.GONE);
            counter = counter + 1;
        } while (counter < punchButtons.length);
    }

    //pagePunchLoad Start
    ////////////////////////////////////////////////////////////////////////
    public void pagePunchLoad(RRHash<String, String> wourMyItem) {

        // Copies the style fields from the reply map into oRRPunchVars. Each field is taken only
        // when present and non-empty, except bonus points, which are skipped when equal to "0".
        // Colour strings go through hexit before being stored, and loadThisPage later passes them
        // to Color.parseColor.
        HelperStuff helperVar = new HelperStuff();

        if(wourMyItem.get("PPunchiscustom") != null){
            // Only "Y" or "N" are accepted as the custom flag; any other value leaves iscustom as
            // it was.
            if(wourMyItem.get("PPunchiscustom").trim().equals("Y") || wourMyItem.get("PPunchiscustom").trim().equals("N")){
                // For these two merchant ids with design type "S", iscustom is forced to "N"
                // whatever the reply says. The custom drawables and the cached offer image are
                // then never used.
                if((CorpInfo.getInstance().MERCHANT_ID.trim().equals("30027") && Constants.StringConstant.MERCHANT_APPDESIGNTYPE.value().trim().equals("S")) || (CorpInfo.getInstance().MERCHANT_ID.trim().equals("30029") && Constants.StringConstant.MERCHANT_APPDESIGNTYPE.value().trim().equals("S"))){
                    oRRPunchVars.iscustom = "N";
                }
                else{
                    oRRPunchVars.iscustom = wourMyItem.get("PPunchiscustom").trim();
                }
            }
        }

        if(wourMyItem.get("PPunchpunchescalled") != null){
            if(!wourMyItem.get("PPunchpunchescalled").trim().equals("")){
                oRRPunchVars.punches_called = wourMyItem.get("PPunchpunchescalled").trim();
            }
        }
        // A bonus of "0" is ignored, so the previously held bonuspts value stays.
        if(wourMyItem.get("PPunchBonusPts") != null){
            if(!wourMyItem.get("PPunchBonusPts").trim().equals("0")){
                oRRPunchVars.bonuspts = wourMyItem.get("PPunchBonusPts").trim();
            }
        }
        if(wourMyItem.get("PPunchhowitworks") != null){
            if(!wourMyItem.get("PPunchhowitworks").trim().equals("")){
                oRRPunchVars.howitworks = wourMyItem.get("PPunchhowitworks").trim();
            }
        }
        if(wourMyItem.get("PPunchhowitworkscolor") != null){
            if(!wourMyItem.get("PPunchhowitworkscolor").trim().equals("")){
                // A malformed colour stored here surfaces later as an exception from
                // Color.parseColor, which onPostExecute reports as a toast.
                oRRPunchVars.howitworks_color = helperVar.hexit(wourMyItem.get("PPunchhowitworkscolor").trim());
            }
        }
        if(wourMyItem.get("PPunchhowitworksqcolor") != null){
            if(!wourMyItem.get("PPunchhowitworksqcolor").trim().equals("")){
                oRRPunchVars.howitworks_q_color = helperVar.hexit(wourMyItem.get("PPunchhowitworksqcolor").trim());
            }
        }
        if(wourMyItem.get("PPunchbgcolor") != null){
            if(!wourMyItem.get("PPunchbgcolor").trim().equals("")){
                oRRPunchVars.bg_color = helperVar.hexit(wourMyItem.get("PPunchbgcolor").trim());
            }
        }
        if(wourMyItem.get("PPunchoffercolor") != null){
            if(!wourMyItem.get("PPunchoffercolor").trim().equals("")){
                oRRPunchVars.offer_color = helperVar.hexit(wourMyItem.get("PPunchoffercolor").trim());
            }
        }
        if(wourMyItem.get("PPunchofferbgcolor") != null){
            if(!wourMyItem.get("PPunchofferbgcolor").trim().equals("")){
                oRRPunchVars.offer_bg_color = helperVar.hexit(wourMyItem.get("PPunchofferbgcolor").trim());
            }
        }
        // Read in the custom branch of loadThisPage: "Y" uses the punch_bg_c drawable as the
        // background, any other value uses bg_color.
        if(wourMyItem.get("PPunchbgisimage") != null){
            if(!wourMyItem.get("PPunchbgisimage").trim().equals("")){
                oRRPunchVars.bg_isimage = wourMyItem.get("PPunchbgisimage").trim();
            }
        }


        ((TextView)findViewById(R.id.mevisit_howitworks2)).setText(oRRPunchVars.howitworks);

    }
    ////////////////////////////////////////////////////////////////////////
    //pagePunchLoad End


    //OFFER IMAGE REQUIRED METHODS
    private File externalImageFile(String imageName) {
        // Resolves an image name inside the app's external files directory. It returns null when
        // the canonical path does not lie strictly below that directory, or on an IOException. For
        // example, "offer.png" resolves to base/offer.png, while "../offer.png" or an empty name
        // fail the prefix check and give null. When the directory is unavailable, the check runs
        // against the canonical form of the empty path instead.
        File base = getExternalFilesDir(null);
        File file = new File(base, imageName);
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Replaces any existing file with a fresh PNG. The quality argument has no effect for the
     * lossless PNG format. Write failures are only printed, so callers detect them by reading the
     * file back.
     */
    private void saveImageToLocalStore(Bitmap bitmap, String imageName) {
        File file = externalImageFile(imageName);
        if (file == null) return;
        if (file.exists()) file.delete();

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when the name does not resolve, the file is missing, or decoding fails; every
     * caller falls back to the text offers on null.
     */
    private Bitmap loadImageFromLocalStore(String imageName) {
        Bitmap bitmap = null;
        try {
            File imageFile = externalImageFile(imageName);
            if (imageFile != null) {
                bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            }
        } catch (Exception e) {

        }
        return bitmap;
    }

    void deleteExternalStoragePrivateFile(String imageName) {
        // Get path for the file on external storage.  If external
        // storage is not currently mounted this will fail.
        File file = externalImageFile(imageName);
        // A name that does not resolve is silently ignored.
        if (file != null) {
            file.delete();
        }
    }

    boolean hasExternalStoragePrivateFile(String imageName) {
        // Get path for the file on external storage.  If external
        // storage is not currently mounted this will fail.
        File file = externalImageFile(imageName);

        // A name that does not resolve reads as "no cached file", which leads the info load to
        // download the image.
        if (file != null) {
                return file.exists();
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A logged-out member is sent to MHome. CLEAR_TOP drops activities above an existing
        // MHome, and this screen is finished so that Back cannot return to it.
        if(CorpMemberInfo.getInstance().isLoggedIn == false){
            final Intent GMainActivitySel = new Intent(getApplicationContext(), MHome.class);
            // Clear the back stack when packaging the new activity. Go to begginning
            GMainActivitySel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(GMainActivitySel);
            myACT.finish();
        }

        // onPause stopped the updates that a fix of source 3 came from, so they start again.
        if (locSource == 3) {
            startLocationUpdates();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Updates are stopped on every pause, so no fixes arrive while the screen is in the
        // background; onResume restarts them only for source 3.
        stopLocationUpdates();
    }

    //*******************************************************************************
    //GOOGLE PLAY SERVICES & LOC START
    //*******************************************************************************

    /* Creates the fragment for an error dialog; the dialog itself is not shown */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The code is stored under DIALOG_ERROR so that onCreateDialog can read it back after the
        // fragment is created or recreated.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        // Resets the flag once the Play services error dialog closes.
        mResolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Fragments need a public no-argument constructor so that the framework can recreate them;
         * the error code travels in the arguments bundle instead.
         */
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Builds the standard Play services dialog for the stored code; acting on it reports
            // back under REQUEST_RESOLVE_ERROR.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MEvisit)getActivity()).onDialogDismissed();
        }
    }
    //*******************************************************************************
    //GOOGLE PLAY SERVICES & LOC END
    //*******************************************************************************
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits, high nibble first. For example, 0x3F gives
        // v=63, 63>>>4=3 gives '3', and 63&0x0F=15 gives 'F', so the result is "3F". Masking with
        // 0xFF turns a negative byte such as -1 into 255, giving "FF" rather than a sign-extended
        // index.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();



    //////////////////////////////////////////////////////
    //postPunchLoc
    //SUB-ACTIVITY / SUBROUTINE : START
    //////////////////////////////////////////////////////
    private class asyncPunchLoc extends AsyncTask<String, Void, String> {

        /**
         * A non-cancellable spinner shown from onPreExecute until onPostExecute dismisses it.
         */
        ProgressDialog mDialog;
        String mycorpMemAPPMIX = "";
        String mycorpID = "";
        int myiLocType = 0;

        Activity myACT2;

        /**
         * Stores the host activity, member key, merchant id and location type for use across the
         * task's steps.
         */
        public asyncPunchLoc(Activity rACT, String wcorpMemAPPMIX, String wcorpID, int wiLocType){
            myACT2 = rACT;
            mycorpMemAPPMIX = wcorpMemAPPMIX;
            mycorpID = wcorpID;
            myiLocType = wiLocType;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancellable, so the user cannot act on the page while the check-in
            // is posted.
            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            MRRConnection myconnection = new MRRConnection();

            // The coordinates are read on the background thread when the task runs, not when the
            // button was tapped.
            double wlat = mcurrent_lat;
            double wlong = mcurrent_long;

            // Argument order matters: the merchant id goes first here, but the format places the
            // member key in f1 and the merchant id in f2.
            String postMPunch = generateXMLForPOSTMPunch(mycorpID, mycorpMemAPPMIX, String.valueOf(wlat), String.valueOf(wlong));

            String strDownload;
            try {
                strDownload = myconnection.downloadUrl(mUrl3, postMPunch);
            } catch (IOException e) {
                // The failure message replaces the reply and goes through the same parse. Anything
                // thrown while parsing or applying it is caught in onPostExecute and shown as a
                // toast.
                strDownload = "Unable to retrieve web page. URL may be invalid.";
            }

            return strDownload;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The spinner is dismissed before parsing, so that a parse failure does not leave
                // it on screen.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                loadThisPage(result);

            } catch (Exception e) {
                Toast.makeText(myACT2, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Every element child of each POSTMPunchResult goes into one map keyed by tag name; if
         * several result elements exist, later values replace earlier ones under the same key. The
         * iResult code then chooses between a success dialog with a reload and one of several
         * error messages.
         */
        private void loadThisPage(String result){
            String iresultDesc = "";
            int resetLocService = 0;
            int doAlertBox = 0;
            RRHash<String, String> wourMyItem = new RRHash<String, String>();

            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(result); // getting DOM element
            NodeList nl = doc.getElementsByTagName("POSTMPunchResult");
            // looping through all result nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // adding each child node to the hash key => value

                NodeList allNodes = e.getChildNodes();

                for (int j = 0; j < allNodes.getLength(); j++) {

                    // Text and whitespace between the child elements are skipped; each element
                    // child becomes a key.
                    if (allNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element eFinal = (Element) allNodes.item(j);

                    wourMyItem.put(eFinal.getTagName(), parser.getValue(e, eFinal.getTagName()));
                }

            }

            String addlMsg = "";

            // Server text shown on success and on codes 2 and 6; a missing value becomes an empty
            // string.
            if (wourMyItem.get("addlMsg") == null){
                addlMsg = "";
            }
            else {
                addlMsg = wourMyItem.get("addlMsg").trim();
            }
            // Codes map as follows: missing gives a generic retry message; "1" is success; "2" and
            // "6" show the server's addlMsg; "0", "4", "5", "97", "98" and "99" show fixed texts;
            // any other non-empty code shows responseInfo; an empty code shows the generic update
            // message.
            if (wourMyItem.get("iResult") == null) {
                doAlertBox = 1;
                iresultDesc = "Unable to process your request at this time.  Please try again.";
            } else if (wourMyItem.get("iResult").equals("1")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(myACT2);
                builder.setMessage(addlMsg)
                        .setTitle("Success")
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();

                // A successful check-in reloads the stamp data, so the new stamp appears without
                // leaving the screen.
                asyncPunchInfo task = new asyncPunchInfo(myACT2, mycorpMemAPPMIX, mycorpID);
                task.execute();
            } else if (wourMyItem.get("iResult").equals("2") || wourMyItem.get("iResult").equals("6")) {
                iresultDesc = addlMsg;
                doAlertBox = 1;
            } else if (wourMyItem.get("iResult").equals("0")) {
                doAlertBox = 1;
                iresultDesc = "Unable to update your information at this time.  Please try again.";
            } else if (wourMyItem.get("iResult").equals("4")) {
                doAlertBox = 1;
                iresultDesc = "Unable to detect your location within the business.  Please relocate and try again.";
                // Code 4 means the position did not place the member at the business, so a fresh
                // fix is requested after the alert.
                resetLocService = 1;
            } else if (wourMyItem.get("iResult").equals("5")) {
                doAlertBox = 1;
                iresultDesc = "We are unable to complete your request at this time.  Please contact us regarding the status of this program.";

            } else if (wourMyItem.get("iResult").equals("97")) {
                doAlertBox = 1;
                iresultDesc = "We are unable to complete your request at this time.  Please try logging into your loyalty account again.";

            } else if (wourMyItem.get("iResult").equals("98") || wourMyItem.get("iResult").equals("99")) {
                doAlertBox = 1;
                iresultDesc = "We are unable to complete your request at this time.  Please try again later.";

            } else if (!wourMyItem.get("iResult").equals("")) {
                doAlertBox = 1;
                // The server's responseInfo text is shown as is, trimmed, for codes this client
                // does not know.
                iresultDesc = wourMyItem.get("responseInfo").trim();

            } else {
                doAlertBox = 1;
                iresultDesc = "Unable to update your information at this time.  Please try again.";

            }

            if(doAlertBox == 1){
                AlertDialog.Builder builder = new AlertDialog.Builder(myACT2);
                builder.setMessage(iresultDesc)
                        .setTitle("Error")
                        .setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();


                if(resetLocService == 1){
                    // A fix from running updates (source 3) is left alone, because new fixes keep
                    // arriving. Any other source is reset to 0 and a new settings check and update
                    // request start. For example, a source-1 fix at the wrong spot becomes source
                    // 3 once the next update lands.
                    if(locSource != 3){
                        locSource = 0;
                        createLocationListener();
                    }
                }
            }

        }

        /**
         * Fills f1 with the member key, f2 with the merchant id, f3 with the latitude and f4 with
         * the longitude, and leaves f5 empty. CDATA lets characters such as & and < pass without
         * escaping. The coordinates arrive as String.valueOf(double) output, for example
         * "40.7128".
         */
        public String generateXMLForPOSTMPunch(String cID, String cMIX, String lat, String lng)
        {

            String soapRequest = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?> "
                    + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> "
                    + "<soap12:Body> "
                    + "<POSTMPunch   xmlns=\"%s/\"> "
                    + "<f1><![CDATA[%s]]></f1> "
                    + "<f2><![CDATA[%s]]></f2> "
                    + "<f3><![CDATA[%s]]></f3> "
                    + "<f4><![CDATA[%s]]></f4> "
                    + "<f5></f5> "
                    + "</POSTMPunch> "
                    + "</soap12:Body> "
                    + "</soap12:Envelope>", mUrlXML3, cMIX, cID, lat, lng);

            return soapRequest;
        }
    }

    /**
     * Downloads one offer image, caches it under its own name, and shows it in place of the text
     * offers.
     */
    private class DownloadOfferAsyncTaskA extends AsyncTask<String, Void, Bitmap> {
        String imageName = "";

        public DownloadOfferAsyncTaskA(String wimageName) {
            imageName = wimageName;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            // The image URL is the configured prefix followed directly by the cached file name,
            // for example prefix + "summer.png".
            String realImageName = Constants.StringConstant.MERCHANT_URL_IMG3.value() + imageName;

            try {
                // Download Image from URL
                try (InputStream input = new URL(realImageName).openStream()) {
                    // Decode Bitmap
                    bitmap = BitmapFactory.decodeStream(input);
                }
            } catch (IOException e) {
                // Any I/O failure yields null, which onPostExecute treats as "show the text
                // offers".
                bitmap = null;
                Log.e("error", "Downloading Image Failed");
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Without an image, the text offer rows built by the info load stay visible as the
            // fallback.
            if(result == null){
                LinearLayout offerLayout = myACT.findViewById(R.id.mevisit_offerlayout);
                offerLayout.setVisibility(View.VISIBLE);
            }
            else{

                LinearLayout offerLayout = myACT.findViewById(R.id.mevisit_offerlayout);
                offerLayout.setVisibility(View.GONE);

                // The image shown is the one read back from the cache file, so a failed save or
                // decode falls back to the text offers below.
                saveImageToLocalStore(result, imageName);
                Bitmap newBitMap = loadImageFromLocalStore(imageName);

                if(newBitMap != null){
                    ImageView bmImage = myACT.findViewById(R.id.mevisit_offer_image);
                    bmImage.setImageBitmap(newBitMap);
                }
                else{
                    offerLayout.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    //////////////////////////////////////////////////////
    //getPunchInfo
    //////////////////////////////////////////////////////
    private class asyncPunchInfo extends AsyncTask<String, Void, String> {

        /**
         * Same spinner handling as the check-in task.
         */
        ProgressDialog mDialog;
        String mycorpMemAPPMIX = "";
        String mycorpID = "";

        Activity myACT2;

        /**
         * Stores the host activity, member key and merchant id used to build the GETMPunch
         * request.
         */
        public asyncPunchInfo(Activity rACT, String wcorpMemAPPMIX, String wcorpID){
            myACT2 = rACT;
            mycorpMemAPPMIX = wcorpMemAPPMIX;
            mycorpID = wcorpID;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            MRRConnection myconnection = new MRRConnection();

            // The merchant id is passed first, but the format places the member key in f1 and the
            // merchant id in f2.
            String getMPunchi = generateXMLForGETMPunch(mycorpID, mycorpMemAPPMIX);

            String strDownload;
            try {
                strDownload = myconnection.downloadUrl(mUrl3, getMPunchi);
            } catch (IOException e) {
                // The failure text is parsed like a reply; errors raised while applying it end in
                // the toast of onPostExecute.
                strDownload = "Unable to retrieve web page. URL may be invalid.";
            }

            return strDownload;
        }

        @Override
        protected void onPostExecute(String result) {


            try {
                // Dismissed before the reply is applied, so that an exception below does not leave
                // the spinner up.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                loadThisPage(result);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Flattens each GETMPunchResult's element children into one map. On codes 1, 2 and 6 it
         * styles the page, fills the stamps, reads the check-in locations and rebuilds the offers.
         * It always finishes by choosing the visible container.
         */
        private void loadThisPage(String result){
            RRHash<String, String> wourMyItem = new RRHash<String, String>();

            // Reset first, so a failed or empty reply leaves location check-in marked as unused.
            usesPunchLocation = "N";

            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(result); // getting DOM element
            NodeList nl = doc.getElementsByTagName("GETMPunchResult");
            // looping through all result nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // adding each child node to the hash key => value

                NodeList allNodes = e.getChildNodes();

                for (int j = 0; j < allNodes.getLength(); j++) {

                    if (allNodes.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element eFinal = (Element) allNodes.item(j);

                    wourMyItem.put(eFinal.getTagName(), parser.getValue(e, eFinal.getTagName()));
                }

            }

            // Cleared before reading, so each load decides visibility on its own; a reply with no
            // PLoc or POffer shows the alternate layout.
            infoPDownloaded = false;

            // A reply without iResult changes nothing but the final visibility, which then shows
            // the alternate layout.
            if(wourMyItem.get("iResult") == null){
            }
            else{
                if(wourMyItem.get("iResult").equals("1") || wourMyItem.get("iResult").equals("2") || wourMyItem.get("iResult").equals("6")){
                    pagePunchLoad(wourMyItem);
                    // Missing or non-numeric counts throw here; the exception is caught in
                    // onPostExecute, shown as a toast, and leaves the view visibility untouched.
                    int pneeded = Integer.parseInt(wourMyItem.get("PNeeded").trim());
                    int pcurrent = Integer.parseInt(wourMyItem.get("PMemberCount").trim());
                    // Drawables are looked up by name; getIdentifier returns 0 when a name is
                    // absent from the package, which is why each custom lookup below is checked
                    // against 0.
                    int buttonresid = myACT2.getResources().getIdentifier("evisit_stampa", "drawable", myACT2.getPackageName());
                    int buttonresid2 = myACT2.getResources().getIdentifier("evisit_stampb", "drawable", myACT2.getPackageName());

                    // In custom mode, the "_c" variants replace the filled stamp, the empty stamp
                    // and the check-in button image, each only when that drawable exists.
                    if(oRRPunchVars.iscustom.equals("Y")){
                        int buttonresid3 = myACT2.getResources().getIdentifier("evisit_stampa_c", "drawable", myACT2.getPackageName());

                        if(buttonresid3 != 0){
                            buttonresid = buttonresid3;
                        }


                        buttonresid3 = myACT2.getResources().getIdentifier("evisit_stampb_c", "drawable", myACT2.getPackageName());

                        if(buttonresid3 != 0){
                            buttonresid2 = buttonresid3;
                        }

                        buttonresid3 = myACT2.getResources().getIdentifier("punch_checkin_c", "drawable", myACT2.getPackageName());

                        if(buttonresid3 != 0){
                            ImageButton btnO = myACT2.findViewById(R.id.mevisit_checkinstamp);
                            btnO.setImageResource(buttonresid3);
                        }


                        // A background image is used when the flag is "Y" and punch_bg_c exists;
                        // otherwise, when the flag is not "Y", the stored colour is parsed.
                        if(oRRPunchVars.bg_isimage.equals("Y")){
                            buttonresid3 = myACT2.getResources().getIdentifier("punch_bg_c", "drawable", myACT2.getPackageName());

                            if(buttonresid3 != 0){

                                LinearLayout scroll1 = myACT2.findViewById(R.id.mevisit_layout1);
                                scroll1.setBackgroundResource(buttonresid3);

                            }

                        }
                        else{

                            LinearLayout scroll1 = myACT2.findViewById(R.id.mevisit_layout1);
                            scroll1.setBackgroundColor(Color.parseColor(oRRPunchVars.bg_color));

                        }



                        ((TextView)myACT2.findViewById(R.id.mevisit_howitworks2)).setTextColor(Color.parseColor(oRRPunchVars.howitworks_color));
                        ((TextView)myACT2.findViewById(R.id.mevisit_howitworks)).setTextColor(Color.parseColor(oRRPunchVars.howitworks_q_color));



                    }
                    else{
                        ((TextView)myACT2.findViewById(R.id.mevisit_howitworks2)).setTextColor(Color.parseColor(oRRPunchVars.howitworks_color));
                        ((TextView)myACT2.findViewById(R.id.mevisit_howitworks)).setTextColor(Color.parseColor(oRRPunchVars.howitworks_q_color));
                    }


                    // Shows the first pneeded stamps and gives the first pcurrent of them the
                    // filled image. Unfilled ones get the empty-stamp image only in custom mode;
                    // otherwise they keep the layout's own image. For pneeded=8 and pcurrent=3,
                    // stamps 1–3 are filled, 4–8 are shown unfilled, and 9–12 are not touched
                    // here, so they keep the visibility pageSetup gave them.
                    int tempindex = 0;
                    do{
                        if((tempindex + 1) <= pneeded){
                            myACT2.findViewById(punchButtons[tempindex]).setVisibility(View.VISIBLE);
                            if(pcurrent >= (tempindex + 1)){
                                ImageView btnXO2 = myACT2.findViewById(punchButtons[tempindex]);
                                btnXO2.setImageResource(buttonresid);
                            }
                            else if(oRRPunchVars.iscustom.equals("Y")){
                                ImageView btnXO2 = myACT2.findViewById(punchButtons[tempindex]);
                                btnXO2.setImageResource(buttonresid2);
                            }

                        }
                        tempindex = tempindex + 1;
                    }while(tempindex < punchButtons.length);


                    // A missing key throws here, and the toast in onPostExecute reports it.
                    usesPunchLocation = wourMyItem.get("PPunchuseslocationservicescheckin").trim();

                    if(usesPunchLocation.equals("Y")){
                        // Each PLoc adds a location map only when sLat, sLong and sAcc are all
                        // present, but infoPDownloaded becomes true even for an incomplete entry.
                        NodeList nl2 = doc.getElementsByTagName("PLoc");
                        // looping through all item nodes <PLoc>
                        if(nl2.getLength() != 0){
                            for (int i = 0; i < nl2.getLength(); i++) {
                                infoPDownloaded = true;
                                Element e = (Element) nl2.item(i);

                                HashMap<String, String> map = new HashMap<String, String>();


                                // adding each child node to HashMap key => value
                                String sLat = parser.getValue(e, "sLat");
                                String sLong = parser.getValue(e, "sLong");
                                String sAcc = parser.getValue(e, "sAcc");

                                if(sLat != null && sLong != null && sAcc != null){

                                    map.put("sLat", parser.getValue(e, "sLat"));
                                    map.put("sLong", parser.getValue(e, "sLong"));
                                    map.put("sAcc", parser.getValue(e, "sAcc"));

                                    myItems.add(map);

                                }

                            }
                        }
                    }

                    // The rows are cleared first, so a reload after a check-in does not duplicate
                    // the offer rows.
                    LinearLayout scroll1 = myACT2.findViewById(R.id.mevisit_offerlayout);
                    scroll1.removeAllViews();

                    NodeList nl3 = doc.getElementsByTagName("POffer");

                    if(nl3.getLength() != 0){
                        String wpunchcustimage = "";
                        for (int i = 0; i < nl3.getLength(); i++) {
                            infoPDownloaded = true;
                            Element e = (Element) nl3.item(i);

                            HashMap<String, String> map = new HashMap<String, String>();


                            // adding each child node to HashMap key => value
                            String offerNumber = parser.getValue(e, "POfferNumber");
                            String offerDESCS = parser.getValue(e, "POfferDescS");
                            String offerDESCL = parser.getValue(e, "POfferDescL");
                            String offerThreshold = parser.getValue(e, "POfferThreshold");

                            // With a single offer, no dividers are drawn.
                            if(nl3.getLength() == 1){
                                scroll1.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                            }

                            String offerIsImage = parser.getValue(e, "POfferIsImage");
                            String offerImagename = parser.getValue(e, "POfferImagename");
                            String offerImagenamev = parser.getValue(e, "POfferImagenamev");

                            // An offer needs a number and both descriptions to get a row;
                            // otherwise it is skipped entirely.
                            if(offerDESCS != null && offerNumber != null && offerDESCL != null){

                                map.put("offerIsImage", parser.getValue(e, "POfferIsImage"));
                                map.put("offerImagename", parser.getValue(e, "POfferImagename"));
                                map.put("offerImagenameV", parser.getValue(e, "POfferImagenamev"));
                                map.put("offerNumber", parser.getValue(e, "POfferNumber"));
                                map.put("offerDESCS", parser.getValue(e, "POfferDescS"));


                                map.put("offerThreshold", parser.getValue(e, "POfferThreshold"));



                                // Only the first offer can supply the custom image, and only when
                                // the raw reply's custom flag and image flag are both "Y" and the
                                // name is non-empty. The name is lowercased, trimmed and given
                                // ".png", so " Summer " becomes "summer.png".
                                if(i == 0 && wourMyItem.get("PPunchiscustom").equals("Y") && offerIsImage.equals("Y") && !offerImagename.equals("")){
                                    wpunchcustimage = offerImagename.toLowerCase().trim() + ".png";
                                }


                                // TableRow.LayoutParams is a LinearLayout.LayoutParams subclass;
                                // the third argument is the layout weight.
                                LinearLayout.LayoutParams wdivider1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 48);
                                wdivider1.setMargins(5, 0, 5, 1);

                                LinearLayout.LayoutParams wlinelayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 48);
                                wlinelayout.setMargins(0, 0, 0, 1);

                                LinearLayout.LayoutParams wdivider2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 80);
                                wdivider2.setMargins(5, 1, 5, 0);

                                LinearLayout LevLayout = new LinearLayout(myACT2);
                                LevLayout.setOrientation(LinearLayout.VERTICAL);
                                LevLayout.setBackgroundColor(Color.TRANSPARENT);
                                LevLayout.setLayoutParams(wlinelayout);


                                TextView wPoffer1 = new TextView(myACT2);
                                String wtext1 = "Check in " + offerThreshold + " times and receive:";
                                wPoffer1.setText(wtext1);
                                wPoffer1.setLayoutParams(wdivider2);// set cell width
                                wPoffer1.setGravity(Gravity.CENTER_HORIZONTAL);
                                wPoffer1.setTextSize(12);
                                wPoffer1.setTextColor(Color.BLACK);


                                TextView wPoffer2 = new TextView(myACT2);
                                wPoffer2.setText(offerDESCS);
                                wPoffer2.setTextSize(28);
                                wPoffer2.setTypeface(Typeface.DEFAULT_BOLD);
                                wPoffer2.setTextColor(Color.BLACK);

                                // These margins replace the ones set on wdivider1 above, before it
                                // is applied to the description view.
                                wdivider1.setMargins(10, 0, 10, 15);
                                wPoffer2.setLayoutParams(wdivider1);// set cell width
                                wPoffer2.setGravity(Gravity.CENTER_HORIZONTAL);

                                LevLayout.addView(wPoffer1);
                                LevLayout.addView(wPoffer2);
                                scroll1.addView(LevLayout);

                                myPunchOffers.add(map);
                            }

                        }

                        // Requires both the raw reply's flag (through a non-empty image name) and
                        // oRRPunchVars.iscustom, which may have been forced to "N". The text rows
                        // are hidden while the image is used.
                        if(!wpunchcustimage.equals("") && oRRPunchVars.iscustom.equals("Y")){
                            scroll1.setVisibility(View.GONE);
                            // A cached file is reused as is and is never downloaded again while it
                            // exists under the same name.
                            if(hasExternalStoragePrivateFile(wpunchcustimage)){

                                Bitmap newBitMap = loadImageFromLocalStore(wpunchcustimage);

                                if(newBitMap != null){
                                    ImageView bmImage = myACT2.findViewById(R.id.mevisit_offer_image);
                                    bmImage.setImageBitmap(newBitMap);
                                }
                                else{
                                    scroll1.setVisibility(View.VISIBLE);
                                }
                            }
                            else{


                                // Without a cached file, the image is downloaded; that task shows
                                // the text rows again if the download or the cache reload fails.
                                new DownloadOfferAsyncTaskA(wpunchcustimage).execute();
                            }

                        }
                        else{

                            scroll1.setVisibility(View.VISIBLE);

                        }

                    }

                }

            }

            // Exactly one of the two containers is left visible after every load, including failed
            // ones.
            if(infoPDownloaded){

                myACT2.findViewById(R.id.mevisit_scrollview1).setVisibility(View.VISIBLE);
                myACT2.findViewById(R.id.mevisit_layoutA2).setVisibility(View.GONE);

            }
            else{

                myACT2.findViewById(R.id.mevisit_scrollview1).setVisibility(View.GONE);
                myACT2.findViewById(R.id.mevisit_layoutA2).setVisibility(View.VISIBLE);

            }

        }

        /**
         * Fills f1 with the member key and f2 with the merchant id, and leaves f3 empty.
         */
        public String generateXMLForGETMPunch(String cID, String cMIX)
        {

            String soapRequest = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?> "
                    + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> "
                    + "<soap12:Body> "
                    + "<GETMPunch   xmlns=\"%s/\"> "
                    + "<f1><![CDATA[%s]]></f1> "
                    + "<f2><![CDATA[%s]]></f2> "
                    + "<f3></f3> "
                    + "</GETMPunch> "
                    + "</soap12:Body> "
                    + "</soap12:Envelope>", mUrlXML3,cMIX, cID);

            return soapRequest;
        }
    }

        //////////////////////////////////////////////////////
        //getPunchInfo
        //SUB-ACTIVITY / SUBROUTINE : END
        //////////////////////////////////////////////////////

        //MENU BAR LIKE NATIVE FUNCTION STUFF
        ////////////////////////
        private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
                = new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Home marks this screen's item and starts nothing. The other two items each start
                // their screen with CLEAR_TOP and NEW_TASK; any other item returns false and is
                // not shown as selected.
                if (item.getItemId() == R.id.navigation_home) {
                    return true;
                }
                else if (item.getItemId() == R.id.navigation_notifications) {
                    // Launch the desired Activity
                    final Intent GMainActivitySel = new Intent(MEvisit.this.myACT, HomerSettings.class);
                    // Clear the back stack when packaging the new activity. Go to begginning
                    GMainActivitySel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    GMainActivitySel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MEvisit.this.startActivity(GMainActivitySel);
                    return true;
                }
                else if (item.getItemId() == R.id.navigation_myinfo) {
                    // Launch the desired Activity
                    final Intent GMainActivitySel = new Intent(MEvisit.this.myACT, HomerMyInfo.class);
                    // Clear the back stack when packaging the new activity. Go to begginning
                    GMainActivitySel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    GMainActivitySel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MEvisit.this.startActivity(GMainActivitySel);
                    return true;
                }
                return false;
            }

        };

        /**
         * The toolbar must be installed with setSupportActionBar before getSupportActionBar can
         * return it for the Up button.
         */
        private void DoMenuBar() {
            //find the toolbar view inside the activity layout
            Toolbar toolbar = myACT.findViewById(R.id.my_toolbar);

            //Sets the Toolbar to act as the ActionBar for this Activity window.
            //Make sure the toolbar exists in the activity and is not null
            toolbar.setTitle(CorpInfo.getInstance().MERCHANT_NAME.trim());
            // The title is set before the toolbar is installed as the action bar, with the
            // merchant name trimmed.
            setSupportActionBar(toolbar);

            // Set the back button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // enable the back button


        }

        /**
         * Every action bar item, including Up, closes this screen instead of navigating to a
         * parent.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Any action bar item closes this screen.
            myACT.finish();

            return true;
        }

        @Override
        public void onBackPressed() {

            // Finishes the activity directly instead of calling the default back handling.
            myACT.finish();

        }
        ////////////////////////
    }
