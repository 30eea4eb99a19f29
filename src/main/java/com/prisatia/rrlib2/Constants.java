package com.prisatia.rrlib2;

public class Constants {

    /**
     * The addresses are settings: each default is on the merchant's host and a Java system
     * property of the given name replaces it (the tests and the start point them at the local
     * stand-in server).
     */
    public enum StringConstant {
        // the SOAP service
        MERCHANT_URL3(System.getProperty("rr.service.url", "http://app.loyalty-app.example/service.asmx")),
        // the service namespace, written as xmlns="<value>/"
        MERCHANT_URL_INXML3(System.getProperty("rr.service.namespace", "http://loyalty-app.example/rrservice")),
        // the merchant web site shown by MHome
        MERCHANT_URL_WEB3(System.getProperty("rr.web.url", "http://www.loyalty-app.example/web")),
        // offer and notification images
        MERCHANT_URL_IMG3(System.getProperty("rr.image.url", "http://data.loyalty-app.example/memimages/")),
        // the SharedPreferences file of the session and its keys
        MYINFORMATION("MYINFORMATION"),
        MYINFORMATION_Loggedin("Loggedin"),
        MYINFORMATION_MIXAPP("MIXAPP"),
        MYINFORMATION_MIXWEB("MIXWEB"),
        MERCHANT_APPDESIGNTYPE("S");

        private final String value;

        StringConstant(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
