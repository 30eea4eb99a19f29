/*
 * Lets a logged-in member photograph a receipt, enter its total when the server asks for one, and
 * submit both for verification as SOAP 1.2 requests. On creation a background task fetches
 * settings that decide whether the amount field and the top text or image are shown, or whether
 * the screen closes. The capture button checks the amount and the camera permission, then starts
 * the camera writing to a file whose path is kept in mCurrentPhotoPath. The result handler
 * compresses that file, Base64-encodes it and posts it with the amount. The result dialog can then
 * offer a manual review request that sends back the receipt key the server returned.
 */
package com.prisatia.rrlib2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisatia.rrlib2.rrhelper.MRRConnection;
import com.prisatia.rrlib2.rrhelper.RRHash;
import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Screen state is driven by three AsyncTasks: one loads settings, one submits the photo and one
 * asks for manual review. Each posts a SOAP envelope to mUrl3 and reads the element children of
 * the matching Result element into an RRHash keyed by tag name.
 */
public class ReceiptCapture extends AppCompatActivity {


    /**
     * Preview of the captured photo; filled in onActivityResult and cleared by a successful review
     * request.
     */
    ImageView mImageView;
    /**
     * Set to this in onCreate; listeners and tasks use it to find views and to finish the screen.
     */
    Activity myACT;
    /**
     * Absolute path of the file the camera writes to. Set by createImageFile before the camera
     * starts, read back in onActivityResult, and kept across recreation through the saved instance
     * state.
     */
    String mCurrentPhotoPath = "";
    /**
     * Amount the member types; the text watcher set up in onCreate keeps it in the form 0.00.
     */
    EditText myedit_amount;

    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Request code given to startActivityForResult and matched in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 22;

    /**
     * Endpoint that every request in this class is posted to.
     */
    private static final String mUrl3 = Constants.StringConstant.MERCHANT_URL3.value();
    /**
     * Namespace written, with a trailing slash, on the body element of each SOAP request.
     */
    private static final String mUrlXML3 = Constants.StringConstant.MERCHANT_URL_INXML3.value();


    /**
     * Bottom bar handler: home closes this screen, and the other two handled items open their
     * screens with CLEAR_TOP and NEW_TASK. Returning false for any other item leaves it
     * unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.navigation_home){
                myACT.finish();
                return true;
            }

            if (item.getItemId() == R.id.navigation_notifications) {
                Intent intent = new Intent(myACT, HomerSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                return true;

            }

            if (item.getItemId() == R.id.navigation_myinfo) {
                Intent intent = new Intent(myACT, HomerMyInfo.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                return true;

            }


            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this screen; the photo's path is kept for its result.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath", "");
        }

        setContentView(R.layout.activity_receipt_capture);

        this.myACT = this;

        DoMenuBar();

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);


        // The settings result is applied on the UI thread after onCreate returns, so the views
        // looked up below are in place by then.
        async_getpageinfo task = new async_getpageinfo(this.myACT);
        task.execute();


        mImageView = findViewById(R.id.imageView1);

        this.myedit_amount = findViewById(R.id.receiptpic_enteredamount);


        Button btnIntend = findViewById(R.id.btnIntend);
        btnIntend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The amount is required only while its field is visible, which loadThisPage
                // decides. An empty or 0.00 amount stops the capture and shows an alert instead.
                boolean test = true;
                if (myACT.findViewById(R.id.receiptpic_enteredamount).getVisibility() == View.VISIBLE) {


                    EditText amountField = myACT.findViewById(R.id.receiptpic_enteredamount);
                    String enteredAmount = amountField.getText().toString().trim();
                    if (enteredAmount.equals("0.00") || enteredAmount.equals("")) {

                        test = false;

                    }

                }

                if (test == true) {

                    // From Android 6 the camera permission is checked at run time. If it is
                    // missing it is requested, and the capture resumes in
                    // onRequestPermissionsResult only when it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = ContextCompat.checkSelfPermission(myACT, Manifest.permission.CAMERA);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            myACT.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        } else {


                            dispatchTakePictureIntent();

                        }
                    } else {
                        dispatchTakePictureIntent();
                    }

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(myACT);
                    builder.setMessage("You must enter in the total on the receipt for verification.").setTitle("Amount Needed").setPositiveButton("OK", null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });


        // Seeded before the watcher is attached, so this first value is not reformatted; the
        // cursor goes to the end so typed digits append.
        this.myedit_amount.setText("0.00");
        this.myedit_amount.setSelection(this.myedit_amount.getText().toString().length());

        this.myedit_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                int current_len = (s.toString()).length();

                if (current_len > 0) {

                    // The watcher detaches itself while it rewrites the text; otherwise its own
                    // setText would fire it again.
                    myedit_amount.removeTextChangedListener(this);

                    // Text that starts with a dollar sign in a valid money form is left as typed;
                    // anything else is rebuilt from its digits alone. Typing 5 after 0.00 gives
                    // 0.005, digits 0005, 5 cents, shown as 0.05; typing 0 next gives 0.050,
                    // digits 0050, shown as 0.50.
                    if (!((s.toString()).matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$"))) {

                        String userInput = s.toString().replaceAll("[^\\d]", "");

                        String amountText = "";

                        // keep only the last 7 digits
                        if (userInput.length() > 7) {

                            // Drops leading digits so the amount never exceeds 99999.99; for
                            // example, digits 12345678 become 2345678, shown as 23456.78.
                            for (; userInput.length() > 7; ) {
                                userInput = userInput.substring(1);

                            }

                        }

                        // A change that leaves no digits, such as a lone dot, resets to zero
                        // cents.
                        if (userInput.equals("")) {
                            userInput = "0";
                        }

                        // digits are read as cents
                        Float in = Float.parseFloat(userInput);
                        float amount = in / 100;

                        amountText = String.format("%.2f", amount);
                        if (amountText.equals("0.0")) {
                            amountText = "0.00";
                        }

                        myedit_amount.setText(amountText);
                        // The cursor returns to the end, so the next digit again shifts the amount
                        // one place left.
                        myedit_amount.setSelection(myedit_amount.getText().toString().length());


                    }

                    myedit_amount.addTextChangedListener(this);
                } else {

                    // Clearing the field entirely restores 0.00 rather than leaving it blank.
                    myedit_amount.removeTextChangedListener(this);

                    String amountText = "0.00";

                    myedit_amount.setText(amountText);

                    myedit_amount.setSelection(myedit_amount.getText().toString().length());

                    myedit_amount.addTextChangedListener(this);

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    @Override
    public void onResume() {   // after the onCreate method
        super.onResume();


        // Runs on every return to the screen. If the shared member state shows no login, the
        // member is sent to MHome and this screen closes.
        CorpMemberInfo ob = CorpMemberInfo.getInstance();
        if (ob.isLoggedIn == false) {

            Intent intent = new Intent(getApplicationContext(), MHome.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            this.myACT.finish();

        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only REQUEST_CAMERA is handled. When the permission is denied nothing
                    // happens, and the member must tap the button again.
                    dispatchTakePictureIntent();
                }
                return;
            }

        }
    }


    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens if no app can handle the capture intent.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;

            try {

                // Creating the file also records its path in mCurrentPhotoPath. If creation fails,
                // photoFile stays null and the camera is not started.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }

            if (photoFile != null) {

                CorpInfo corpInfos = CorpInfo.getInstance();
                String www = corpInfos.PACKAGENAME;
                // The FileProvider authority is the package name plus .fileprovider; it must match
                // a provider declared in the manifest, or getUriForFile throws.
                www = www + ".fileprovider";
                Uri photoURI = FileProvider.getUriForFile(this.myACT, www, photoFile);

                // With EXTRA_OUTPUT the camera writes the full-size image to this file instead of
                // returning a thumbnail in the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);


                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);

            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the path if the activity is recreated while the camera app
        // is in front.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // The result intent is not read; the picture is taken from the file named by
        // mCurrentPhotoPath. A cancelled capture leaves the screen unchanged.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {


            Bitmap imageBitmap = BitmapFactory.decodeFile(this.mCurrentPhotoPath);

            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            // JPEG quality 20 keeps the upload small. Base64.DEFAULT inserts line breaks, which
            // the request carries inside a CDATA section.
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();
            String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);


            mImageView.setImageBitmap(imageBitmap);

            // The amount is sent as shown, for example 12.50, together with the type jpg and the
            // encoded image. The member value comes from the shared member state.
            async_submitreceipt task = new async_submitreceipt(this.myACT, CorpMemberInfo.getInstance().corpMemAPPMIX, this.myedit_amount.getText().toString().trim(), "jpg", encodedImage);
            task.execute();


        }
    }


    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }


    /**
     * Loads the settings for this screen. As an inner class, it shows its toast through the outer
     * activity's application context.
     */
    private class async_getpageinfo extends AsyncTask<String, Void, String> {
        ProgressDialog mDialog;

        Activity myACT2 = null;

        public async_getpageinfo(Activity ACT) {
            myACT2 = ACT;
        }


        // can use UI thread here
        protected void onPreExecute() {
            // A non-cancelable spinner covers the screen until the settings arrive.
            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();

        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final String... args) {

            MRRConnection pPass = new MRRConnection();


            CorpInfo corpInfos = CorpInfo.getInstance();

            CorpMemberInfo member = CorpMemberInfo.getInstance();


            // Only the member value and the merchant id are filled in; f3 to f10 go out empty.
            String xmlReq = generateXMLForGetRecInfo(corpInfos.MERCHANT_ID, member.corpMemAPPMIX);

            try {


                return pPass.downloadUrl(mUrl3, xmlReq);

            } catch (IOException e) {
                // This message is handed to onPostExecute as if it were the response.
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // can use UI thread here
        protected void onPostExecute(final String result) {
            // The spinner is dismissed first. Any exception from parsing or applying the response
            // ends in a toast.
            try {
                if (mDialog.isShowing()) {

                    mDialog.dismiss();
                }


                loadThisPage(result);

            } catch (Exception e) {

                Toast.makeText(ReceiptCapture.this.getApplicationContext(), "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();

            }
        }


        private void loadThisPage(final String xmlString) {


            // Stays false unless the response carries iResult 1 and every RF field reads without
            // error; a false value closes the screen.
            boolean okToSee = false;


            RRHash<String, Object> ret_hash = new RRHash<String, Object>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlString); // getting DOM element


            // Hidden up front, so they appear only when the response asks for them.
            this.myACT2.findViewById(R.id.receiptcapture_topoptionwords).setVisibility(View.GONE);
            this.myACT2.findViewById(R.id.receiptpic_enteredamount_img).setVisibility(View.GONE);


            // Each element child of GetRecInfoResult becomes a key in ret_hash, mapped to the
            // value parser.getValue returns for that tag under the result element.
            NodeList resultParent = doc.getElementsByTagName("GetRecInfoResult");

            for (int i = 0; i < resultParent.getLength(); i++) {

                Element e = (Element) resultParent.item(i);


                NodeList nl2 = e.getChildNodes();

                for (int j = 0; j < nl2.getLength(); j++) {
                    // Only element children are read; whitespace between them is skipped.
                    if (nl2.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    final Element e2 = (Element) nl2.item(j);

                    ret_hash.put(e2.getTagName(), parser.getValue(e, e2.getTagName()));


                }


            }


            try {
                if (!(ret_hash.get("iResult") == null)) {


                    // RF1 to RF6 are all read and trimmed. If any of them reads as null, the trim
                    // throws, the empty catch below swallows it, and the screen closes.
                    if (((String) ret_hash.get("iResult")).equals("1")) {


                        String RF2 = "";
                        String RF3 = "";
                        String RF1 = "";
                        String RF4 = "";
                        String RF5 = "";
                        String RF6 = "";

                        RF1 = (String) ret_hash.get("RF1");
                        RF1 = RF1.trim();


                        RF2 = (String) ret_hash.get("RF2");
                        RF2 = RF2.trim();
                        RF3 = (String) ret_hash.get("RF3");
                        RF3 = RF3.trim();
                        RF4 = (String) ret_hash.get("RF4");
                        RF4 = RF4.trim();
                        RF5 = (String) ret_hash.get("RF5");
                        RF5 = RF5.trim();
                        RF6 = (String) ret_hash.get("RF6");
                        RF6 = RF6.trim();


                        // RF1 other than 1 closes the screen. Otherwise, RF5 or RF6 equal to 1
                        // shows the amount row, which makes the capture button demand an amount.
                        // RF2 equal to 1 shows RF3 as the top text, and any other RF2 shows the
                        // top image instead.
                        if (RF1.equals("1") == false) {
                            this.myACT2.finish();

                        } else {

                            if (!RF5.equals("1") && !RF6.equals("1")) {

                                this.myACT2.findViewById(R.id.receiptpic_enteredamount_img).setVisibility(View.GONE);
                                this.myACT2.findViewById(R.id.receiptpic_enteredamount_word).setVisibility(View.GONE);
                                this.myACT2.findViewById(R.id.receiptpic_enteredamount).setVisibility(View.GONE);

                                TextView headerWord = this.myACT2.findViewById(R.id.receiptcapture_step2_txt);
                                headerWord.setText("Take A Picture Of Your Receipt");


                            } else {

                                this.myACT2.findViewById(R.id.receiptpic_enteredamount_img).setVisibility(View.VISIBLE);
                                this.myACT2.findViewById(R.id.receiptpic_enteredamount_word).setVisibility(View.VISIBLE);
                                this.myACT2.findViewById(R.id.receiptpic_enteredamount).setVisibility(View.VISIBLE);


                            }


                            if (RF2.equals("1")) {

                                TextView headerWord = this.myACT2.findViewById(R.id.receiptcapture_topoptionwords);
                                headerWord.setText(RF3);

                                this.myACT2.findViewById(R.id.receiptcapture_topoptionwords).setVisibility(View.VISIBLE);


                            } else {

                                this.myACT2.findViewById(R.id.receiptcapture_topoptionimg).setVisibility(View.VISIBLE);


                            }

                        }


                        // Also set when RF1 closed the screen, because finish was already called
                        // in that branch.
                        okToSee = true;


                    }
                }
            } catch (Exception e) {
            }


            if (!okToSee) {

                this.myACT2.finish();

            }


        }


        /**
         * f1 carries the member's value and f2 the merchant id.
         */
        public String generateXMLForGetRecInfo(String corpID, String memberAPPMIX) {


            // Values are wrapped in CDATA, so characters such as < or & in them are not read as
            // markup.
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +

                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                    "<soap12:Body> " +
                    "<GetRecInfo  xmlns=\"" + ReceiptCapture.mUrlXML3 + "/\"> " +
                    "<f1><![CDATA[" + memberAPPMIX + "]]></f1> " +
                    "<f2><![CDATA[" + corpID + "]]></f2> " +
                    "<f3><![CDATA[]]></f3> " +
                    "<f4><![CDATA[]]></f4> " +
                    "<f5><![CDATA[]]></f5> " +
                    "<f6><![CDATA[]]></f6> " +
                    "<f7><![CDATA[]]></f7> " +
                    "<f8><![CDATA[]]></f8> " +
                    "<f9><![CDATA[]]></f9> " +
                    "<f10><![CDATA[]]></f10> " +
                    "</GetRecInfo> " +
                    "</soap12:Body> " +
                    "</soap12:Envelope>";
        }

    }


    /**
     * Sends a manual review request for a receipt key returned by a failed submission. The class
     * is static, so it reaches the screen only through the activity passed in.
     */
    private static class async_submitreceiptreview extends AsyncTask<String, Void, String> {
        ProgressDialog mDialog;
        String mycorpMemAPPMIX = "";
        String mymemberReceiptK;

        String myCorpID = "";


        Activity myACT2 = null;


        /**
         * f1 is the member value, f2 the merchant id and f3 the receipt key.
         */
        public async_submitreceiptreview(Activity ACT, String f1, String f2, String f3) {

            this.myCorpID = f2;
            this.myACT2 = ACT;
            this.mycorpMemAPPMIX = f1;
            this.mymemberReceiptK = f3;

        }


        // can use UI thread here
        protected void onPreExecute() {
            // The spinner blocks the screen until the review answer arrives.
            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();

        }

        @Override
        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final String... args) {

            MRRConnection pPass = new MRRConnection();


            // The receipt key passed in by the result dialog lands in receiptK; the merchant id is
            // not written into the request.
            String xmlReq = generateXMLForMemReceiptSubmitReview(mycorpMemAPPMIX, mymemberReceiptK, myCorpID);

            try {

                return pPass.downloadUrl(mUrl3, xmlReq);

            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // can use UI thread here
        protected void onPostExecute(final String result) {
            try {
                if (mDialog.isShowing()) {

                    mDialog.dismiss();
                }


                doResult(result);

            } catch (Exception e) {

                Toast.makeText(myACT2, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();

            }
        }

        private void doResult(final String xmlString) {

            RRHash<String, Object> ret_hash = new RRHash<String, Object>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlString); // getting DOM element

            NodeList resultParent = doc.getElementsByTagName("MemReceiptSubmitReviewResult");


            boolean okToSee = false;

            for (int i = 0; i < resultParent.getLength(); i++) {

                Element e = (Element) resultParent.item(i);


                NodeList nl2 = e.getChildNodes();

                for (int j = 0; j < nl2.getLength(); j++) {
                    if (nl2.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    final Element e2 = (Element) nl2.item(j);

                    ret_hash.put(e2.getTagName(), parser.getValue(e,e2.getTagName()));


                }

            }


            String s1 = "";

            // A response without iResult gives the try-again message, 1 means success, and any
            // other value asks the member to bring the receipt in-store.
            if (ret_hash.get("iResult") == null) {
                s1 = "We are unable to process you receipt -- please try again";

            } else {

                if (((String) ret_hash.get("iResult")).equals("1")) {
                    s1 = "We have received your request and will review";

                    okToSee = true;
                } else {

                    s1 = "We are unable to process you request -- please bring your receipt in-store for review.";
                }
            }

            // On success the amount and the preview are cleared so another receipt can be
            // captured; the screen stays open.
            if (okToSee == true) {

                EditText amountField = this.myACT2.findViewById(R.id.receiptpic_enteredamount);
                amountField.setText("0.00");

                ImageView preview = this.myACT2.findViewById(R.id.imageView1);
                preview.setImageBitmap(null);


                AlertDialog.Builder builder = new AlertDialog.Builder(this.myACT2);
                builder.setMessage("Your receipt has been submitted for review.").setTitle("Receipt Submission Successful").setPositiveButton("OK", null);

                AlertDialog dialog = builder.create();
                dialog.show();


            } else {


                AlertDialog.Builder builder = new AlertDialog.Builder(this.myACT2);
                builder.setMessage(s1).setTitle("Result").setPositiveButton("OK", null);

                AlertDialog dialog = builder.create();
                dialog.show();

            }


        }


    }


    /**
     * Uploads the photo and the amount, then turns the result code into a message dialog,
     * optionally with a manual review button.
     */
    private static class async_submitreceipt extends AsyncTask<String, Void, String> {
        ProgressDialog mDialog;
        String mycorpMemAPPMIX = "";
        String myenteredAmount;

        String myimageType;
        String myimage64;


        Activity myACT2 = null;


        /**
         * f1 is the member value, f2 the entered amount, f3 the image type and f4 the Base64
         * image. The merchant id is read from CorpInfo in doInBackground.
         */
        public async_submitreceipt(Activity ACT, String f1, String f2, String f3, String f4) {

            this.mycorpMemAPPMIX = f1;
            this.myenteredAmount = f2;
            this.myimageType = f3;
            this.myimage64 = f4;
            this.myACT2 = ACT;

        }


        // can use UI thread here
        protected void onPreExecute() {
            mDialog = new ProgressDialog(myACT2);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();

        }

        @Override
        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(final String... args) {

            MRRConnection pPass = new MRRConnection();


            CorpInfo corpInfos = CorpInfo.getInstance();

            String xmlReq = generateXMLForPUTMemReceiptSubmit(mycorpMemAPPMIX, corpInfos.MERCHANT_ID, myenteredAmount, myimageType, myimage64);

            try {

                return pPass.downloadUrl(mUrl3, xmlReq);

            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }

        // can use UI thread here
        protected void onPostExecute(final String result) {
            try {
                if (mDialog.isShowing()) {

                    mDialog.dismiss();
                }


                doResult(result);

            } catch (Exception e) {

                Toast.makeText(myACT2, "Unable to retrieve information at this time", Toast.LENGTH_LONG).show();

            }
        }

        private void doResult(final String xmlString) {

            RRHash<String, Object> ret_hash = new RRHash<String, Object>();
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(xmlString); // getting DOM element

            // Reads the element children of MemReceiptSubmitResult into ret_hash, in the same way
            // as the other tasks.
            NodeList resultParent = doc.getElementsByTagName("MemReceiptSubmitResult");


            for (int i = 0; i < resultParent.getLength(); i++) {

                Element e = (Element) resultParent.item(i);


                NodeList nl2 = e.getChildNodes();

                for (int j = 0; j < nl2.getLength(); j++) {
                    if (nl2.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    final Element e2 = (Element) nl2.item(j);

                    ret_hash.put(e2.getTagName(), parser.getValue(e,e2.getTagName()));


                }

            }


            boolean okToSee = false;
            // Default message, kept for iResult 0 and whenever no iResult is present.
            String theMessage = "We are unable to process you receipt -- please try again";
            String theMessage_new = "Unable to retrieve information at this time.\n\n  Please try again later";

            String returnK = "";


            boolean allowReview = false;


            if (ret_hash.get("iResult") != null) {


                // A missing or empty memberReceiptK becomes 0, and 0 never enables the review
                // button.
                if (ret_hash.get("memberReceiptK") == null) {
                    returnK = "";
                } else {
                    returnK = (String) ret_hash.get("memberReceiptK");
                }

                if (returnK.equals("")) {
                    returnK = "0";
                }

                // On success the message is built line by line: RF2, RF3, a blank line, then each
                // part of RF1 and of RF4 split on three pipes, with RF4 parts trimmed. RF2 Thanks,
                // RF3 empty, RF1 A|||B and RF4 empty give Thanks, a blank line, A and B on
                // separate lines.
                if (((String) ret_hash.get("iResult")).equals("1")) {


                    if (!((String) ret_hash.get("RF2")).equals("")) {
                        theMessage_new = ((String) ret_hash.get("RF2")) + "\n";

                    }


                    if (!((String) ret_hash.get("RF3")).equals("")) {
                        theMessage_new = theMessage_new + ((String) ret_hash.get("RF3")) + "\n";

                    }

                    theMessage_new = theMessage_new + "\n";

                    if (!((String) ret_hash.get("RF1")).equals("")) {
                        String rfList = ((String) ret_hash.get("RF1"));
                        String[] rfParts = rfList.split("\\|\\|\\|");
                        for (String rfPart : rfParts) {

                            theMessage_new = theMessage_new + rfPart + "\n";

                        }
                    }

                    if (!((String) ret_hash.get("RF4")).equals("")) {
                        String rfList = ((String) ret_hash.get("RF4"));
                        String[] rfParts = rfList.split("\\|\\|\\|");
                        for (String rfPart : rfParts) {

                            theMessage_new = theMessage_new + rfPart.trim() + "\n";

                        }
                    }

                    theMessage = theMessage_new;

                    okToSee = true;

                } else if (((String) ret_hash.get("iResult")).equals("0")) {

                    if (!returnK.equals("0")) {
                        allowReview = true;
                    }


                } else if (((String) ret_hash.get("iResult")).equals("2")) {

                    theMessage = "We are unable to process you receipt - please try again";

                    if (!returnK.equals("0")) {
                        allowReview = true;
                    }


                } else if (((String) ret_hash.get("iResult")).equals("10")) {

                    theMessage = "We were unable to verify your receipt.\n Please verify the amount you entered and try to take another picture of your receipt";

                    if (!returnK.equals("0")) {
                        allowReview = true;
                    }

                } else if (((String) ret_hash.get("iResult")).equals("11")) {

                    theMessage = "We were unable to verify your receipt.\n Please try to take another picture of your receipt";

                    if (!returnK.equals("0")) {
                        allowReview = true;
                    }

                } else if (((String) ret_hash.get("iResult")).equals("12")) {

                    theMessage = "We were unable to verify the date on your receipt.\n Please try to take another picture of your receipt";

                    if (!returnK.equals("0")) {
                        allowReview = true;
                    }

                } else if (((String) ret_hash.get("iResult")).equals("30")) {

                    theMessage = "It appears this receipt has already been used ";

                    if (!returnK.equals("0")) {
                        allowReview = true;
                    }

                } else if (((String) ret_hash.get("iResult")).equals("13")) {


                    theMessage = "We were unable to verify the date on your receipt.\n Receipts from the past are only eligible for a certain amount of time.";


                } else if (((String) ret_hash.get("iResult")).equals("20")) {


                    theMessage = "We were unable to process your receipt.\n The date of the receipt already match one we have processed.";

                } else if (((String) ret_hash.get("iResult")).equals("21")) {


                    theMessage = "We were unable to process your receipt.\n Only one valid receipt per calendar date is allowed per member.";

                } else if (((String) ret_hash.get("iResult")).equals("101")) {


                    theMessage = "We had problems processing part of your request.  Please contact us regarding this purchase.";

                } else {

                    theMessage = "Unable to retrieve information at this time.\n\n  Please try again later";

                }
            }


            // A success clears the amount, and its OK button also closes the screen; other results
            // leave the screen open for another try.
            if (okToSee == true) {

                EditText amountField = this.myACT2.findViewById(R.id.receiptpic_enteredamount);
                amountField.setText("0.00");
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this.myACT2);
            builder.setMessage(theMessage).setTitle("Result");

            if (okToSee == true) {

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        myACT2.finish();
                    }
                });


            } else {

                builder.setPositiveButton("OK", null);
            }

            if (allowReview == true) {

                // Copied to a final local so the click listener can capture it.
                final String returnKFinal = returnK;

                // The neutral button starts the review task with this task's member value, the
                // merchant id and the returned key; tapping it also closes the result dialog.
                builder.setNeutralButton("Request Manual Review", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The receipt key is sent in the review request's receiptK element.
                        async_submitreceiptreview task3 = new async_submitreceiptreview(myACT2, mycorpMemAPPMIX, CorpInfo.getInstance().MERCHANT_ID, returnKFinal);
                        task3.execute();

                    }
                });

            }

            AlertDialog dialog = builder.create();
            dialog.show();


        }


    }


    /**
     * Builds the MemReceiptSubmit envelope. Each value sits in a CDATA section, so the Base64 text
     * with its line breaks and an amount such as 12.50 pass as plain character data.
     */
    public static String generateXMLForPUTMemReceiptSubmit(String memberAPPMIX, String corpID, String enteredAmount, String imageType, String image64) {


        return "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +

                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                "<soap12:Body> " +
                "<MemReceiptSubmit   xmlns=\"" + ReceiptCapture.mUrlXML3 + "/\"> " +
                "<f1><![CDATA[" + memberAPPMIX + "]]></f1> " +
                "<f2><![CDATA[" + corpID + "]]></f2> " +
                "<enteredAmount><![CDATA[" + enteredAmount + "]]></enteredAmount> " +
                "<imageType><![CDATA[" + imageType + "]]></imageType> " +
                "<enteredImage64><![CDATA[" + image64 + "]]></enteredImage64> " +
                "</MemReceiptSubmit> " +
                "</soap12:Body> " +
                "</soap12:Envelope>";
    }

    /**
     * Builds the MemReceiptSubmitReview envelope for the review task; f2 is sent as an empty
     * element.
     */
    public static String generateXMLForMemReceiptSubmitReview(String memberAPPMIX, String memberReceiptK, String corpID) {


        // the receipt key goes in from the second argument; the third one is not sent
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +

                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"> " +
                "<soap12:Body> " +
                "<MemReceiptSubmitReview   xmlns=\"" + ReceiptCapture.mUrlXML3 + "/\"> " +
                "<f1><![CDATA[" + memberAPPMIX + "]]></f1> " +
                "<f2></f2> " +
                "<receiptK><![CDATA[" + memberReceiptK + "]]></receiptK> " +
                "</MemReceiptSubmitReview> " +
                "</soap12:Body> " +
                "</soap12:Envelope>";
    }


    /**
     * Titles the toolbar with the trimmed merchant name and shows the up arrow, which
     * onOptionsItemSelected handles.
     */
    private void DoMenuBar() {


        Toolbar myToolbar = this.myACT.findViewById(R.id.my_toolbar);

        CorpInfo obj = CorpInfo.getInstance();

        myToolbar.setTitle(obj.MERCHANT_NAME.trim());

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }


    /**
     * Every menu item, including the up arrow, closes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        this.myACT.finish();


        return true;
    }


    /**
     * Back closes the screen directly, the same as the home item and the up arrow.
     */
    public void onBackPressed() {

        this.myACT.finish();

    }


}
