package com.prisatia.rrlib2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the MERCHANTWEBPAGE extra (the site's ilinkin.html links).
 */
public class MGenWeb extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mgenweb);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(CorpInfo.getInstance().MERCHANT_NAME.trim());
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView myweb = findViewById(R.id.mgenweb_web1);
        myweb.getSettings().setJavaScriptEnabled(true);
        // links on the page open here, not in the browser
        myweb.setWebViewClient(new WebViewClient());
        myweb.loadUrl(getIntent().getStringExtra("MERCHANTWEBPAGE"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
