// Stands in for the merchant's server (SOAP service, web site, images) for local runs and tests.
// Made-up data comes from stubs/server/merchant-data.xml; punches and receipts are kept in memory
// for the run only. Listens on 127.0.0.1:
//   SOAP 1.2 service  POST /service.asmx
//   web site          /web/mhome1.aspx, /web/mevents1a.aspx, /web/ireload.html, ...
//   images            /memimages/<name>   (files in stubs/server/memimages/)
// Run from the repo root: java stubs/server/MerchantServer.java [port]   (default 8080)
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MerchantServer {
    static final Path DATA = Path.of("stubs/server/merchant-data.xml");
    static final Path IMAGES = Path.of("stubs/server/memimages");
    static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
    static final List<String> PUNCH_FIELDS = List.of("PPunchiscustom", "PPunchpunchescalled", "PPunchBonusPts",
            "PPunchhowitworks", "PPunchhowitworkscolor", "PPunchhowitworksqcolor", "PPunchbgcolor",
            "PPunchoffercolor", "PPunchofferbgcolor", "PPunchbgisimage");
    static final List<String> OFFER_FIELDS = List.of("POfferNumber", "POfferDescS", "POfferDescL",
            "POfferThreshold", "POfferIsImage", "POfferImagename", "POfferImagenamev");
    static final Set<String> LINK_PAGES = Set.of("itevisit.html", "itreceiptscan.html", "itspin.html", "itgc.html",
            "itfb.html", "ilinkin.html", "ilinkout.html", "ilinkph.html", "ilinkem.html");

    /** A receipt kept for the run; code is the iResult it got. */
    static final class Receipt {
        final String key, member; final int code; boolean underReview;
        Receipt(String key, String member, int code) { this.key = key; this.member = member; this.code = code; }
    }

    final Element merchant;
    final List<Element> members, events, geolocs;
    final Map<String, Element> programs = new HashMap<>();
    final Element receiptOptions, geofences;
    final Map<String, Integer> punches = new HashMap<>();   // app mix -> current count
    final Map<String, Receipt> receipts = new HashMap<>();  // receipt key -> receipt
    final Set<String> usedImages = new HashSet<>();         // SHA-256 of accepted receipt images
    int nextReceiptKey = 5001;

    MerchantServer(Document data) {
        merchant = data.getDocumentElement();
        members = children(merchant, "member");
        events = children(merchant, "event");
        for (Element p : children(merchant, "program")) programs.put(p.getAttribute("id"), p);
        receiptOptions = children(merchant, "receipt").get(0);
        geofences = children(merchant, "geofences").get(0);
        geolocs = children(geofences, "geoloc");
        for (Element m : members) punches.put(m.getAttribute("appMix"), Integer.parseInt(m.getAttribute("startCount")));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Merchant stand-in running:");
        System.out.println("  SOAP service: " + base + "/service.asmx");
        System.out.println("  Web site:     " + base + "/web");
        System.out.println("  Images:       " + base + "/memimages/");
    }

    /** Starts a server with fresh state from the data file (port 0 = any free port) and returns it. */
    public static HttpServer start(int port) throws IOException {
        MerchantServer s;
        try {
            s = new MerchantServer(newFactory().newDocumentBuilder().parse(DATA.toFile()));
        } catch (Exception e) {
            throw new IOException("cannot read " + DATA + ": " + e, e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service.asmx", guard(s::soap));
        server.createContext("/web/", guard(s::web));
        server.createContext("/memimages/", guard(MerchantServer::image));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "merchant-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static HttpHandler guard(HttpHandler h) {
        return x -> {
            try (x) {
                h.handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                try { send(x, 500, "text/plain; charset=utf-8", "Server error"); } catch (Exception ignored) { }
            }
        };
    }

    // ---------------------------------------------------------------- SOAP service

    void soap(HttpExchange x) throws IOException {
        if (!x.getRequestURI().getPath().equals("/service.asmx")) { send(x, 404, "text/plain", "Not found"); return; }
        if (!x.getRequestMethod().equals("POST")) { send(x, 405, "text/plain", "POST only"); return; }
        byte[] body = x.getRequestBody().readAllBytes();
        Element op = null;
        try {
            Document d = newFactory().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            NodeList bodies = d.getElementsByTagNameNS(SOAP_NS, "Body");
            if (bodies.getLength() > 0) op = firstElement(bodies.item(0));
        } catch (Exception e) {
            fault(x, "soap:Sender", "Request is not a SOAP 1.2 envelope");
            return;
        }
        if (op == null) { fault(x, "soap:Sender", "Empty SOAP body"); return; }
        String name = op.getLocalName(), ns = op.getNamespaceURI() == null ? "" : op.getNamespaceURI();
        Map<String, String> f = new HashMap<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e) f.put(e.getLocalName(), e.getTextContent().trim());
        String[] reply = switch (name) {
            case "MemLogin" -> memLogin(f);
            case "GETMPunch" -> getPunch(f);
            case "POSTMPunch" -> postPunch(f);
            case "GetRecInfo" -> recInfo(f);
            case "MemReceiptSubmit" -> receiptSubmit(f);
            case "MemReceiptSubmitReview" -> receiptReview(f);
            case "GetOneEv" -> oneEvent(f);
            case "GETActBcnLOC" -> geoLocations(f);
            case "GETActBcnMessage" -> geoMessage(f);
            default -> null;
        };
        if (reply == null) { fault(x, "soap:Sender", "Unknown operation " + name); return; }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + "<" + name + "Response xmlns=\"" + esc(ns) + "\"><" + name + "Result>" + reply[0] + "</" + name + "Result>"
                + reply[1] + "</" + name + "Response></soap:Body></soap:Envelope>";
        send(x, 200, "application/soap+xml; charset=utf-8", xml);
    }

    static void fault(HttpExchange x, String code, String reason) throws IOException {
        send(x, 500, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + SOAP_NS + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>" + code + "</soap:Value></soap:Code><soap:Reason>"
                + "<soap:Text xml:lang=\"en\">" + esc(reason) + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>");
    }

    /** Result children only, no siblings. */
    static String[] r(String... kv) { return new String[] {el(kv), ""}; }

    boolean badMerchant(Map<String, String> f) { return !merchant.getAttribute("id").equals(f.get("f2")); }

    Element memberBy(String attr, String value) {
        for (Element m : members) if (value != null && m.getAttribute(attr).equals(value)) return m;
        return null;
    }

    String[] memLogin(Map<String, String> f) {
        if (badMerchant(f)) return r("iResult", "0", "responseInfo", "Unknown merchant");
        String email = f.getOrDefault("f1", "");
        for (Element m : members)
            if (m.getAttribute("email").equalsIgnoreCase(email) && m.getAttribute("password").equals(f.get("f3")))
                return r("iResult", "1", "corpMemAPPMIX", m.getAttribute("appMix"), "corpMemWEBMIX", m.getAttribute("webMix"),
                        "responseInfo", "Welcome " + displayName(m));
        return r("iResult", "0", "responseInfo", "Invalid email or password");
    }

    synchronized String[] getPunch(Map<String, String> f) {
        if (badMerchant(f)) return r("iResult", "99");
        Element m = memberBy("appMix", f.get("f1"));
        if (m == null) return r("iResult", "97");
        Element p = programs.get(m.getAttribute("program"));
        if (p == null) return r("iResult", "3");
        List<Element> locs = children(p, "loc");
        List<String> kv = new ArrayList<>(List.of("iResult", "1"));
        for (String k : PUNCH_FIELDS) { kv.add(k); kv.add(p.getAttribute(k)); }
        kv.addAll(List.of("PPunchuseslocationservicescheckin", locs.isEmpty() ? "N" : "Y", "PNeeded", p.getAttribute("PNeeded"),
                "PMemberCount", String.valueOf(punches.get(m.getAttribute("appMix")))));
        StringBuilder extra = new StringBuilder();
        for (Element l : locs)
            extra.append("<PLoc>").append(el("sLat", l.getAttribute("lat"), "sLong", l.getAttribute("long"), "sAcc", l.getAttribute("acc"))).append("</PLoc>");
        for (Element o : children(p, "offer")) {
            extra.append("<POffer>");
            for (String k : OFFER_FIELDS) extra.append(el(k, o.getAttribute(k)));
            extra.append("</POffer>");
        }
        return new String[] {el(kv.toArray(String[]::new)), extra.toString()};
    }

    synchronized String[] postPunch(Map<String, String> f) {
        if (badMerchant(f)) return r("iResult", "99", "addlMsg", "");
        Element m = memberBy("appMix", f.get("f1"));
        if (m == null) return r("iResult", "97", "addlMsg", "");
        Element p = programs.get(m.getAttribute("program"));
        if (p == null) return r("iResult", "5", "addlMsg", "");
        double lat, lng;
        try { lat = Double.parseDouble(f.get("f3")); lng = Double.parseDouble(f.get("f4")); }
        catch (RuntimeException e) { return r("iResult", "4", "addlMsg", ""); }
        boolean near = false;
        for (Element l : children(p, "loc"))
            near |= metres(lat, lng, Double.parseDouble(l.getAttribute("lat")), Double.parseDouble(l.getAttribute("long")))
                    <= Double.parseDouble(l.getAttribute("acc"));
        if (!near) return r("iResult", "4", "addlMsg", "");
        int needed = Integer.parseInt(p.getAttribute("PNeeded"));
        int count = punches.get(m.getAttribute("appMix")) + 1;
        String called = p.getAttribute("PPunchpunchescalled");
        StringBuilder msg = new StringBuilder("Check-in recorded: " + count + " of " + needed + " " + called + ".");
        for (Element o : children(p, "offer"))
            if (o.getAttribute("POfferThreshold").equals(String.valueOf(count)))
                msg.append(" You have earned: ").append(o.getAttribute("POfferDescS")).append(".");
        if (count >= needed) {
            msg.append(" Your card is complete and a new card starts now.");
            count = 0;
        }
        punches.put(m.getAttribute("appMix"), count);
        return r("iResult", "1", "addlMsg", msg.toString());
    }

    /** Haversine distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    String[] recInfo(Map<String, String> f) {
        if (badMerchant(f)) return r("iResult", "99");
        if (memberBy("appMix", f.get("f1")) == null) return r("iResult", "97");
        List<String> kv = new ArrayList<>(List.of("iResult", "1"));
        for (int i = 1; i <= 6; i++) { kv.add("RF" + i); kv.add(receiptOptions.getAttribute("RF" + i)); }
        return r(kv.toArray(String[]::new));
    }

    synchronized String[] receiptSubmit(Map<String, String> f) {
        if (badMerchant(f)) return receiptReply("99", "0", "", "", "", "");
        Element m = memberBy("appMix", f.get("f1"));
        if (m == null) return receiptReply("97", "0", "", "", "", "");
        byte[] image = null;
        try {
            image = Base64.getMimeDecoder().decode(f.getOrDefault("enteredImage64", ""));
            if (image.length == 0 || ImageIO.read(new ByteArrayInputStream(image)) == null) image = null;
        } catch (IllegalArgumentException | IOException e) {
            image = null;
        }
        boolean amountAsked = receiptOptions.getAttribute("RF5").equals("1") || receiptOptions.getAttribute("RF6").equals("1");
        BigDecimal amount = BigDecimal.ZERO;
        try { amount = new BigDecimal(f.getOrDefault("enteredAmount", "").replace(",", "").replace("$", "")); }
        catch (NumberFormatException ignored) { }
        String hash = image == null ? null : sha256(image);
        int code = image == null ? 11 : amountAsked && amount.signum() <= 0 ? 10 : usedImages.contains(hash) ? 30 : 1;
        String key = String.valueOf(nextReceiptKey++);
        receipts.put(key, new Receipt(key, m.getAttribute("appMix"), code));
        if (code != 1) return receiptReply(String.valueOf(code), key, "", "", "", "");
        usedImages.add(hash);
        long accepted = receipts.values().stream().filter(x -> x.member.equals(m.getAttribute("appMix")) && x.code == 1).count();
        String lines = "Receipt number " + key + (amountAsked ? "|||Amount: " + amount.setScale(2, RoundingMode.HALF_UP)
                + "|||Points earned: " + amount.intValue() : "");
        return receiptReply("1", key, lines, "Thank you, " + displayName(m) + "!",
                "Your receipt has been received.", "Receipts accepted this run: " + accepted);
    }

    static String[] receiptReply(String code, String key, String rf1, String rf2, String rf3, String rf4) {
        return r("iResult", code, "memberReceiptK", key, "RF1", rf1, "RF2", rf2, "RF3", rf3, "RF4", rf4);
    }

    synchronized String[] receiptReview(Map<String, String> f) {
        Receipt rc = receipts.get(f.getOrDefault("receiptK", ""));
        if (rc == null || rc.code == 1 || !rc.member.equals(f.get("f1"))) return r("iResult", "0");
        rc.underReview = true;
        return r("iResult", "1");
    }

    String[] oneEvent(Map<String, String> f) {
        if (badMerchant(f)) return r("iResult", "99");
        if (memberBy("appMix", f.get("f1")) == null) return r("iResult", "97");
        for (Element e : events)
            if (e.getAttribute("key").equals(f.get("f3")))
                return r("iResult", "1", "RF2", e.getAttribute("title"), "RF3", e.getAttribute("place"),
                        "RF4", e.getAttribute("date"), "RF5", e.getAttribute("start"), "RF6", e.getAttribute("end"));
        return r("iResult", "0");
    }

    String[] geoLocations(Map<String, String> f) {
        if (badMerchant(f) || !merchant.getAttribute("accessCode").equals(f.get("f1")))
            return r("iResult", "99", "sReturn", "Unknown merchant", "geoRange", "0");
        StringBuilder extra = new StringBuilder();
        for (Element g : geolocs)
            extra.append("<geoloc>").append(el("geoLat", g.getAttribute("lat"), "geoLong", g.getAttribute("long"),
                    "geoLocationid", g.getAttribute("id"))).append("</geoloc>");
        return new String[] {el("iResult", "1", "sReturn", geolocs.size() + " locations", "geoRange",
                geofences.getAttribute("geoRange")), extra.toString()};
    }

    String[] geoMessage(Map<String, String> f) {
        if (badMerchant(f)) return r("iResult", "99");
        if (memberBy("appMix", f.get("f1")) == null) return r("iResult", "97");
        for (Element g : geolocs)
            if (g.getAttribute("id").equals(f.get("f3"))) {
                String image = g.getAttribute("image");
                return r("iResult", "1", "bcnMessage", g.getAttribute("message"),
                        "bcnImageUse", image.isEmpty() ? "0" : "1", "bcmImageNam", image);
            }
        return r("iResult", "0");
    }

    // ---------------------------------------------------------------- web site and images

    void web(HttpExchange x) throws IOException {
        String page = x.getRequestURI().getPath().substring("/web/".length());
        byte[] body = x.getRequestBody().readAllBytes();
        switch (page) {
            case "mhome1.aspx" -> home(x, body);
            case "ireload.html" -> html(x, "Reloading", "<p>Your session has ended. Reloading&hellip;</p>");
            case "mevents1a.aspx" -> {
                StringBuilder b = new StringBuilder("<h1>Events</h1>");
                for (Element e : events)
                    b.append("<p><b>").append(esc(e.getAttribute("title"))).append("</b><br>").append(esc(e.getAttribute("place")))
                            .append(", ").append(esc(e.getAttribute("date"))).append(' ').append(esc(e.getAttribute("start")))
                            .append('-').append(esc(e.getAttribute("end")))
                            .append("<br><button onclick=\"PPMIRR3RD.showPPMIRDaddC1('").append(esc(e.getAttribute("key")))
                            .append("')\">Add to calendar</button></p>");
                html(x, "Events", b.append("<p><a href=\"mhome1.aspx\">Home</a></p>").toString());
            }
            default -> {
                if (LINK_PAGES.contains(page)) html(x, page, "<p>This link is handled by the app.</p>");
                else send(x, 404, "text/plain", "Not found");
            }
        }
    }

    void home(HttpExchange x, byte[] body) throws IOException {
        if (!x.getRequestMethod().equals("POST")) {
            html(x, merchant.getAttribute("name"), "<p>Please open this page from the app to see your account.</p>");
            return;
        }
        String cmwm = "";
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("cmwm"))
                cmwm = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
        }
        Element m = cmwm.isEmpty() ? null : memberBy("webMix", cmwm);
        if (m == null) {
            x.getResponseHeaders().set("Location", "/web/ireload.html");
            send(x, 302, "text/plain", "");
            return;
        }
        Element p = programs.get(m.getAttribute("program"));
        String card;
        synchronized (this) {
            card = p == null ? "You are not enrolled in a punch card program."
                    : p.getAttribute("PPunchpunchescalled") + ": " + punches.get(m.getAttribute("appMix")) + " of " + p.getAttribute("PNeeded");
        }
        html(x, merchant.getAttribute("name"), "<h1>Hello, " + esc(displayName(m)) + "</h1><p>" + esc(card) + "</p><ul>"
                + link("itevisit.html", "Check in") + link("itreceiptscan.html", "Scan a receipt")
                + link("itspin.html", "Spin to win") + link("itgc.html", "Gift cards") + link("itfb.html", "Facebook")
                + link("mevents1a.aspx", "Events")
                + link("ilinkin.html?iil=" + enc(merchant.getAttribute("menuPage")), "Menu")
                + link("ilinkout.html?iil=" + enc(merchant.getAttribute("website")), "Our web site")
                + link("ilinkph.html?iil=" + enc(merchant.getAttribute("phone")), "Call us")
                + link("ilinkem.html?iil=" + enc(merchant.getAttribute("email")), "Email us") + "</ul>");
    }

    static String link(String href, String text) { return "<li><a href=\"" + esc(href) + "\">" + esc(text) + "</a></li>"; }

    static void html(HttpExchange x, String title, String body) throws IOException {
        send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title><meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>");
    }

    static void image(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/memimages/".length());
        Path file = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? IMAGES.resolve(name) : null;
        if (file == null || !Files.isRegularFile(file)) {
            send(x, 404, "text/plain", "Not found");
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif"
                : lower.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
        x.getResponseHeaders().set("Content-Type", type);
        byte[] bytes = Files.readAllBytes(file);
        x.sendResponseHeaders(200, bytes.length);
        x.getResponseBody().write(bytes);
    }

    // ---------------------------------------------------------------- helpers

    static void send(HttpExchange x, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) x.getResponseBody().write(bytes);
    }

    static DocumentBuilderFactory newFactory() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && e.getLocalName().equals(name)) list.add(e);
        return list;
    }

    static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element e) return e;
        return null;
    }

    static String displayName(Element m) {
        return m.getAttribute("name").isEmpty() ? m.getAttribute("email") : m.getAttribute("name");
    }

    /** Set by a test to put line breaks between elements, as a server that indents its XML does. */
    public static volatile boolean indent;

    /** Elements from name/value pairs, with no whitespace between them unless indent is set. */
    static String el(String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) b.append(indent ? "\n  " : "").append('<').append(kv[i]).append('>').append(esc(kv[i + 1])).append("</").append(kv[i]).append('>');
        return b.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String sha256(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
