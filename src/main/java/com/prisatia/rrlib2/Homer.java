/*
 * Decides at start-up between a remembered session and the sign-in form. onCreate reads the
 * Loggedin, MIXAPP and MIXWEB keys of the MYINFORMATION preferences; with "Y" it fills
 * CorpMemberInfo and jumps to MHome, otherwise it builds the form. A sign-in click runs
 * async_memlogin, which posts the envelope from generateXMLForMemLogin through MRRConnection and
 * flattens the MemLoginResult reply. On iResult "1" it writes the member's values to
 * CorpMemberInfo and to the same keys onCreate reads, then opens MHome.
 */
package com.prisatia.rrlib2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.RRHash;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The start: restores a saved session and opens MHome, or shows the sign-in form.
 */
public class Homer extends AppCompatActivity {

    /**
     * Read once when the class loads, so a system property changed later does not move these
     * addresses.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();

    /**
     * The activity itself, kept for the listener and the AsyncTask, where this would name the
     * inner object.
     */
    private Activity myACT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myACT = this;

        SharedPreferences sharedPreferences = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
        if (sharedPreferences.getString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "N").equals("Y")) {
            CorpMemberInfo member = CorpMemberInfo.getInstance();
            member.isLoggedIn = true;
            member.corpMemAPPMIX = sharedPreferences.getString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "");
            member.corpMemWEBMIX = sharedPreferences.getString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), "");
            // Returning skips setContentView, so the form is never built, and openHome has already
            // finished this activity.
            openHome();
            return;
        }

        setContentView(R.layout.activity_homer);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(CorpInfo.getInstance().MERCHANT_NAME.trim());
        setSupportActionBar(myToolbar);

        findViewById(R.id.homer_signin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String email = ((EditText) findViewById(R.id.homer_email)).getText().toString().trim();
                // Only the email is trimmed; spaces in the password are sent as typed, and a
                // password of only spaces passes the empty check.
                String password = ((EditText) findViewById(R.id.homer_password)).getText().toString();

                // Nothing is sent until both fields are filled in.
                if (email.equals("") || password.equals("")) {
                    Toast.makeText(myACT, "Please enter your email and password", Toast.LENGTH_LONG).show();
                    return;
                }
                new async_memlogin(email, password).execute();
            }
        });
    }

    private void openHome() {
        startActivity(new Intent(myACT, MHome.class));
        finish();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which makes the
     * network call; params is unused, since the values come through the constructor.
     */
    private class async_memlogin extends AsyncTask<String, Void, String> {

        ProgressDialog mDialog;
        String myEmail;
        String myPassword;

        public async_memlogin(String email, String password) {
            myEmail = email;
            myPassword = password;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(myACT);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String xmlReq = generateXMLForMemLogin(myEmail, CorpInfo.getInstance().MERCHANT_ID, myPassword);
            try {
                return new MRRConnection().downloadUrl(mUrl3, xmlReq);
            } catch (IOException e) {
                // The fallback text is not XML, so XMLParser gives an empty document, doResult
                // finds no iResult, and the else branch ends in the generic toast.
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is dismissed before parsing, so it closes even when doResult throws.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                doResult(result);
            } catch (Exception e) {
                Toast.makeText(myACT, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();
            }
        }

        private void doResult(String xmlString) {
            RRHash<String, String> info = new RRHash<String, String>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlString);

            // Each element child of MemLoginResult goes into info under its tag name; a reply
            // holding iResult and the two mix values gives three entries. A repeated tag, or a
            // second MemLoginResult, overwrites the earlier value.
            NodeList nl = doc.getElementsByTagName("MemLoginResult");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                NodeList children = e.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    // Skips the whitespace text nodes between the child elements.
                    if (children.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element child = (Element) children.item(j);
                    // getValue searches all of e, so the text is that of the first element of this
                    // name anywhere below it.
                    info.put(child.getTagName(), parser.getValue(e, child.getTagName()));
                }
            }

            // Comparing from the literal keeps a missing iResult from throwing; any value other
            // than "1" is treated as a refusal.
            if ("1".equals(info.get("iResult"))) {
                CorpMemberInfo member = CorpMemberInfo.getInstance();
                member.isLoggedIn = true;
                member.corpMemAPPMIX = info.get("corpMemAPPMIX").trim();
                member.corpMemWEBMIX = info.get("corpMemWEBMIX").trim();

                // commit writes synchronously, so the keys are stored before openHome; Homer's
                // next onCreate restores the session from them.
                SharedPreferences.Editor editor = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE).edit();
                editor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "Y");
                editor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), member.corpMemAPPMIX);
                editor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), member.corpMemWEBMIX);
                editor.commit();

                openHome();
            } else {
                // A reply without responseInfo throws into the toast of onPostExecute.
                Toast.makeText(myACT, info.get("responseInfo").trim(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The values sit in CDATA sections, so characters such as < and & in an email or password need
     * no escaping; the namespace setting gets a trailing slash.
     */
    public static String generateXMLForMemLogin(String email, String corpID, String password) {
        // f1 the email, f2 the merchant ID, f3 the password
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?> "
                + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> "
                + "<soap12:Body> "
                + "<MemLogin   xmlns=\"%s/\"> "
                + "<f1><![CDATA[%s]]></f1> "
                + "<f2><![CDATA[%s]]></f2> "
                + "<f3><![CDATA[%s]]></f3> "
                + "</MemLogin> "
                + "</soap12:Body> "
                + "</soap12:Envelope>", mUrlXML3, email, corpID, password);
    }
}
