package com.prisatia.rrlib2;

/**
 * The merchant's values. The launcher (RRMain2) sets them once, before Homer starts.
 */
public class CorpInfo {

    private static final CorpInfo ourInstance = new CorpInfo();

    public static CorpInfo getInstance() {
        return ourInstance;
    }

    public String MERCHANT_ID = "";
    public String MERCHANT_ACCESSCODE = "";
    public String MERCHANT_NAME = "";
    public String MERCHANT_PROGRAMNAME = "";
    public String FB_INTEGRATION = "N";
    public String PACKAGENAME = "";
}
