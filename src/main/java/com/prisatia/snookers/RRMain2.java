/*
 * Fills the shared CorpInfo singleton with merchant settings and registers this activity's class
 * in Constants2, then hands startup to Homer's onCreate.
 */
package com.prisatia.snookers;

import android.os.Bundle;

import com.prisatia.rrlib2.Constants2;
import com.prisatia.rrlib2.CorpInfo;
import com.prisatia.rrlib2.Homer;

public class RRMain2 extends Homer {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CorpInfo.getInstance().MERCHANT_ID = "YOUR_MERCHANT_ID";
        CorpInfo.getInstance().MERCHANT_ACCESSCODE = "YOUR_MERCHANT_ACCESSCODE";
        CorpInfo.getInstance().MERCHANT_NAME = "";
        CorpInfo.getInstance().MERCHANT_PROGRAMNAME = "";
        CorpInfo.getInstance().FB_INTEGRATION = "N";
        // Passes the runtime class, so a subclass registers itself rather than RRMain2.
        Constants2.objConstant.callclass.setthisvalue(this.getClass());
        CorpInfo.getInstance().PACKAGENAME = getApplicationContext().getPackageName();
        // Called after every field is set, so superclass startup sees these values.
        super.onCreate(savedInstanceState);
    }
}
