package com.prisatia.rrlib2;

/**
 * The signed-in member. Strings start as "", never null, since the screens trim them.
 */
public class CorpMemberInfo {

    private static final CorpMemberInfo ourInstance = new CorpMemberInfo();

    public static CorpMemberInfo getInstance() {
        return ourInstance;
    }

    public boolean isLoggedIn = false;
    // the member's value in SOAP requests
    public String corpMemAPPMIX = "";
    // posted to the merchant web site as cmwm
    public String corpMemWEBMIX = "";

    /**
     * Ends the session held in memory.
     */
    public void reset() {
        isLoggedIn = false;
        corpMemAPPMIX = "";
        corpMemWEBMIX = "";
    }
}
