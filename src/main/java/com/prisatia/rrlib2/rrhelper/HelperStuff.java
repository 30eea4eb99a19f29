package com.prisatia.rrlib2.rrhelper;

public class HelperStuff {

    /**
     * A server colour, hex digits with or without '#', in the form Color.parseColor takes.
     */
    public String hexit(String colour) {
        String c = colour.trim();
        return c.startsWith("#") ? c : "#" + c;
    }
}
