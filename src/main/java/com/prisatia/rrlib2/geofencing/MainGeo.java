package com.prisatia.rrlib2.geofencing;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prisatia.rrlib2.Constants;
import com.prisatia.rrlib2.CorpInfo;
import com.prisatia.rrlib2.R;
import com.prisatia.rrlib2.rrhelper.RRHash;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
* all the pieces to call GEO location
* */

public class MainGeo
{
    /**
     * Tag for the log lines written by this class.
     */
    private static final String TAG = MainGeo.class.getSimpleName();

    /**
     * One shared instance: each call to runRRGeo1 or stopRRGeo1 replaces the stored context and
     * activity, so later callbacks and snackbars use whatever the latest caller passed.
     */
    private static final MainGeo ourInstance = new MainGeo();

    public static MainGeo getInstance()
    {
        return ourInstance;
    }

    /**
     * Filled by doWebResult with the downloaded locations. doGEOF replaces it with a new list
     * before each download.
     */
    List<RRGeoLoc> mRRGeoLoc;

    private static final String mUrl = Constants.StringConstant.MERCHANT_URL3.value();
    private static final String mUrlXML   = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    private static final String mCorpAccess   = CorpInfo.getInstance().MERCHANT_ACCESSCODE;

    // Provides access to the Geofencing API.
    private GeofencingClient mGeofencingClient;
    // The list of geofences to monitor.
    private ArrayList<Geofence> mGeofenceList;
    // Used when requesting to add or remove geofences.
    private PendingIntent mGeofencePendingIntent;
    // Persistent storage for geofences.
    private SimpleGeofenceStore mGeofenceStorage;
    // Activity code (used locally)
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * These are set on every public entry call. The private methods assume they are non-null, so
     * none of them may run before runRRGeo1 or stopRRGeo1.
     */
    private Activity useThisActivity;
    private Context useThisContext;


    /**
     * Does nothing when Play Services is not fully available. When fine location is not granted,
     * it only asks for it and registers nothing, so geofences start only on a call made after the
     * grant.
     */
    public void runRRGeo1(Context rContext, Activity rActivity)
    {
        //call me to run the GEO LOCATION
        useThisContext = rContext;
        useThisActivity = rActivity;
        if (isGooglePlayServicesAvailable()) {
            if (!checkPermissions())
            {
                requestPermissions();
            }
            else
                {
                    doGEOF();
                }
        }
        return;
    }

    /**
     * Resets the geofence list and the cached PendingIntent so each run builds a fresh request.
     * Registration happens later, on the main thread, when the download finishes.
     */
    private void doGEOF()
    {
        //initialize GooglePlay locations to run in the background
        useThisContext.getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), Context.MODE_PRIVATE);

            // Empty list for storing geofences.
            mGeofenceList = new ArrayList<>();

            // Reset the PendingIntent used for geofence transitions
            mGeofencePendingIntent = null;

            // Download the list of locations; the geofences are registered once it arrives
            mRRGeoLoc= new ArrayList<>();

            // AsyncTask.execute must be called from the main thread, so runRRGeo1 must be called
            // there too.
            new InfoDownLoadTask_GEOLOCS(useThisActivity).execute();
   }


    /**
     Get info for GEO locations,
     **/


        private class InfoDownLoadTask_GEOLOCS extends AsyncTask<String, Void, String>
        {
            /**
             * Used for the error toast and to obtain the geofencing client once the result
             * arrives.
             */
            Activity myACT2;
            public InfoDownLoadTask_GEOLOCS(Activity rACTIVITY)
            {
               myACT2=rACTIVITY;
            }

            /**
             * Runs off the main thread. On IOException it returns a plain message instead of XML,
             * so that run registers no geofences.
             */
            @Override
            protected String doInBackground(String... params)
            {
                MRRConnection connection = new MRRConnection();
                String corpID = CorpInfo.getInstance().MERCHANT_ID;
                // The merchant ID becomes the f2 field of the request.
                String tempxml =  generateXMLForGETActBcnLOC(corpID);

                String iReturn = "";
                try
                {
                    iReturn = connection.downloadUrl(mUrl, tempxml);
                }
                catch (IOException e)
                {
                    return "Unable to retrieve web page. URL may be invalid.";
                }
                return iReturn;
            }
            @Override
            protected void onPostExecute(String result)
            {
                // Any exception from parsing, number conversion or registration ends up here and
                // shows the single e.101 toast.
                try
                {
                    doWebResult(result);
                }
                catch (Exception e)
                {
                    Toast toast = Toast.makeText(myACT2, "Unable to retrieve information at this time (e.101)", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            /**
             * The first loop flattens the children of GETActBcnLOCResult into RRPutHash by tag
             * name. If a tag repeats, the later value replaces the earlier one.
             */
            private void doWebResult(String xmlString)
            {
                Element e;

                RRHash<String, String> RRPutHash = new RRHash<String, String>();
                XMLParser parser = new XMLParser();
               Document doc = parser.getDomElement(xmlString); // getting DOM element
                // The response holds a GETActBcnLOCResult element (iResult, sReturn, geoRange)
                // followed by geoloc elements (geoLat, geoLong, geoLocationid)
                NodeList MR = doc.getElementsByTagName("GETActBcnLOCResult");
                // looping through all result tags
                for (int i = 0; i < MR.getLength(); i++)
                {
                    e = (Element) MR.item(i);
                    NodeList ke = e.getChildNodes();

                    for (int xr = 0; xr < ke.getLength(); xr++)
                    {
                        String sAttr;
                        if (ke.item(xr).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element oo = (Element) ke.item(xr);
                        sAttr = oo.getTagName();
                        RRPutHash.put(sAttr, parser.getValue(e, oo.getTagName()));
                    }
                }
                // Only an iResult of exactly "1" continues. A missing iResult leaves nothing
                // registered and shows no message.
                String sSuccess = RRPutHash.get("iResult");
                //IF IRESULTS EQUALS ONE THEN PROCEED
                if (sSuccess != null && sSuccess.equals("1"))
                {

                    // One radius applies to every location. A missing or non-numeric geoRange
                    // throws here and goes to the toast path.
                    float geoRange = Float.valueOf(RRPutHash.get("geoRange"));

                    NodeList rr = doc.getElementsByTagName("geoloc");

                    // looping through all geoloc tags
                    for (int i = 0; i < rr.getLength(); i++)
                    {
                        e = (Element) rr.item(i);
                        String tlats = parser.getValue(e, "geoLat");
                        String tlong = parser.getValue(e, "geoLong");
                        String tloc = parser.getValue(e, "geoLocationid");

                        RRGeoLoc geoLoc = new RRGeoLoc();
                        // These conversions sit outside the inner try. One non-numeric coordinate
                        // aborts the whole list and shows the toast instead of skipping that
                        // entry.
                        geoLoc.geoLat = Double.valueOf(tlats);
                        geoLoc.geoLong = Double.valueOf(tlong);
                        geoLoc.geoLocID = tloc;
                        geoLoc.geoRange=geoRange;

                        try
                        {
                            // Only a location at exactly 0,0 is dropped. A location with just one
                            // zero coordinate is kept.
                            if (!(geoLoc.geoLat == 0 && geoLoc.geoLong==0 ))
                            {
                                mRRGeoLoc.add(geoLoc);
                            }

                        }
                        catch (Exception e1)
                        {
                            e1.toString().trim();

                        }
                    }

                    //call the geofences functions
                    if (mRRGeoLoc.size() >0)
                    {
                        // Instantiate a Geofence client
                        mGeofencingClient = LocationServices.getGeofencingClient(myACT2);

                        // create a series of Geofences from the list of locations
                        createGeofencesRR(mRRGeoLoc);

                        // register the geofences with the geofencing service
                        addGeofences();

                    }


                }
                return;
            }
    }


    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest()
    {
        // Reads mGeofenceList as createGeofencesRR left it. The size check in doWebResult means
        // this runs only with at least one geofence.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }


    /**
     * Adds geofences, which sets alerts to be notified when the device enters or exits one of the
     * specified geofences.
     */
    private void addGeofences()
    {
        // Permission is checked again because it can be revoked while the download is running.
        if (!checkPermissions())
        {
            showSnackbar(useThisActivity.getString(R.string.insufficient_permissions));
            return;
        }

        try
        {
            // Listeners bound to the activity are detached when that activity stops. Success and
            // failure are not acted on, and the stored "added" flag is not updated.
            mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent()).addOnSuccessListener(useThisActivity, new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                }
            }).addOnFailureListener(useThisActivity, new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                }
            });

        }
        catch (Exception e)
        {
            e.toString().trim();

        }
    }


    /**
     * Removes geofences, which stops further notifications when the device enters or exits
     * previously registered geofences.
     */
    public void stopRRGeo1(Context rContext, Activity rActivity)
    {
        // A fresh process has no client, so one is created here. Removal still works because
        // getGeofencePendingIntent rebuilds an equal PendingIntent.
        useThisContext = rContext;
        useThisActivity = rActivity;
        if (isGooglePlayServicesAvailable())
        {
            if (checkPermissions())
            {
                if (null == mGeofencingClient)
                {
                    mGeofencingClient = LocationServices.getGeofencingClient(useThisActivity);
                }

                removeGeofences();
            }
        }

        return;

    }


    /**
     * Removes every geofence registered with this PendingIntent, not a chosen subset.
     */
    private void removeGeofences()
    {
        if (!checkPermissions())
        {
            return;
        }

        if (mGeofencingClient != null)
        {
            mGeofencingClient.removeGeofences(getGeofencePendingIntent()).addOnSuccessListener(useThisActivity, new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                }
            }).addOnFailureListener(useThisActivity, new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    e.toString();
                }
            });
        }
    }


    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent()
    {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null)
        {
            return mGeofencePendingIntent;
        }
        // Same explicit service and request code 0 on every call. Two PendingIntents built this
        // way are equal, so one rebuilt after a restart still matches the registrations made by
        // addGeofences.
        Intent intent = new Intent(useThisContext, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences(), and FLAG_MUTABLE, which Android 12+ requires, so
        // that location services can fill in the transition.
        return mGeofencePendingIntent = PendingIntent.getService(useThisContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }


    /**
     * Shows a {@link Snackbar} using {@code text}.
     *
     * @param text The Snackbar text.
     */
    private void showSnackbar(final String text)
    {
        // Skips the snackbar when the activity has no content view yet.
        View container = useThisActivity.findViewById(android.R.id.content);
        if (container != null)
        {
            Snackbar.make(container, text, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener)
    {
        // Indefinite length: the snackbar stays until the user presses the action, which is what
        // triggers the permission request.
        Snackbar.make(useThisActivity.findViewById(android.R.id.content), useThisActivity.getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE).setAction(useThisActivity.getString(actionStringId), listener).show();
    }

    /**
     * Returns true if geofences were added, otherwise false.
     */
    private boolean getGeofencesAdded()
    {
        // Shares its key with updateGeofencesAdded and reads false when nothing was stored.
        return PreferenceManager.getDefaultSharedPreferences(useThisContext).getBoolean("GEOFENCES_ADDED_KEY", false);
    }

    /**
     * Stores whether geofences were added or removed in the default shared preferences.
     *
     * @param added Whether geofences were added or removed.
     */
    private void updateGeofencesAdded(boolean added)
    {
        PreferenceManager.getDefaultSharedPreferences(useThisContext).edit().putBoolean("GEOFENCES_ADDED_KEY", added).apply();
    }


    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions()
    {
        // Only fine location is checked. The geofencing calls in this class depend on this one
        // permission.
        int permissionState = ActivityCompat.checkSelfPermission(useThisContext, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result is delivered to the activity's onRequestPermissionsResult with
     * REQUEST_PERMISSIONS_REQUEST_CODE. This class does not resume registration afterwards.
     */
    private void requestPermissions()
    {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(useThisActivity, Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale)
        {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");

            showSnackbar(R.string.permission_rationale, android.R.string.ok, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Request permission
                    ActivityCompat.requestPermissions(useThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            });
        }
        else
        {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(useThisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    //build the xml for the GETActBcnLOC call
    public String generateXMLForGETActBcnLOC(String corpID)
    {
        // f1 and f2 are wrapped in CDATA, so their values must not contain "]]>", which would
        // close the section early. f3 is fixed and f4 to f10 are sent empty.
        String xmlRequest =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                        "<soap12:Body> " +
                        "<GETActBcnLOC   xmlns=\"%s/\"> " +
                        "<f1><![CDATA[%s]]></f1> " +
                        "<f2><![CDATA[%s]]></f2> " +
                        "<f3>2</f3> " +
                        "<f4></f4> " +
                        "<f5></f5> " +
                        "<f6></f6> " +
                        "<f7></f7> " +
                        "<f8></f8> " +
                        "<f9></f9> " +
                        "<f10></f10> " +
                        "</GETActBcnLOC > " +
                        "</soap12:Body> " +
                        "</soap12:Envelope>";

        // Placeholders fill in order: namespace, access code, then the merchant ID.
        return String.format(xmlRequest, mUrlXML, mCorpAccess,corpID);
    }


    //build dynamic list of geofence items
    public void createGeofencesRR(List<RRGeoLoc> rRGeoLoc)
    {

        // Appends to mGeofenceList without clearing it. doGEOF must have created the list first,
        // or this throws.
        for(RRGeoLoc rrgl : rRGeoLoc)
        {
            // Location IDs become geofence request IDs. Two locations with the same ID register
            // under one ID, and the later one replaces the earlier.
            SimpleGeofence rGeofencePass=new SimpleGeofence(
                    rrgl.geoLocID,                       // The registration ID is the location ID
                    rrgl.geoLat,
                    rrgl.geoLong,
                    rrgl.geoRange,
                    Geofence.NEVER_EXPIRE,
                    // This geofence records only Enter events.
                    Geofence.GEOFENCE_TRANSITION_ENTER
            );

            mGeofenceList.add(rGeofencePass.toGeofence());
        }
    }

    /**
     * Returns true if Google Play Services is available on the device.
     */
    private boolean isGooglePlayServicesAvailable()
    {
        // Any result other than SUCCESS, including one that needs a Play Services update, returns
        // false. Callers then stop without telling the user.
        Log.d(TAG, "RR - Got a GEO call - 2");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(useThisContext);
        if (result == ConnectionResult.SUCCESS)
        {
            return true;
        }
        else
            {
            return false;
            }
    }

}
