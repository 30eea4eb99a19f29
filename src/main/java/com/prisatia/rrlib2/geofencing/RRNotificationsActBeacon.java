/*
 * Fetches the message for a beacon or geofence region from a SOAP web service and shows it as a
 * local notification. doACTBEACONNotification saves the context and starts an AsyncTask. Its
 * background step builds the request with generateXMLForGETActBcnMessage and downloads the reply.
 * On the main thread, onPostExecute parses the reply into a tag-to-value map and, only when
 * iResult is "1", passes the message and an optional image name to RRNotifications. The
 * myAppContext field is the one piece of state shared between the start call and the later
 * callback.
 */
package com.prisatia.rrlib2.geofencing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prisatia.rrlib2.Constants;
import com.prisatia.rrlib2.CorpInfo;
import com.prisatia.rrlib2.RRNotifications;
import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.RRHash;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RRNotificationsActBeacon
{
    // application context
    private Context myAppContext;

    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    private static final String TAG = "APRA";

    /**
     * The corp ID that is sent comes from the CorpInfo singleton, not from the sCORP_ID argument.
     */
    public void doACTBEACONNotification(String regionID, Context appContext, String sCORP_MEMBER_APPMIX, String sCORP_ID, String sMsgDate)
    {
        // This must be set before execute(), because onPostExecute reads it later for both the
        // error toast and the notification.
        myAppContext =appContext;

        new InfoDownLoadTask_GEOBEACON(sCORP_MEMBER_APPMIX, CorpInfo.getInstance().MERCHANT_ID, regionID, sMsgDate).execute();

    }

    /**
     Get the beacon message for a region,
     **/


    private class InfoDownLoadTask_GEOBEACON extends AsyncTask<String, Void, String>
    {
        /**
         * These start empty and are replaced by the constructor; they fill f1 to f4 of the request
         * in this order.
         */
        String mycorpMemberAPPMIX="";
        String mycorpID="";
        String mylocationID="";
        String mymsgYYYYMMDD="";


        public InfoDownLoadTask_GEOBEACON(String sCORP_MEMBER_APPMIX, String CORP_ID, String regionID, String sMsgDate)
        {

            mycorpMemberAPPMIX=sCORP_MEMBER_APPMIX;
            mycorpID=CORP_ID;
            mylocationID=regionID;
            mymsgYYYYMMDD=sMsgDate;


        }


        @Override
        protected String doInBackground(String... params)
        {
            MRRConnection i_conn = new MRRConnection();

            // Built on the worker thread because it only formats strings and needs no UI access.
            String tempxml =  RRNotificationsActBeacon.generateXMLForGETActBcnMessage(mycorpMemberAPPMIX,mycorpID,mylocationID,mymsgYYYYMMDD);


            String iReturn = "";
            try
            {
                Log.d(TAG, "RR - Got a didEnterRegion call - 27");
                iReturn = i_conn.downloadUrl(mUrl3, tempxml);
            }
            catch (IOException e)
            {
                // The fixed message is returned in place of XML, so onPostExecute still hands it
                // to doWebResult as if it were a reply.
                return "Unable to retrieve web page. URL may be invalid.";
            }

            return iReturn;

        }



        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                 doWebResult(result);
            }
            catch (Exception e)
            {
                // The application context is used so the toast does not rely on any activity.
                Toast toast = Toast.makeText(myAppContext.getApplicationContext(), "Unable to retrieve information at this time (e.102)", Toast.LENGTH_LONG);
                toast.show();
            }

        }

        private void doWebResult(String xmlString)
        {
            RRHash<String, String> RRPutHash = new RRHash<String, String>();

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlString); // getting DOM element
            Element e;

            // Each direct element child of every result node becomes a key, and its text is looked
            // up by tag name inside that result element.
            NodeList nl = doc.getElementsByTagName("GETActBcnMessageResult");
            // looping through all result nodes
            for (int i = 0; i < nl.getLength(); i++)
            {
                e = (Element) nl.item(i);

                //now find all the child nodes
                NodeList ke = e.getChildNodes();

                for (int x2 = 0; x2 < ke.getLength(); x2++)
                {
                    // Whitespace and other non-element nodes between tags are skipped, because
                    // they cannot be cast to Element.
                    if (ke.item(x2).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element ele = (Element) ke.item(x2);
                    RRPutHash.put(ele.getTagName(), parser.getValue(e, ele.getTagName()));
                }
            }

            // If iResult is missing, this is null and the null check below skips the notification.
            String sSuccess = RRPutHash.get("iResult");


            //IF IRESULTS EQUALS ONE THEN PROCEED
            if (sSuccess != null && sSuccess.equals("1"))
            {

                String bcnMessage = RRPutHash.get("bcnMessage");

                String bcnImageUse = RRPutHash.get("bcnImageUse");
                String bcnImageName = RRPutHash.get("bcmImageNam");

                // Example: a bcnImageUse of "1" keeps the image name, while "0" gives "". If
                // bcnImageUse is absent, equals throws a NullPointerException, which onPostExecute
                // catches and reports with the e.102 toast.
                String imageName =(!bcnImageUse.equals("1")?"": bcnImageName);

                RRNotifications mainNotify = new RRNotifications();
                mainNotify.doNotification(bcnMessage,imageName,false,myAppContext,"BEACON");

            }
        }
    }

    //build the xml for the GETActBcnMessage call
    public static String generateXMLForGETActBcnMessage(String corpMemberAppMix, String corpID, String regionID, String msgDate)
   {

        String xmlRequest =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                        "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                        "<soap12:Body> " +
                        "<GETActBcnMessage   xmlns=\"%s/\"> " +
                        "<f1><![CDATA[%s]]></f1> " +
                        "<f2><![CDATA[%s]]></f2> " +
                        "<f3><![CDATA[%s]]></f3> " +
                        "<f4><![CDATA[%s]]></f4> " +
                        "<f5></f5> " +
                        "<f6></f6> " +
                        "<f7></f7> " +
                        "<f8></f8> " +
                        "<f9></f9> " +
                        "<f10></f10> " +
                        "</GETActBcnMessage> " +
                        "</soap12:Body> " +
                        "</soap12:Envelope>";

        // Placeholders fill in order: the namespace, then f1 to f4. The values sit inside CDATA
        // sections, so characters such as < and & need no escaping.
        return String.format(xmlRequest, mUrlXML3, corpMemberAppMix, corpID, regionID, msgDate);

    }
}
