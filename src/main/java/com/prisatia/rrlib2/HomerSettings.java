/*
 * Shows the Notifications tab, a switch whose state is kept under GEOALERTS in MYINFORMATION;
 * turning it on starts MainGeo's location alerts and turning it off stops them.
 */
package com.prisatia.rrlib2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.prisatia.rrlib2.geofencing.MainGeo;

/**
 * The "Notifications" tab: turns location alerts on and off.
 */
public class HomerSettings extends AppCompatActivity {

    // key in MYINFORMATION, so the switch shows as last set
    private static final String GEOALERTS = "GEOALERTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homer_settings);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(CorpInfo.getInstance().MERCHANT_NAME.trim());
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final SharedPreferences sharedPreferences = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE);
        Switch geoSwitch = findViewById(R.id.homersettings_geoswitch);
        // Shows off when the key has never been written.
        geoSwitch.setChecked(sharedPreferences.getBoolean(GEOALERTS, false));
        // The listener is attached after setChecked, so restoring the saved state calls neither
        // runRRGeo1 nor stopRRGeo1; only a user change does.
        geoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, and it happens before MainGeo is called.
                sharedPreferences.edit().putBoolean(GEOALERTS, isChecked).apply();
                if (isChecked) {
                    MainGeo.getInstance().runRRGeo1(HomerSettings.this, HomerSettings.this);
                } else {
                    MainGeo.getInstance().stopRRGeo1(HomerSettings.this, HomerSettings.this);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item finishes the tab.
        finish();
        return true;
    }
}
