package com.prisatia.rrlib2.rrhelper;

/**
 * The punch card's settings. The defaults serve until the server sends its own.
 */
public class RRPunchVars {
    public String iscustom = "N";
    public String punches_called = "Punches";
    public String bonuspts = "0";
    public String howitworks = "";
    public String howitworks_color = "#000000";
    public String howitworks_q_color = "#000000";
    public String bg_color = "#FFFFFF";
    public String offer_color = "#000000";
    public String offer_bg_color = "#FFFFFF";
    public String bg_isimage = "N";
}
