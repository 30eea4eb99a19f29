/*
 * Shows the My Info tab, whose logout button clears the member from memory and from the
 * MYINFORMATION preferences, then restarts at Homer, which therefore shows the sign-in form.
 */
package com.prisatia.rrlib2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

/**
 * The "My Info" tab: signs the member out.
 */
public class HomerMyInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homer_myinfo);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle(CorpInfo.getInstance().MERCHANT_NAME.trim());
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.homermyinfo_logout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ends the session as MHome does when the site keeps failing.
                CorpMemberInfo.getInstance().reset();
                // Loggedin set to "N" makes Homer's onCreate skip the saved session; the mix
                // values are blanked rather than removed.
                SharedPreferences.Editor editor = getSharedPreferences(Constants.StringConstant.MYINFORMATION.value(), MODE_PRIVATE).edit();
                editor.putString(Constants.StringConstant.MYINFORMATION_Loggedin.value(), "N");
                editor.putString(Constants.StringConstant.MYINFORMATION_MIXAPP.value(), "");
                editor.putString(Constants.StringConstant.MYINFORMATION_MIXWEB.value(), "");
                editor.commit();

                Intent intent = new Intent(HomerMyInfo.this, Homer.class);
                // CLEAR_TOP closes any activities stacked above an existing Homer instance in the
                // task before the intent reaches it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the up arrow included, just closes this tab.
        finish();
        return true;
    }
}
