/*
 * Sends one SOAP 1.2 request by HTTP POST and reads the whole reply as a UTF-8 string, closing the
 * connection whether it succeeds or throws.
 */
package com.prisatia.rrlib2.rrhelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MRRConnection {

    /**
     * POSTs a SOAP 1.2 envelope and returns the body of the reply. Must run off the main thread.
     */
    public String downloadUrl(String myurl, String xml) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
        try {
            // A timeout surfaces as an IOException, which callers such as Homer turn into their
            // fallback text.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // application/soap+xml is the SOAP 1.2 content type, matching the soap12 envelope
            // Homer builds.
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            // an error status makes getInputStream throw IOException
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return body.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
