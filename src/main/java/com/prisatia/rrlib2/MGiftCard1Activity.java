/*
 * Opens a frame screen with no content of its own, only a toolbar titled with the trimmed merchant
 * name and an up arrow; any menu selection finishes it.
 */
package com.prisatia.rrlib2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The gift card's screen, opened by the site's itgc.html link. Only its frame is here.
 */
public class MGiftCard1Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rrframe);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(CorpInfo.getInstance().MERCHANT_NAME.trim());
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, the up arrow included, returns to the previous screen by finishing
        // this one.
        finish();
        return true;
    }
}
