/*
 * Server replacement: a small working stand-in for the app's server, which can't be had here. It runs on
 * the JDK's own HTTP server (com.sun.net.httpserver) on a free port of 127.0.0.1 and serves, from its own
 * data (titles.properties beside it) and accounts kept in memory, what the app's jobs call:
 *  - the XML endpoint (POST <nd><client-info/><request type=...>, answered <nd><response>...): device and
 *    user registration, configuration and URLs, the catalog, issues and their purchase check, accounts,
 *    orders, subscriptions, bundles, votes, hotzone and ad calls (no ads);
 *  - the JSON API under online/ (token from auth/?ticket=, preload, news feed, latest read issues,
 *    reading statistics, page metadata, article info, password recovery, external sign-in);
 *  - files: covers and page images, each issue's activation answer and its layout, pages, index and zooms
 *    zips (IssueFiles), the resource zips, an RSS feed and each article's read-aloud audio (silence).
 * A paid issue is refused to an account without access; no payment is taken here, so access to a paid
 * title comes only from a plan or bundle that costs nothing, or from a test's own call to grant().
 * The app is pointed at it by its own setting: the deep link ...?server=<xmlUrl()> that SplashActivity takes
 * when the string allow_change_server_url is "true". Start: StubServer.start(), or run main() (prints the URLs).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class StubServer {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer http;
    private final String base;
    final Data data = new Data();
    /** The sponsored hotspots, by the decimal MAC address the app sends. */
    private final Map<String, Integer> hotspots = new java.util.concurrent.ConcurrentHashMap<>();

    private StubServer(HttpServer http) {
        this.http = http;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on a free port of 127.0.0.1 and returns it running. */
    public static StubServer start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StubServer server = new StubServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL, e.g. http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return base;
    }

    /** The XML endpoint (lower case: SplashActivity lower-cases the server= value of the deep link). */
    public String xmlUrl() {
        return base + "services/deliveryqueue.ashx";
    }

    /** For tests only: gives a registered account access to a paid title, as a paid subscription would. */
    public void grant(String login, String cid) {
        data.grant(login, cid);
    }

    /** For tests only: a sponsored Wi-Fi hotspot (BSSID "00:1a:...") and its sponsorship code (1 active, 2-3 busy, 4 disabled). */
    public void hotspot(String bssid, int sponsorship) {
        hotspots.put(new java.math.BigInteger(bssid.replace(":", ""), 16).toString(), sponsorship);
    }

    /** For tests only: the reading statistics (ReadArticles/Add bodies) the server took, of every account. */
    public List<String> readings() {
        List<String> out = new ArrayList<>();
        for (Data.Account a : new java.util.LinkedHashSet<>(data.tokens.values())) {
            out.addAll(a.read);
        }
        return out;
    }

    /** For tests only: an account made elsewhere (as on the web site) before the app signs in with it. */
    public void account(String login, String password) {
        data.register(login, password, "", "");
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println("Server replacement on " + server.baseUrl() + " (XML endpoint " + server.xmlUrl() + ")");
        Thread.currentThread().join();
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (Boolean.getBoolean("server.log")) System.out.println("server: " + ex.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8).replaceAll("\\s+", " ").replaceAll(".*<request[^>]*type=['\"]([^'\"]*).*", "$1"));
            if ("POST".equals(ex.getRequestMethod()) && (path.endsWith(".ashx") || startsWithXml(body))) {
                send(ex, 200, "text/xml; charset=utf-8", xml(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/online/")) {
                synchronized (data) {
                    json(ex, path.substring("/online/".length()), q, new String(body, StandardCharsets.UTF_8));
                }
            } else if (path.equals("/thumbnail")) {
                thumbnail(ex, q);
            } else if (path.startsWith("/images/")) {
                String[] parts = path.split("/");
                String name = parts[parts.length - 1].replace(".png", "").toUpperCase();
                int w = parts.length > 2 ? parseInt(parts[parts.length - 2], 64) : 64;
                send(ex, 200, "image/png", IssueFiles.encode(IssueFiles.plain(w, w * 2 / 3, new Color(0x3F51B5), name), "png"));
            } else if (path.equals("/activation")) {
                activation(ex, q);
            } else if (path.startsWith("/files/")) {
                issueFile(ex, path.substring("/files/".length()), q);
            } else if (path.startsWith("/resources/")) {
                send(ex, 200, "application/zip", resourceZip(path.substring("/resources/".length()).replace(".zip", "")));
            } else if (path.equals("/help.html")) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Help</h1><p>Pick a title in the store, order an issue and read it in My Library.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/")) {
                send(ex, 200, "audio/wav", silence());
            } else if (path.equals("/rss")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", rss().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/portal/") || path.equals("/")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Local server</h1><p>XML endpoint: " + xmlUrl() + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static boolean startsWithXml(byte[] body) {
        String head = new String(body, 0, Math.min(body.length, 64), StandardCharsets.UTF_8).trim();
        return head.startsWith("<?xml") || head.startsWith("<nd");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (code == 204) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String jsonStr(String s) {
        if (s == null) {
            return "null";
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    // ---- XML endpoint

    /** A request: its type, its element and the client-info of the envelope. */
    private static final class Req {
        String type;
        Element el;
        String defaultService;

        String t(String tag) {
            NodeList list = el.getElementsByTagName(tag);
            return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
        }

        List<String> all(String tag) {
            List<String> values = new ArrayList<>();
            NodeList list = el.getElementsByTagName(tag);
            for (int i = 0; i < list.getLength(); i++) {
                values.add(list.item(i).getTextContent().trim());
            }
            return values;
        }
    }

    /** Thrown for an answer with error-code and error-message. */
    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    String xml(String body) {
        String response;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
            Req req = new Req();
            req.el = (Element) doc.getElementsByTagName("request").item(0);
            req.type = req.el.getAttribute("type");
            NodeList dsn = doc.getElementsByTagName("default-service-name");
            req.defaultService = dsn.getLength() > 0 ? dsn.item(0).getTextContent().trim() : "";
            synchronized (data) {
                response = answer(req);
            }
        } catch (Refusal r) {
            response = "<error-code>" + r.code + "</error-code><error-message>" + esc(r.getMessage()) + "</error-message>";
        } catch (Exception e) {
            e.printStackTrace();
            response = "<error-code>500</error-code><error-message>" + esc(String.valueOf(e)) + "</error-message>";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><nd><response>" + response + "</response></nd>";
    }

    private Data.Account account(Req req) {
        return data.byActivation(req.t("activation-number"), req.t("service-name"));
    }

    private Data.Account requireAccount(Req req) {
        Data.Account account = account(req);
        if (account == null) {
            throw new Refusal(203, "The device is not registered.");
        }
        return account;
    }

    private Data.Title title(String cid) {
        Data.Title title = data.titles.get(cid);
        if (title == null) {
            throw new Refusal(301, "Unknown title " + cid);
        }
        return title;
    }

    private String answer(Req r) {
        switch (r.type) {
            case "register-device": {
                Data.Account account = data.deviceAccount(r.t("device-id"));
                return registration(data.activate(account, r.t("service-name"), r.t("device-id")));
            }
            case "universal-register": {
                Data.Account account;
                String social = r.t("social-identifier");
                if (!social.isEmpty()) {
                    account = socialAccount("social", social, r.t("user-name"), "", "");
                } else {
                    account = data.findLogin(r.t("user-name"));
                    if (account == null) {
                        throw new Refusal(200, "The user account could not be found.");
                    }
                    if (!account.password.equals(r.t("user-password"))) {
                        throw new Refusal(102, "The user name or password is wrong.");
                    }
                }
                String name = r.t("service-name").isEmpty() ? r.defaultService : r.t("service-name");
                return registration(data.activate(account, name, r.t("device-username")));
            }
            case "register-by-key": {
                Data.Account account = data.authKeys.remove(r.t("ticket-key"));
                if (account == null) {
                    throw new Refusal(200, "The sign-in key is not valid.");
                }
                return registration(data.activate(account, r.t("service-name"), r.t("device-username")));
            }
            case "unregister":
                data.activations.remove(r.t("activation-number"));
                return "<status>ok</status>";
            case "get-service-info":
                return "<servicename>" + esc(r.defaultService.isEmpty() ? "Local" : r.defaultService) + "</servicename><authorizedRequire>0</authorizedRequire>";
            case "get-config": {
                StringBuilder sb = new StringBuilder();
                for (String key : data.props.stringPropertyNames()) {
                    if (key.startsWith("config.")) {
                        sb.append("<string name=\"").append(esc(key.substring(7))).append("\">").append(esc(data.get(key).replace("{base}", base))).append("</string>");
                    }
                }
                return sb.toString();
            }
            case "get-base-urls":
                return baseUrls();
            case "ping":
                return "<status>ok</status>";
            case "get-images-url":
                return "<images-url>" + base + "images/</images-url>";
            case "get-thumbnail-urls":
                return "<thumbnailUrls><thumbnailUrl>" + base + "thumbnail</thumbnailUrl></thumbnailUrls>";
            case "get-auth-ticket": {
                String ticket = UUID.randomUUID().toString();
                data.tickets.put(ticket, requireAccount(r));
                return "<auth-ticket>" + ticket + "</auth-ticket><expiration-date>"
                        + LocalDateTime.now(ZoneOffset.UTC).plusHours(1).format(TIME) + "</expiration-date>";
            }
            case "get-titles":
                return titles(account(r));
            case "get-latest-issue-info": {
                List<String> cids = r.all("cid");
                StringBuilder sb = new StringBuilder("<cids>");
                for (Data.Title t : data.titles.values()) {
                    if (cids.isEmpty() || cids.contains(t.cid)) {
                        LocalDate d = t.dates().get(0);
                        sb.append("<cid cid=\"").append(t.cid).append("\" date=\"").append(d).append("\" activated=\"")
                                .append(d.atTime(5, 0).format(TIME)).append("\" layout-version=\"1\" sound-disabled=\"0\" issue-version=\"1\"/>");
                    }
                }
                return sb.append("</cids>").toString();
            }
            case "get-issues-dates-for-catalog": {
                int back = parseInt(r.t("back-days"), 0);
                StringBuilder sb = new StringBuilder();
                for (Data.Title t : data.titles.values()) {
                    LocalDate latest = t.dates().get(0);
                    for (LocalDate d : t.dates()) {
                        if (!d.isBefore(latest.minusDays(back))) {
                            sb.append("<item cid=\"").append(t.cid).append("\" date=\"").append(d).append("\" layout-version=\"1\" issue-version=\"1\"/>");
                        }
                    }
                }
                return sb.toString();
            }
            case "get-issue-dates": {
                StringBuilder sb = new StringBuilder();
                for (LocalDate d : title(r.t("CID")).dates()) {
                    sb.append("<date issue-version=\"1\">").append(d).append("</date>");
                }
                return sb.toString();
            }
            case "get-issues":
                return issues(r);
            case "register-account": {
                String login = first(r, "logon-name", "email", "user-name");
                String password = first(r, "password", "user-password", "logon-password");
                if (login.isEmpty() || password.isEmpty()) {
                    return "<status>A user name and a password are needed.</status>";
                }
                Data.Plan plan = data.plans.get(r.t("product-id"));
                if (plan != null && !Data.isFree(plan.price)) {
                    return "<status>credit card required: the " + esc(plan.name) + " plan needs a payment, which this server does not take.</status>";
                }
                Data.Account account = data.register(login, password, r.t("first-name"), r.t("last-name"));
                if (account == null) {
                    return "<status>This user name is already registered.</status>";
                }
                if (plan != null) {
                    account.planId = plan.id;
                }
                return "<status>ok</status><user-name>" + esc(login) + "</user-name>";
            }
            case "check-promocode":
                // no is-promo-code-subscription-free and no productItem: the app takes the code as unknown
                return "<status>Promocode not applied: this server knows no promotion codes.</status>";
            case "get-user-profile":
                return profile(requireAccount(r));
            case "update-account":
                return updateAccount(r, requireAccount(r));
            case "get-subscription-status":
                return subscriptionStatus(requireAccount(r));
            case "get-allowed-credit-cards": {
                StringBuilder sb = new StringBuilder();
                for (String card : data.list("credit-cards")) {
                    sb.append("<name>").append(esc(card)).append("</name>");
                }
                return sb.toString();
            }
            case "get-subscriptions-list": {
                StringBuilder sb = new StringBuilder();
                for (Data.Plan p : data.plans.values()) {
                    sb.append("<subscription><product-id>").append(p.id).append("</product-id><price>$").append(p.price)
                            .append("</price><additional-issue-price>$0.99</additional-issue-price><archive-issue-price>$0.99</archive-issue-price><issue-balance>")
                            .append(p.credits).append("</issue-balance><subscription-name>").append(esc(p.name))
                            .append("</subscription-name><offline-storage-days>30</offline-storage-days><max-monitoring-alerts>0</max-monitoring-alerts><back-issues>7</back-issues><max-auto-downloads>5</max-auto-downloads><reading-map-option>0</reading-map-option>")
                            .append(p.print ? "<is-print-subscription>1</is-print-subscription>" : "").append("</subscription>");
                }
                return sb.toString();
            }
            case "get-subscriptions": {
                StringBuilder sb = new StringBuilder();
                for (Data.Order o : requireAccount(r).orders.values()) {
                    Data.Title t = data.titles.get(o.cid);
                    sb.append("<subscription item-id=\"").append(o.itemId).append("\" cid=\"").append(o.cid).append("\" title=\"")
                            .append(esc(t.title)).append("\" country=\"").append(t.country).append("\" language=\"").append(t.lang).append("\"/>");
                }
                return sb.toString();
            }
            case "create-order2": {
                Data.Account account = requireAccount(r);
                Data.Title t = title(r.t("CID"));
                Data.Order order = new Data.Order();
                order.itemId = data.nextId();
                order.cid = t.cid;
                order.supplements = "1".equals(r.t("include-supplements"));
                account.orders.put(order.itemId, order);
                return "<status>AddOrder OK</status><item-id>" + order.itemId + "</item-id>";
            }
            case "delete-order": {
                Data.Account account = requireAccount(r);
                if (account.orders.remove(r.t("item-id")) == null) {
                    throw new Refusal(302, "No order " + r.t("item-id"));
                }
                return "<status>ok</status>";
            }
            case "get-bundles":
                return bundles();
            case "get-user-bundles":
                return userBundles(requireAccount(r));
            case "purchase-bundle":
                return purchaseBundle(r, requireAccount(r));
            case "vote": {
                Data.Account account = requireAccount(r);
                int[] counts = data.votes.computeIfAbsent(r.t("articleid"), k -> new int[2]);
                int vote = parseInt(r.t("vote"), 0);
                String mine = r.t("articleid") + "@" + account.id;
                int[] previous = data.votes.get(mine);
                synchronized (counts) {
                    if (previous != null) {
                        counts[previous[0] > 0 ? 0 : 1]--;
                    }
                    if (vote != 0) {
                        counts[vote > 0 ? 0 : 1]++;
                        data.votes.put(mine, new int[] {vote});
                    } else {
                        data.votes.remove(mine);
                    }
                    return "<user-vote>" + vote + "</user-vote><like-it-votes>" + counts[0] + "</like-it-votes><hate-it-votes>" + counts[1] + "</hate-it-votes>";
                }
            }
            case "manage-gifted-access":
                throw new Refusal(401, "This server grants no gifted access.");
            case "delete-messages":
                return "<status>ok</status>";
            case "get-newspaper-radio":
                return radio(r);
            case "get-bloom-filter":
                return "<bf>" + emptyBloomFilter() + "</bf>";
            case "get-hotspot-status":
                return "<account-status sponsorship=\"" + hotspots.getOrDefault(r.t("CurrentMACAddress"), 0)
                        + "\" current-country=\"\" radiant-expiration=\"0\"/><call-interval>3600</call-interval>";
            case "get-hotzone-info":
                return "<sponsorship>0</sponsorship><hotzone-logo></hotzone-logo>";
            case "get-ad-splash-screen":
            case "get-order-screen-ad":
            case "get-ad-popup-banners":
            case "get-text-view-ad":
            case "get-ad-plastic-bag":
                return "";
            default:
                throw new Refusal(100, "Unknown request type " + r.type);
        }
    }

    private static String first(Req r, String... tags) {
        for (String tag : tags) {
            if (!r.t(tag).isEmpty()) {
                return r.t(tag);
            }
        }
        return "";
    }

    private String registration(Data.Activation a) {
        Data.Account acc = a.account;
        String user = acc.registered ? acc.login : acc.id;
        return "<service-name>" + esc(a.serviceName) + "</service-name><activation-number>" + a.number
                + "</activation-number><activation-id>" + a.id + "</activation-id><service-url>" + xmlUrl()
                + "</service-url><baseapplication-url>" + base + "portal/</baseapplication-url><user-name>" + esc(user)
                + "</user-name><user-profile><first-name>" + esc(acc.firstName) + "</first-name><last-name>" + esc(acc.lastName)
                + "</last-name><logon-name>" + esc(acc.registered ? acc.login : "") + "</logon-name><profile-photo-url>"
                + base + "images/avatar/64/" + (acc.firstName.isEmpty() ? "U" : acc.firstName.substring(0, 1)) + ".png</profile-photo-url></user-profile>";
    }

    private String baseUrls() {
        String[][] services = {
            {"online-view", base + "online/"},
            {"online-view-files", base + "resources/online-view-files.zip"},
            {"online-view-fonts", base + "resources/online-view-fonts.zip"},
            {"dialogs", base + "resources/dialogs.zip"},
            {"pdf-fonts-files", base + "resources/pdf-fonts-files.zip"},
            {"help-center", base + "help.html"},
        };
        StringBuilder sb = new StringBuilder();
        for (String[] s : services) {
            sb.append("<service name=\"").append(s[0]).append("\" version=\"1\"><url>").append(s[1]).append("</url></service>");
        }
        return sb.toString();
    }

    private String titles(Data.Account account) {
        StringBuilder sb = new StringBuilder("<basecontent-countries>");
        for (String iso : data.list("countries")) {
            sb.append("<country iso=\"").append(iso).append("\" name=\"").append(esc(data.get("country." + iso))).append("\">");
            for (String region : data.list("country." + iso + ".regions")) {
                sb.append("<region name=\"").append(esc(region)).append("\" display-name=\"").append(esc(region)).append("\"/>");
            }
            sb.append("</country>");
        }
        sb.append("</basecontent-countries><basecontent-categories>");
        for (String name : data.list("categories")) {
            String[] f = data.get("category." + name).split(",");
            if (f.length == 1) {
                sb.append("<category name=\"").append(name).append("\" display-name=\"").append(esc(f[0])).append("\">");
                for (String child : data.list("categories")) {
                    String[] c = data.get("category." + child).split(",");
                    if (c.length > 1 && c[1].equals(name)) {
                        sb.append("<category name=\"").append(child).append("\" display-name=\"").append(esc(c[0])).append("\"/>");
                    }
                }
                sb.append("</category>");
            }
        }
        // no publisher groups: a group would show its titles as one collapsed card
        sb.append("</basecontent-categories>");
        for (Data.Title t : data.titles.values()) {
            boolean subscribed = false;
            if (account != null) {
                for (Data.Order o : account.orders.values()) {
                    subscribed |= o.cid.equals(t.cid);
                }
            }
            // no title here is another's supplement: each names itself as its parent
            sb.append("<newspaper cid=\"").append(t.cid).append("\" parent-cid=\"").append(t.cid).append("\" title=\"").append(esc(t.title))
                    .append("\" reading-allowed=\"1\" printing-allowed=\"0\" export-allowed=\"0\" enable-smart=\"1\" image-background-color=\"")
                    .append(t.color).append("\" media=\"\" is-right-to-left=\"0\" rate=\"0\" schedule=\"").append(t.every == 1 ? "Daily" : t.every == 7 ? "Weekly" : "Monthly")
                    .append("\" subscribed=\"").append(subscribed ? 1 : 0).append("\" countryISOCode=\"").append(t.country)
                    .append("\" language=\"").append(esc(t.language)).append("\" languageISOCode=\"").append(t.lang)
                    .append("\" is-favorite=\"").append(account != null && account.favorites.contains(t.cid) ? 1 : 0)
                    .append("\" is-free=\"").append(t.free ? 1 : 0).append("\" is-language-supported=\"1\" type=\"").append(t.type)
                    .append("\" preview-width=\"").append(IssueFiles.PAGE_W).append("\" preview-height=\"").append(IssueFiles.PAGE_H).append("\">")
                    .append("<countries><country ISOCode=\"").append(t.country).append("\" name=\"").append(esc(data.get("country." + t.country)))
                    .append("\"><region name=\"").append(esc(t.region)).append("\"/></country></countries><basecontent-categories>");
            for (String c : t.categories) {
                sb.append("<category name=\"").append(c).append("\"/>");
            }
            sb.append("</basecontent-categories></newspaper>");
        }
        return sb.append("<FeaturedTitles>").append(data.get("featured")).append("</FeaturedTitles>").toString();
    }

    /** get-issues: the access check of one issue (result 0 available, 10 purchase needed, 7 refused or 7/202 not in the account's bundles). */
    private String issues(Req r) {
        Data.Account account = account(r);
        Data.Title t = data.titles.get(r.t("CID"));
        LocalDate date;
        try {
            date = LocalDate.parse(r.t("issueDate"));
        } catch (Exception e) {
            date = null;
        }
        StringBuilder sb = new StringBuilder("<issue cid=\"").append(esc(r.t("CID"))).append("\" date=\"").append(esc(r.t("issueDate"))).append("\" ");
        if (t == null || date == null || !t.hasIssue(date)) {
            return sb.append("result=\"7\" request-access-result=\"404\" result-description=\"IssueNotFound\" result-full-description=\"This issue is not available.\"/>").toString();
        }
        sb.append("issue-title=\"").append(esc(t.title)).append("\" price=\"").append(t.price).append("\" price-formatted=\"$").append(t.price).append("\" ");
        String issueId = Data.issueId(t.cid, date);
        if (data.hasAccess(account, t, date)) {
            if (account != null) {
                account.library.add(issueId);
            }
            return sb.append("result=\"0\" request-access-result=\"0\" result-description=\"OK\" result-full-description=\"\" issue-id=\"")
                    .append(issueId).append("\" activation-url=\"").append(esc(activationUrl(issueId, r.t("activation-number")))).append("\"/>").toString();
        }
        if ("1".equals(r.t("enable-purchase-confirmed")) && r.t("token").isEmpty()) {
            // a confirmed purchase is charged to the account's card; this server keeps no card
            return sb.append("result=\"7\" request-access-result=\"102\" result-description=\"NoValidCreditCard\" result-full-description=\"No payment is taken on this server: the account has no valid card.\"/>").toString();
        }
        if (!r.t("token").isEmpty()) {
            return sb.append("result=\"7\" request-access-result=\"401\" result-description=\"SubscriptionNotValid\" result-full-description=\"No payment is taken on this server: reading this issue needs a plan or bundle with this title.\"/>").toString();
        }
        if (account != null && !account.bundles.isEmpty()) {
            // the account's bundles hold other titles: this one is not in its subscription (the app offers the bundles that hold it)
            return sb.append("result=\"7\" request-access-result=\"202\" result-description=\"NotInSubscription\" result-full-description=\"This title is in none of the account's bundles.\"/>").toString();
        }
        return sb.append("result=\"10\" request-access-result=\"0\" result-description=\"PurchaseRequired\" result-full-description=\"This issue must be bought.\"/>").toString();
    }

    String activationUrl(String issueId, String activationNumber) {
        return base + "activation?issue=" + issueId + "&an=" + activationNumber;
    }

    private String profile(Data.Account a) {
        return "<first-name>" + esc(a.firstName) + "</first-name><last-name>" + esc(a.lastName) + "</last-name><logon-name>"
                + esc(a.login) + "</logon-name><personal-country-code>" + esc(a.country) + "</personal-country-code><country-code>"
                + esc(a.country) + "</country-code><account-status first-name=\"" + esc(a.firstName) + "\" last-name=\"" + esc(a.lastName)
                + "\" user-name=\"" + esc(a.registered ? a.login : "") + "\" logon-name=\"" + esc(a.registered ? a.login : "")
                + "\" profile-photo-url=\"\" user-registered-country=\"" + esc(a.country) + "\" show-print-subscriber-phone=\"0\" print-subscriber-phone-name=\"\"/>";
    }

    private String updateAccount(Req r, Data.Account a) {
        String plan = r.t("product-id");
        if (!plan.isEmpty()) {
            Data.Plan p = data.plans.get(plan);
            if (p == null) {
                return "<error-code>607</error-code><error-message>subscription not created</error-message><status>failed</status>";
            }
            if (!Data.isFree(p.price)) {
                return "<error-code>607</error-code><error-message>credit card required</error-message><status>failed</status>";
            }
            a.planId = plan;
        }
        if (!r.t("first-name").isEmpty()) {
            a.firstName = r.t("first-name");
        }
        if (!r.t("last-name").isEmpty()) {
            a.lastName = r.t("last-name");
        }
        if (!r.t("country-code").isEmpty()) {
            a.country = r.t("country-code");
        }
        if (a.registered && !r.t("password").isEmpty()) {
            a.password = r.t("password");
        }
        return "<status>ok</status>";
    }

    private String subscriptionStatus(Data.Account a) {
        Data.Plan p = data.plans.get(a.planId);
        StringBuilder sb = new StringBuilder("<account-status subscription-plan=\"").append(esc(p.name)).append("\" subscription-id=\"").append(p.id)
                .append("\" subscription-status=\"").append(a.orders.size()).append("\" remaining-free-credits=\"").append(p.credits)
                .append("\" trial=\"0\" expiration-date=\"\" is-unlimited-account=\"").append(p.unlimited ? 1 : 0)
                .append("\" allow-bookmarks=\"").append(a.registered ? 1 : 0).append("\" max-bookmarks=\"").append(a.registered ? 100 : 0).append("\"/><bundles>");
        String now = LocalDateTime.now(ZoneOffset.UTC).format(TIME);
        for (Data.UserBundle ub : a.bundles) {
            sb.append("<bundle bundle-id=\"").append(ub.bundle.id).append("\" user-bundle-id=\"").append(ub.userProductId)
                    .append("\" issue-start-date=\"").append(ub.start).append("\" issue-finish-date=\"").append(ub.end)
                    .append("\" is-free-trial-bundle=\"0\" finish-date=\"").append(ub.end.atTime(23, 59, 59).format(TIME))
                    .append("\" current-server-time=\"").append(now).append("\"/>");
        }
        return sb.append("</bundles>").toString();
    }

    private String bundles() {
        StringBuilder sb = new StringBuilder("<bundles>");
        for (Data.Bundle b : data.bundles.values()) {
            sb.append("<bundle product-id=\"").append(b.id).append("\" product-name=\"").append(esc(b.name)).append("\" product-type=\"").append(b.type)
                    .append("\" bundle-start-date=\"").append(LocalDate.now(ZoneOffset.UTC).format(DAY))
                    .append("\" issue-date-from=\"-30\" issue-date-from-type=\"d\" issue-date-to=\"0\" issue-date-to-type=\"d\" is-flexible=\"0\" is-renewable=\"0\" is-renewable-in-appstore=\"0\" is-subscription=\"0\" issues-limit=\"0\" currency=\"")
                    .append(b.currency).append("\" bundle-price=\"").append(b.price).append("\" prepaid-issues-expired-after=\"").append(b.expiresAfter).append("\"><cids>");
            for (String cid : b.cids) {
                sb.append("<item cid=\"").append(cid).append("\" price=\"").append(b.price).append("\" issue-date=\"").append(LocalDate.now(ZoneOffset.UTC).format(DAY)).append("\" issue-weekdays=\"AllDays\"/>");
            }
            sb.append("</cids></bundle>");
        }
        sb.append("</bundles><bundle-groups>");
        for (String group : data.list("bundle-groups")) {
            String[] f = group.split(":");
            sb.append("<bundle-group name=\"").append(esc(f[0])).append("\" bundleIds=\"").append(f[1].replace(';', ',')).append("\"/>");
        }
        return sb.append("</bundle-groups>").toString();
    }

    private String userBundles(Data.Account a) {
        StringBuilder sb = new StringBuilder();
        for (Data.UserBundle ub : a.bundles) {
            sb.append("<bundle-products><user-product-id>").append(ub.userProductId).append("</user-product-id><product-id>").append(ub.bundle.id)
                    .append("</product-id><product-name>").append(esc(ub.bundle.name)).append("</product-name><status>Active</status><renew-date>")
                    .append(ub.end).append("</renew-date><flexible-cids>");
            for (String cid : ub.bundle.cids) {
                sb.append("<cid>").append(cid).append("</cid>");
            }
            sb.append("</flexible-cids></bundle-products>");
        }
        return sb.toString();
    }

    private String purchaseBundle(Req r, Data.Account a) {
        Data.Bundle b = data.bundles.get(r.t("product-id"));
        if (b == null) {
            return "<status>Bundle not found</status>";
        }
        // the invoice (full price, discount, adjusted price) is of the titles asked for; a bundle of fixed titles, asked without them, has its price only
        String prices = (r.all("cid").isEmpty() ? "" : "<full-price>" + b.price + "</full-price><discount>0</discount><adjusted-price>" + b.price + "</adjusted-price>")
                + "<price>" + b.price + "</price>";
        if (!r.t("promocode").isEmpty()) {
            return "<status>Promocode not applied: this server knows no promotion codes.</status>" + prices;
        }
        if (!"1".equals(r.t("confirmed"))) {
            return "<status>Confirm</status>" + prices;
        }
        if (!Data.isFree(b.price)) {
            return "<status>credit card required</status>" + prices;
        }
        Data.UserBundle ub = new Data.UserBundle();
        ub.userProductId = data.nextId();
        ub.bundle = b;
        ub.start = LocalDate.now(ZoneOffset.UTC).minusDays(30);
        ub.end = LocalDate.now(ZoneOffset.UTC).plusMonths(Integer.parseInt(b.expiresAfter.replace("m", "")));
        a.bundles.add(ub);
        return "<status>OK: " + esc(b.name) + "</status>" + prices;
    }

    private String radio(Req r) {
        Data.Title t = title(r.t("cid"));
        LocalDate date = LocalDate.parse(r.t("issueDate"));
        if (!t.hasIssue(date) || !data.hasAccess(account(r), t, date)) {
            throw new Refusal(401, "Access denied.");
        }
        IssueFiles files = new IssueFiles(t, date);
        StringBuilder sb = new StringBuilder("<issue free-play-duration=\"0\" free-articles=\"0\" vote-disabled=\"0\"/><page-image-url>")
                .append(esc(base + "thumbnail?cid=" + t.cid + "&date=" + date.format(DAY) + "&v=0")).append("</page-image-url><pages>");
        for (int n = 1; n <= t.pages; n++) {
            sb.append("<page page-number=\"").append(n).append("\" page-name=\"").append(n).append("\" page-width=\"").append(IssueFiles.PAGE_W)
                    .append("\" page-height=\"").append(IssueFiles.PAGE_H).append("\"/>");
        }
        sb.append("</pages><sections><section name=\"News\"><articles>");
        for (int n = 1; n <= t.pages; n++) {
            for (IssueFiles.Article a : files.articles(n)) {
                int[] votes = data.votes.getOrDefault(a.key, new int[2]);
                sb.append("<article article-id=\"").append(a.aid).append("\" article-id-long=\"").append(a.key).append("\" article-key=\"").append(a.key)
                        .append("\" title=\"").append(esc(a.title)).append("\" article-x=\"").append(a.x).append("\" article-y=\"").append(a.y)
                        .append("\" article-width=\"").append(a.w).append("\" article-height=\"").append(a.h).append("\" picture-url=\"")
                        .append(esc(base + "thumbnail?regionguid=" + a.regionId + "&file=1")).append("\" picture-width=\"200\" picture-height=\"133\" user-vote=\"0\" like-it-votes=\"")
                        .append(votes[0]).append("\" hate-it-votes=\"").append(votes[1]).append("\" page-number=\"").append(n)
                        .append("\" article-audio-url=\"").append(esc(base + "audio/" + a.key + ".wav")).append("\"/>");
            }
        }
        return sb.append("</articles></section></sections>").toString();
    }

    /** An article's read-aloud audio: one second of silence, 8 kHz 8-bit mono WAV. */
    private static byte[] silence() {
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(n).putInt(n).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) 128);
        }
        return b.array();
    }

    /** A bloom filter of no hotspots, serialized as HotzoneController reads it (CRC fold, 1/rate, count, bits). */
    private static String emptyBloomFilter() {
        int entries = 1, inverseRate = 100;
        double bitsPerElement = -(Math.log(1.0 / inverseRate) / 0.480453013918201);
        int bitCount = (int) (entries * bitsPerElement);
        byte[] bits = new byte[bitCount / 8 + (bitCount % 8 != 0 ? 1 : 0)];
        CRC32 crc = new CRC32();
        crc.update(bits);
        long cs = crc.getValue();
        ByteBuffer buffer = ByteBuffer.allocate(8 + bits.length);
        buffer.putShort((short) ((cs ^ (cs >> 16)) & 0xffff)).putShort((short) inverseRate).putInt(entries).put(bits);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    // ---- JSON API

    private Data.Account tokenAccount(Map<String, String> q) {
        return q.get("accessToken") == null ? null : data.tokens.get(q.get("accessToken"));
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private void json(HttpExchange ex, String method, Map<String, String> q, String body) throws IOException {
        method = method.replaceAll("/+$", "");
        String out;
        int code = 200;
        if (method.equals("auth")) {
            Data.Account a = data.tickets.get(q.getOrDefault("ticket", ""));
            if (a == null) {
                sendJson(ex, 401, "{\"Message\":\"Unknown ticket\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            data.tokens.put(token, a);
            sendJson(ex, 200, "{\"Token\":" + jsonStr(token) + ",\"ExpiresIn\":3600}");
            return;
        }
        if (method.equals("auth/RecoverPassword")) {
            Data.Account a = data.findLogin(field(body, "logonName"));
            sendJson(ex, a == null ? 404 : 200, a == null ? "{\"Message\":\"No account has this user name.\"}"
                    : "{\"Message\":\"Password instructions were sent to " + a.login.replace("\"", "") + ".\"}");
            return;
        }
        if (method.startsWith("ExternalAuth/")) {
            externalAuth(ex, method.substring("ExternalAuth/".length()), body);
            return;
        }
        Data.Account a = tokenAccount(q);
        if (a == null) {
            sendJson(ex, 401, "{\"Message\":\"The access token is not valid.\"}");
            return;
        }
        switch (method) {
            case "preload":
                out = "{\"UserName\":" + jsonStr(a.registered ? a.login : "") + ",\"IsAuthenticated\":" + a.registered
                        + ",\"FirstName\":" + jsonStr(a.firstName) + ",\"LastName\":" + jsonStr(a.lastName) + ",\"Bookmarks\":[]}";
                break;
            case "TopNewsFeed/GetFeed": {
                int max = parseInt(q.getOrDefault("maxItems", "80"), 80);
                StringBuilder sb = new StringBuilder("{\"Items\":[");
                int count = 0;
                for (Data.Title t : data.titles.values()) {
                    LocalDate d = t.dates().get(0);
                    for (IssueFiles.Article art : new IssueFiles(t, d).articles(1)) {
                        if (count++ >= max) {
                            break;
                        }
                        sb.append(count > 1 ? "," : "").append("{\"Id\":").append(jsonStr(art.key)).append(",\"Title\":").append(jsonStr(art.title))
                                .append(",\"CID\":").append(jsonStr(t.cid)).append(",\"Publication\":").append(jsonStr(t.title))
                                .append(",\"IssueDate\":").append(jsonStr(d + "T00:00:00")).append(",\"Text\":").append(jsonStr(String.join("\n", art.paragraphs))).append("}");
                    }
                }
                out = sb.append("]}").toString();
                break;
            }
            case "user/getlatestreadissues": {
                StringBuilder sb = new StringBuilder("[");
                for (String issueId : a.library) {
                    LocalDate d = LocalDate.parse(issueId.substring(4, 12), DAY);
                    sb.append(sb.length() > 1 ? "," : "").append("{\"cid\":").append(jsonStr(issueId.substring(0, 4))).append(",\"w\":")
                            .append(IssueFiles.PAGE_W).append(",\"h\":").append(IssueFiles.PAGE_H).append(",\"d\":").append(jsonStr(d.toString())).append("}");
                }
                out = sb.append("]").toString();
                break;
            }
            case "ReadArticles/Add":
                a.read.add(body);
                sendJson(ex, 204, "");
                return;
            case "pagesmetadata": {
                String issueId = q.getOrDefault("issue", "");
                Data.Title t = issueId.length() >= 12 ? data.titles.get(issueId.substring(0, 4)) : null;
                if (t == null) {
                    sendJson(ex, 404, "{\"Message\":\"Unknown issue\"}");
                    return;
                }
                IssueFiles files = new IssueFiles(t, LocalDate.parse(issueId.substring(4, 12), DAY));
                StringBuilder sb = new StringBuilder("[");
                for (String p : q.getOrDefault("pagenumbers", "1").split(",")) {
                    int n = parseInt(p, 0);
                    sb.append(sb.length() > 1 ? "," : "").append("{\"PageNumber\":").append(n).append(",\"Articles\":[");
                    if (n >= 1 && n <= t.pages) {
                        boolean firstArticle = true;
                        for (IssueFiles.Article art : files.articles(n)) {
                            int[] votes = data.votes.getOrDefault(art.key, new int[2]);
                            sb.append(firstArticle ? "" : ",").append("{\"RegionId\":").append(jsonStr(art.regionId)).append(",\"ArticleId\":").append(jsonStr(art.key))
                                    .append(",\"Comments\":0,\"LikeIt\":").append(votes[0]).append(",\"HateIt\":").append(votes[1]).append(",\"BookmarkId\":null}");
                            firstArticle = false;
                        }
                    }
                    sb.append("]}");
                }
                out = sb.append("]").toString();
                break;
            }
            case "articles/GetArticleInfo": {
                String key = q.getOrDefault("articleid", "");
                Data.Title t = key.length() >= 12 ? data.titles.get(key.substring(0, 4)) : null;
                if (t == null) {
                    sendJson(ex, 404, "{\"Message\":\"Unknown article\"}");
                    return;
                }
                LocalDate d = LocalDate.parse(key.substring(4, 12), DAY);
                out = "{\"CID\":" + jsonStr(t.cid) + ",\"IssueDate\":" + jsonStr(d + "T00:00:00") + ",\"Title\":" + jsonStr(t.title) + "}";
                break;
            }
            default:
                code = 404;
                out = "{\"Message\":" + jsonStr("Unknown method " + method) + "}";
        }
        sendJson(ex, code, out);
    }

    private void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private Data.Account socialAccount(String provider, String id, String email, String first, String last) {
        String login = email == null || email.isEmpty() ? provider + ":" + id : email;
        Data.Account a = data.findLogin(login);
        if (a == null) {
            a = data.register(login, UUID.randomUUID().toString(), first, last);
            if (a == null) {
                a = data.findLogin(login);
            }
        }
        return a;
    }

    /** Sign-in through another provider: the provider's token or person stands for the account; the answer is a key for register-by-key. */
    private void externalAuth(HttpExchange ex, String method, String body) throws IOException {
        switch (method) {
            case "GetSocialNetworks":
                sendJson(ex, 200, "{\"Networks\":[{\"Id\":\"facebook\",\"DisplayName\":\"Facebook\",\"IconUrl\":" + jsonStr(base + "images/social/64/f.png")
                        + "},{\"Id\":\"google\",\"DisplayName\":\"Google\",\"IconUrl\":" + jsonStr(base + "images/social/64/g.png") + "}]}");
                return;
            case "AuthorizeToken":
            case "AuthPerson": {
                String provider = field(body, "provider");
                String id = method.equals("AuthPerson") ? field(body, "Id") : field(body, "token");
                if (provider.isEmpty() || id.isEmpty()) {
                    sendJson(ex, 400, "{\"Message\":\"A provider and a token are needed.\"}");
                    return;
                }
                Data.Account a = socialAccount(provider, id, field(body, "Email"), field(body, "FirstName"), field(body, "LastName"));
                String key = UUID.randomUUID().toString();
                data.authKeys.put(key, a);
                sendJson(ex, 200, "{\"authKey\":" + jsonStr(key) + "}");
                return;
            }
            default:
                sendJson(ex, 404, "{\"Message\":\"Unknown method\"}");
        }
    }

    // ---- files

    private void thumbnail(HttpExchange ex, Map<String, String> q) throws IOException {
        Data.Title t = data.titles.get(q.getOrDefault("cid", ""));
        if (t == null) {
            String word = q.containsKey("regionguid") ? "Photo" : "Image";
            int w = parseInt(q.getOrDefault("width", "200"), 200);
            send(ex, 200, "image/jpeg", IssueFiles.encode(IssueFiles.plain(w, parseInt(q.getOrDefault("height", ""), w * 2 / 3), new Color(0x607D8B), word), "jpg"));
            return;
        }
        LocalDate date = t.dates().get(0);
        if (q.containsKey("date")) {
            try {
                date = LocalDate.parse(q.get("date").replace("-", ""), DAY);
            } catch (Exception e) {
                send(ex, 404, "text/plain", "No such issue".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        int page = Math.max(1, Math.min(t.pages, parseInt(q.getOrDefault("page", "1"), 1)));
        int width = parseInt(q.getOrDefault("width", ""), 0);
        int height = parseInt(q.getOrDefault("height", ""), 0);
        if (width == 0 && height > 0) {
            width = height * IssueFiles.PAGE_W / IssueFiles.PAGE_H;
        }
        send(ex, 200, "image/jpeg", IssueFiles.encode(new IssueFiles(t, date).page(page, width), "jpg"));
    }

    /** The issue of an issue id, or null. */
    private IssueFiles issue(String issueId) {
        if (issueId == null || issueId.length() < 12) {
            return null;
        }
        Data.Title t = data.titles.get(issueId.substring(0, 4));
        try {
            LocalDate date = LocalDate.parse(issueId.substring(4, 12), DAY);
            return t != null && t.hasIssue(date) ? new IssueFiles(t, date) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean allowed(IssueFiles files, String activationNumber) {
        Data.Activation a = activationNumber == null ? null : data.activations.get(activationNumber);
        return a != null && data.hasAccess(a.account, files.title, files.date);
    }

    private void activation(HttpExchange ex, Map<String, String> q) throws IOException {
        IssueFiles files = issue(q.get("issue"));
        String an = q.getOrDefault("an", "");
        String answer = files == null
                ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><ActivationResponse xmlns=\"http://tempuri.org/\"><StatusCode>ActivationFailed</StatusCode></ActivationResponse>"
                : files.activation(base + "files/", an, allowed(files, an));
        if (files != null && allowed(files, an)) {
            synchronized (data) {
                data.activations.get(an).account.library.add(files.issueId);
            }
        }
        send(ex, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void issueFile(HttpExchange ex, String rest, Map<String, String> q) throws IOException {
        String[] parts = rest.split("/");
        IssueFiles files = parts.length == 2 ? issue(parts[0]) : null;
        if (files == null) {
            send(ex, 404, "text/plain", "No such issue".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!allowed(files, q.get("an"))) {
            send(ex, 403, "text/plain", "Access denied".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] zip;
        switch (parts[1]) {
            case "layout": zip = files.layoutZip(); break;
            case "pages": zip = files.pagesZip(); break;
            case "index": zip = files.indexZip(); break;
            case "zooms": zip = files.zoomsZip(); break;
            default:
                // No PDF edition is made here: the reader takes its image path (PdfDocument.IS_SUPPORTED is false).
                send(ex, 404, "text/plain", "No PDF edition".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "application/zip", zip);
    }

    /** The resource zips the app unpacks (plain pages naming what they stand for). */
    private byte[] resourceZip(String key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body><div id=\"content\">%s</div></body></html>";
        switch (key) {
            case "online-view-files":
                IssueFiles.put(zip, "ftvhtmlmain.html", String.format(page, "Articles", "Articles").getBytes(StandardCharsets.UTF_8));
                IssueFiles.put(zip, "popups.html", String.format(page, "Popups", "").getBytes(StandardCharsets.UTF_8));
                IssueFiles.put(zip, "help.html", String.format(page, "Help", "Help: pick a title in the store, order an issue and read it in My Library.").getBytes(StandardCharsets.UTF_8));
                IssueFiles.put(zip, "styles/style.css", "body{font-family:serif;margin:1em}".getBytes(StandardCharsets.UTF_8));
                break;
            case "dialogs":
                IssueFiles.put(zip, "alert3.html", String.format(page, "Alert", "").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                IssueFiles.put(zip, "fonts/README.txt", "No extra fonts: the system fonts are used.".getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** The RSS feed: the front-page articles of each title's latest issue. */
    private String rss() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel featured=\"true\"><title>Latest news</title>");
        DateTimeFormatter rfc = DateTimeFormatter.RFC_1123_DATE_TIME;
        for (Data.Title t : data.titles.values()) {
            LocalDate d = t.dates().get(0);
            for (IssueFiles.Article a : new IssueFiles(t, d).articles(1)) {
                sb.append("<item><title>").append(esc(a.title)).append("</title><creator>").append(esc(t.title)).append("</creator><category>")
                        .append(esc(data.get("category." + t.categories[0]).split(",")[0])).append("</category><country>").append(t.country)
                        .append("</country><pubDate>").append(d.atStartOfDay(ZoneOffset.UTC).format(rfc)).append("</pubDate><thumbnailUrl>")
                        .append(esc(base + "thumbnail?regionguid=" + a.regionId + "&width=120")).append("</thumbnailUrl><storyimageUrl>")
                        .append(esc(base + "thumbnail?regionguid=" + a.regionId + "&width=600")).append("</storyimageUrl><description>")
                        .append(esc(a.paragraphs.get(0))).append("</description><story_content>").append(esc(String.join("\n", a.paragraphs)))
                        .append("</story_content><link>").append(esc(base + "portal/?article=" + a.key)).append("</link></item>");
            }
        }
        return sb.append("</channel></rss>").toString();
    }
}
