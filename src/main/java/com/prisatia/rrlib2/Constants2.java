package com.prisatia.rrlib2;

/**
 * Holds the app's main activity class, which RRMain2 registers and notifications open.
 */
public class Constants2 {

    public static final Constants2 objConstant = new Constants2();

    public final CallClass callclass = new CallClass();

    public static class CallClass {

        private Class<?> thisvalue;

        public void setthisvalue(Class<?> value) {
            thisvalue = value;
        }

        public Class<?> getthisvalue() {
            return thisvalue;
        }
    }
}
