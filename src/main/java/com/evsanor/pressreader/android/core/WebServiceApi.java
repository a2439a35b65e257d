/*
 * Wraps the app's XML and JSON web-service calls in static methods that block until the server
 * answers. Most methods follow the same pattern: create an HttpRequestHelper for a named method,
 * put request XML in extraXml, and register android.sax listeners on responseElement that write
 * into local holders, lists or maps. They then call send and return what the listeners collected.
 * A shared ExpiringCache keyed by request body or URL keeps auth tickets, tokens, preload data,
 * registration profiles and accounts, each with its own expiry time. Thumbnail and images URLs are
 * kept in separate per-service static maps. The calls depend on each other: getPreloadData needs
 * getAuthToken, which needs getAuthTicket, so one preload call can trigger up to three network
 * requests.
 */
package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.Edition;
import com.evsanor.pressreader.android.core.catalog.IssueInfo;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.KeyValue;
import com.evsanor.pressreader.android.core.catalog.SimpleTitledItem;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.catalog.Subscription;
import com.evsanor.pressreader.android.core.catalog.TitledItem;
import com.evsanor.pressreader.android.core.db.ServiceTable;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.core.util.XmlNode;
import com.evsanor.pressreader.android.core.xml.json.JsonWebRequest;
import com.evsanor.pressreader.android.core.xmlmodel.ClipInfo;
import com.evsanor.pressreader.android.core.xmlmodel.IssueEntry;
import com.evsanor.pressreader.android.core.xmlmodel.ViewConfig;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.iap.PurchaseInfo;
import com.evsanor.pressreader.android.registration.NotValidCCException;
import com.evsanor.pressreader.android.registration.PlanConfigLoader;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.UpdateSubscriptionException;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;

/**
 * Holds only static methods; the private constructor below keeps it from being instantiated.
 */
public class WebServiceApi {

    /**
     * Keyed by the service URL, or "DEFAULT" for a null service or empty URL. Only non-empty lists
     * are stored, so a failed or empty lookup is retried on the next call.
     */
    private static final HashMap<String, List<String>> thumbnailUrlCache = new HashMap<String, List<String>>();
    /**
     * Keyed by the service URL, or the service name when the URL is empty. A value is stored even
     * when the request fails, so the fallback URL then stays cached for the life of the process.
     */
    private static final HashMap<String, String> imagesUrlCache = new HashMap<String, String>();
    /**
     * Holds values of different types (String tickets and tokens, JsonElement, SparseArray,
     * Account) side by side. Each caller casts what it reads back, according to the kind of key it
     * used.
     */
    private static final ExpiringCache<Object> responseCache = new ExpiringCache<Object>();

    /**
     * Shared instance used only by the renew-date listener in getUserBundles; other methods call
     * createDateFormat or build their own formatter.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Serializes getPreloadData, so a second caller waits and can then read the value the first
     * caller cached.
     */
    private static final Object cacheLock = new Object();

    private WebServiceApi() {
    }

    /**
     * Filled by updateAccount: status holds the text of the response's status element, and errors
     * holds code/message pairs in response order.
     */
    public static final class UpdateAccountResult {
        public String status;
        public List<Pair<Integer, String>> errors;
    }

    /**
     * Returns a fresh formatter on each call, so callers never share parsing state with each other
     * or with the static dateFormat.
     */
    private static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * Trims the shared response cache with -1; the per-service thumbnail and images maps are not
     * touched.
     */
    public static void clearCache() {
        responseCache.entries.trimToSize(-1);
    }

    /**
     * Returns the auth ticket for a service, from the cache unless forceUpdate is true. The cache
     * key is the full request body, so each service gets its own entry.
     */
    public static String getAuthTicket(boolean forceUpdate, Service service) {
        final Holder<String> ticket = new Holder<String>();
        // Default expiry is one hour from now. It applies when the response has no expiration-date
        // or that date cannot be parsed.
        final Holder<Long> expiryDate = new Holder<Long>(new Date().getTime() + DateUtils.HOUR_IN_MILLIS);

        final HttpRequestHelper request = new HttpRequestHelper("get-auth-ticket");
        // The key is built before any listener is attached and from the same helper, so a cache
        // hit returns before the request is sent.
        String cacheKey = request.buildRequestBody(service);
        if (!forceUpdate) {
            String value = (String) responseCache.get(cacheKey);
            if (value != null) {
                return value;
            }
        }

        // Any failure while sending or parsing is printed and swallowed, so the method returns
        // null or whatever the listeners had set before the failure.
        try {
            request.responseElement.getChild("auth-ticket").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    ticket.value = body;
                }
            });
            request.responseElement.getChild("expiration-date").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // Expiration dates arrive as "yyyy-MM-dd HH:mm:ss" in GMT. They are parsed
                    // with a per-call formatter fixed to that zone, so the stored millisecond
                    // value does not depend on the device time zone.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    try {
                        expiryDate.value = dateFormat.parse(body).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            request.send(service);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Only a non-empty ticket is cached, so an empty or missing ticket leads to a fresh
        // request on the next call.
        if (ticket.value != null && ticket.value.length() > 0) {
            responseCache.put(cacheKey, expiryDate.value, ticket.value);
        }
        return ticket.value;
    }

    /**
     * Exchanges the cached or freshly fetched ticket for a JSON token at the online view base URL.
     * It returns null when there is no ticket, no base URL, a non-200 response, or an exception.
     */
    public static String getAuthToken(final Service service) {
        final String ticket = getAuthTicket(false, service);
        if (TextUtils.isEmpty(ticket)) {
            return null;
        }

        String baseUrl = OnlineResource.onlineView.getBaseUrl(service);
        // The URL carries the ticket and the normalized language of the default locale. Because
        // the URL is also the cache key, a new ticket or a locale change misses the cache and
        // fetches a new token.
        String url = (TextUtils.isEmpty(baseUrl)) ? null : baseUrl + String.format("auth/?ticket=%s&lng=%s", ticket, Language.normalizeCode(Locale.getDefault().getLanguage()));
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String value = (String) responseCache.get(url);
        if (value != null) {
            return value;
        }

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 skips parsing and falls through to the final return
                // null, and nothing is cached.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    try {
                        StringBuilder builder = new StringBuilder();
                        String line;

                        // readLine drops line breaks, which is harmless here because the joined
                        // text is parsed as one JSON object.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                        JSONObject json = new JSONObject(builder.toString());
                        // org.json optString yields an empty string when Token is absent. In that
                        // case nothing is cached and the empty string is returned, which callers
                        // treat as empty through TextUtils.isEmpty.
                        value = json.optString("Token");
                        if (value != null && value.length() > 0) {
                            // ExpiresIn is in seconds and is turned into milliseconds. For
                            // example, 3600 gives an expiry of now plus 3,600,000 ms. A missing
                            // ExpiresIn reads as 0, so the expiry is set to the current time.
                            responseCache.put(url, new Date().getTime() + json.optInt("ExpiresIn") * 1000, value);
                        }

                        // The ticket and the token stay out of the log
                        AppLogger.instance.verbose("JSON Web-Services", "auth [RQ]:\n" + baseUrl + "auth/");
                        AppLogger.instance.verbose("JSON Web-Services", "auth [RS]: token "
                                + (TextUtils.isEmpty(value) ? "missing" : "received"));

                        return value;
                    } finally {
                        reader.close();
                    }
                }
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the service's thumbnail base URLs, fetched once per key and kept in
     * thumbnailUrlCache.
     */
    public static List<String> getThumbnailUrls(Service service) {
        String key = "DEFAULT";
        if (service != null && !TextUtils.isEmpty(service.url)) {
            key = service.url;
        }

        // The key is checked again inside the lock, so callers that waited on the lock do not
        // repeat a request a previous holder already completed.
        if (!thumbnailUrlCache.containsKey(key)) {
            synchronized (thumbnailUrlCache) {
                if (!thumbnailUrlCache.containsKey(key)) {
                    try {
                        final List<String> urls = new ArrayList<String>();

                        HttpRequestHelper request = new HttpRequestHelper("get-thumbnail-urls");
                        request.strictService = false;
                        // Each thumbnailUrl element under thumbnailUrls adds its text to the list
                        // in response order.
                        request.responseElement.getChild("thumbnailUrls").getChild("thumbnailUrl").setEndTextElementListener(new EndTextElementListener() {
                            @Override
                            public void end(String body) {
                                urls.add(body);
                            }
                        });
                        request.send(service);

                        // An empty result is not stored, so the next call sends the request again.
                        if (!urls.isEmpty()) {
                            thumbnailUrlCache.put(key, urls);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Returns null when no list is cached, for example after a failed or empty response.
        return thumbnailUrlCache.get(key);
    }

    /**
     * Returns the images base URL for a service, using the registry default when service is null.
     * Only the first successful or failed attempt per key goes to the network.
     */
    public static String getImagesUrl(Service service) {
        if (service == null) {
            service = ServiceRegistry.getDefault();
        }

        String key = service.url;
        if (TextUtils.isEmpty(key)) {
            key = service.name;
        }

        if (!imagesUrlCache.containsKey(key)) {
            synchronized (imagesUrlCache) {
                if (!imagesUrlCache.containsKey(key)) {
                    // The holder starts with a preset URL, which is what gets cached if the
                    // request throws or the response lacks images-url.
                    final Holder<String> imagesUrl = new Holder<String>("http://cache-styles.newsstand.example/res/v480/images/");
                    try {
                        HttpRequestHelper request = new HttpRequestHelper("get-images-url");
                        request.responseElement.getChild("images-url").setEndTextElementListener(new EndTextElementListener() {
                            @Override
                            public void end(String body) {
                                imagesUrl.value = body;
                            }
                        });

                        request.send(service);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Stored unconditionally, so later calls for this key never retry the request.
                    imagesUrlCache.put(key, imagesUrl.value);
                }
            }
        }
        return imagesUrlCache.get(key);
    }

    /**
     * Lists the available issues of a title, newest first. The cid is inserted into the CID
     * element without escaping.
     */
    public static List<IssueInfo> getIssueDates(String cid, Service service) {
        String params = "<CID>" + cid + "</CID>";

        final List<IssueInfo> dates = new ArrayList<IssueInfo>();
        final Holder<IssueInfo> dateHolder = new Holder<IssueInfo>();

        dates.clear();

        HttpRequestHelper request = new HttpRequestHelper("get-issue-dates");
        request.extraXml = params;
        Element dateElement = request.responseElement.getChild("date");
        // Each date element gets a new IssueInfo, added to the list as soon as the element starts.
        // The end-text listener below then fills its date through the shared holder.
        dateElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                dateHolder.value = new IssueInfo();

                // The name comes from expunge-id when that attribute exists; only otherwise is
                // expunge-version tried. If neither is present, the name is left at its default.
                int index = attributes.getIndex("expunge-id");
                if (index != -1) {
                    dateHolder.value.name = attributes.getValue("expunge-id");
                } else {
                    index = attributes.getIndex("expunge-version");

                    if (index != -1) {
                        dateHolder.value.name = attributes.getValue("expunge-version");
                    }
                }

                try {
                    // Integer.parseInt throws NumberFormatException for a missing or non-numeric
                    // issue-version, and the number then keeps its default.
                    dateHolder.value.number = Integer.parseInt(attributes.getValue("issue-version"));
                } catch (NumberFormatException e) {
                    //ignore
                }
                dates.add(dateHolder.value);
            }
        });
        dateElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    // The element text is a yyyy-MM-dd date. If parsing fails, the entry stays in
                    // the list with its date unset.
                    dateHolder.value.date = createDateFormat().parse(body);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        request.send(service);

        final Comparator comparator = new Comparator<IssueInfo>() {
            @Override
            public int compare(IssueInfo o1, IssueInfo o2) {
                // Compares o2 to o1, so the list sorts in descending date order.
                return o2.date.compareTo(o1.date);
            }
        };
        Collections.sort(dates, comparator);

        return dates;
    }

    /**
     * Fetches the attributes of one issue and any purchasable products. The year argument is sent
     * as the CID element and the date as issueDate in yyyy-MM-dd form.
     */
    public static GetIssuesResponse getIssues(String year, Date date, boolean supplement, Service service,
                                              PurchaseInfo purchaseInfo) {
        final HashMap<String, String> issue = new HashMap<String, String>();

        final String requestDate = createDateFormat().format(date);
        String extraXml = "<CID>" + year + "</CID>"
                + "<issueDate>" + requestDate + "</issueDate>"
                + (supplement ? "<include-supplements>1</include-supplements>" : "");

        String purchaseSku = null, purchaseToken = null;
        // When Google Play is enabled, google-store is always sent. The sku and token are added
        // only when both are non-null, and userid only when it is non-empty.
        if (PressReaderApplication.instance.getAppConfig().enableGooglePlay) {
            extraXml += "<google-store>1</google-store>";
            if (purchaseInfo != null) {
                purchaseSku = purchaseInfo.sku;
                purchaseToken = purchaseInfo.token;

                if (purchaseSku != null && purchaseToken != null) {
                    extraXml += String.format("<sku>%s</sku>", purchaseSku);
                    extraXml += String.format("<token>%s</token>", purchaseToken);

                    if (!TextUtils.isEmpty(purchaseInfo.userId)) {
                        extraXml += String.format("<userid>%s</userid>", purchaseInfo.userId);
                    }
                }
            }
        }

        final List<IapProduct> products = new LinkedList<IapProduct>();

        HttpRequestHelper request = new HttpRequestHelper("get-issues");
        request.extraXml = extraXml;
        // Every attribute of the issue element is copied into the map under its local name. A
        // second issue element would overwrite keys that both share.
        request.responseElement.getChild("issue").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    issue.put(attributes.getLocalName(i), attributes.getValue(i));
                }
            }
        });

        request.responseElement.getChild("products").getChild("product-id").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                IapProduct product = new IapProduct(
                        attributes.getValue("product-name"),
                        attributes.getValue("sku"),
                        "1".equals(attributes.getValue("is-subscription")),
                        "1".equals(attributes.getValue("non-consumable")),
                        "1".equals(attributes.getValue("is-renewable")),
                        attributes.getValue("back-issues"));
                Date expiryDate = product.expiryDate;
                // A product is kept when it is not time-limited, has no expiry date, or the
                // requested issue date is after its expiry date. Otherwise it is dropped.
                if (!product.timeLimited || expiryDate == null || date.after(expiryDate)) {
                    products.add(product);
                }
            }
        });

        request.send(service);

        // Products are returned only when at least one was kept and no purchase sku or token was
        // sent. For example, a call carrying both sku and token gets null products even if the
        // server listed some.
        return new GetIssuesResponse(
                issue,
                products.size() <= 0 || purchaseSku != null || purchaseToken != null ? null : products,
                service);
    }

    /**
     * Reports whether an issue can be opened, asking the server to confirm the purchase. The
     * result starts as true and becomes false only when an issue element has result "7", so a
     * failed request reports the issue as available.
     */
    public static boolean checkIssuePurchase(String cid, Date date, boolean includeSupplements, final Holder<String> message, final Service service) {
        final String requestDate = createDateFormat().format(date);
        String extraXml = "<CID>" + cid + "</CID>"
                + "<issueDate>" + requestDate + "</issueDate>"
                + "<enable-purchase-confirmed>1</enable-purchase-confirmed>"
                + (includeSupplements ? "<include-supplements>1</include-supplements>" : "");

        final Holder<Boolean> available = new Holder<Boolean>(true);

        HttpRequestHelper request = new HttpRequestHelper("get-issues");
        request.extraXml = extraXml;
        request.responseElement.getChild("issue").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                if ("7".equals(attributes.getValue("result"))) {
                    available.value = false;
                }

                // For request-access-result "102", a localized message is set and
                // NotValidCCException is thrown from the listener. For "103", only the message is
                // set. Otherwise the message is the server's full description.
                if ("102".equals(attributes.getValue("request-access-result"))) {
                    message.value = PressReaderApplication.instance.getString(R.string.error_request_access_result_102);
                    throw new NotValidCCException(attributes.getValue("result-full-description"));
                } else if ("103".equals(attributes.getValue("request-access-result"))) {
                    message.value = PressReaderApplication.instance.getString(R.string.error_request_access_result_103);
                } else {

                    message.value = attributes.getValue("result-full-description");
                    // A description equal to "Archived issue buying required", compared without
                    // regard to case, also raises NotValidCCException.
                    if (message.value.equalsIgnoreCase("Archived issue buying required")) {
                        throw new NotValidCCException(message.value);
                    }
                }
            }
        });

        try {
            request.send(service);
        } catch (NotValidCCException e) {
            throw e;
        } catch (AssertionError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return available.value;
    }

    /**
     * Does the same request and message mapping as checkIssuePurchase but never throws
     * NotValidCCException; every failure is printed and swallowed.
     */
    public static boolean checkIssuePurchaseQuietly(String cid, Date date, boolean includeSupplements, final Holder<String> message, final Service service) {
        final String requestDate = createDateFormat().format(date);
        String extraXml = "<CID>" + cid + "</CID>"
                + "<issueDate>" + requestDate + "</issueDate>"
                + "<enable-purchase-confirmed>1</enable-purchase-confirmed>"
                + (includeSupplements ? "<include-supplements>1</include-supplements>" : "");

        final Holder<Boolean> available = new Holder<Boolean>(true);

        HttpRequestHelper request = new HttpRequestHelper("get-issues");
        request.extraXml = extraXml;
        request.responseElement.getChild("issue").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                if ("7".equals(attributes.getValue("result"))) {
                    available.value = false;
                }

                if ("102".equals(attributes.getValue("request-access-result"))) {
                    message.value = PressReaderApplication.instance.getString(R.string.error_request_access_result_102);
                } else if ("103".equals(attributes.getValue("request-access-result"))) {
                    message.value = PressReaderApplication.instance.getString(R.string.error_request_access_result_103);
                } else {

                    message.value = attributes.getValue("result-full-description");
                }
            }
        });

        try {
            request.send(service);
        } catch (AssertionError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return available.value;
    }

    /**
     * An empty list returns at once without a request. Each id becomes one self-closing message
     * element, so ids 5 and 9 give <message id='5'/><message id='9'/>.
     */
    public static void deleteMessages(Service service, List<Long> messages) {
        if (messages.size() == 0) {
            return;
        }
        StringBuilder buffer = new StringBuilder();
        for (long i : messages) {
            buffer.append("<message id='").append(i).append("'/>");
        }
        HttpRequestHelper request = new HttpRequestHelper("delete-messages");
        request.extraXml = buffer.toString();
        request.send(service);
    }

    /**
     * Sends the bundle request with confirmed set to 0, no main title and no promo code.
     */
    public static TitledItem purchaseBundle(int bundleId, List<Pair<String, Date>> bundleItems) {
        return requestPurchaseBundle(bundleId, false, bundleItems, null, null);
    }

    /**
     * Sends the bundle request with confirmed set to 1, marking mainTitle and passing the promo
     * code.
     */
    public static TitledItem purchaseBundleWithPromo(int bundleId, List<Pair<String, Date>> bundleItems, String mainTitle, String promocode) {
        return requestPurchaseBundle(bundleId, true, bundleItems, mainTitle, promocode);
    }

    /**
     * Builds and sends a purchase-bundle request with the default service and authentication. The
     * result type depends on whether bundle items are given, and request failures are not caught
     * here.
     */
    private static TitledItem requestPurchaseBundle(int bundleId, boolean confirm, List<Pair<String, Date>> bundleItems, String mainTitle, String promocode) {
        HttpRequestHelper request = new HttpRequestHelper("purchase-bundle");

        StringBuilder buffer = new StringBuilder();
        buffer.append("<product-id>");
        buffer.append(bundleId);
        buffer.append("</product-id>");
        buffer.append("<confirmed>");
        buffer.append(confirm ? 1 : 0);
        buffer.append("</confirmed>");
        // The promo code is escaped and sent only when it is not blank. CIDs below are written
        // into the XML unescaped.
        if (!ParseUtils.isBlank(promocode)) {
            buffer.append("<promocode>");
            buffer.append(XmlEscaper.escape(promocode));
            buffer.append("</promocode>");
        }
        final boolean multiselection = (bundleItems != null);
        if (multiselection) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (Pair<String, Date> item : bundleItems) {
                String cid = item.first;
                Date date = item.second;
                // The main-title attribute is added only for a confirmed request and only on the
                // item whose cid equals mainTitle.
                boolean isMainTitle = (confirm && mainTitle != null && mainTitle.equals(cid));

                String tag = "<cid ";
                if (isMainTitle) {
                    tag += "main-title='1'";
                }

                // A dated item gives, for example, <cid main-title='1'
                // issue-date="yyyy-MM-dd">cid</cid>. An undated one gives <cid >cid</cid>, and the
                // stray space is valid XML.
                if (date != null) {
                    buffer.append(tag);
                    buffer.append(" issue-date=\"");
                    buffer.append(dateFormat.format(date));
                    buffer.append("\">");
                    buffer.append(cid);
                    buffer.append("</cid>");
                } else {
                    buffer.append(tag);
                    buffer.append(">");
                    buffer.append(cid);
                    buffer.append("</cid>");
                }
            }
        }

        // With bundle items the result is a SimpleTitledItem with price details; without them it
        // is a KeyValue carrying only a label and a value.
        final TitledItem result = multiselection ? new SimpleTitledItem() : new KeyValue();
        Element root = request.responseElement;
        root.getChild("status").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                result.setLabel(body);
            }
        });
        // These three listeners write into SimpleTitledItem fields. They apply to responses for
        // the multiselection form.
        root.getChild("full-price").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                ((SimpleTitledItem) result).code = body;
            }
        });
        root.getChild("discount").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                ((SimpleTitledItem) result).extra = body;
            }
        });
        root.getChild("adjusted-price").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                ((SimpleTitledItem) result).detail = body;
            }
        });
        // For a KeyValue the price is stored as its value. For the multiselection form it goes to
        // code, the same field full-price uses, so whichever element is parsed later wins.
        root.getChild("price").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (result instanceof KeyValue) {
                    ((KeyValue) result).value = body;
                } else {
                    ((SimpleTitledItem) result).code = body;
                }
            }
        });

        final Service service = ServiceRegistry.getDefault();
        // The item XML is passed to withAuthentication instead of extraXml, and the same default
        // service is used for the request.
        request.withAuthentication(service, buffer.toString());
        request.send(service);

        return result;
    }

    /**
     * Maps each bundle product id to its subscriptions. It first fetches the subscription bundles
     * in a separate request so that titles and date ranges can be attached to each item.
     */
    public static HashMap<String, ArrayList<Subscription>> getUserBundles(final Service service) {
        HttpRequestHelper request = new HttpRequestHelper("get-user-bundles");

        Element bundleProducts = request.responseElement.getChild("bundle-products");
        // A LinkedHashMap keeps product ids in response order. The fallback loop after the request
        // relies on that order to pair keys with user bundle ids by position.
        final HashMap<String, ArrayList<Subscription>> items = new LinkedHashMap<String, ArrayList<Subscription>>();
        final ArrayList<String> userBundleIds = new ArrayList<String>();

        final Holder<String> bundleIdHolder = new Holder<String>();
        final Holder<String> userBundleIdHolder = new Holder<String>();
        final Holder<String> bundleNameHolder = new Holder<String>();
        final Holder<String> statusHolder = new Holder<String>();
        final Holder<Date> renewDateHolder = new Holder<Date>();

        final List<Edition> bundles = getSubscriptionBundles(service);

        // The current user bundle id is kept for the cid listener and also appended to
        // userBundleIds in arrival order.
        bundleProducts.getChild("user-product-id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String arg0) {
                userBundleIdHolder.value = arg0;
                userBundleIds.add(arg0);
            }
        });

        // A product id seen for the first time gets an empty list; a repeated id keeps its
        // existing list. In both cases it becomes the current bundle for the child listeners.
        bundleProducts.getChild("product-id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String arg0) {
                if (!items.containsKey(arg0)) {
                    items.put(arg0, new ArrayList<Subscription>());
                }

                bundleIdHolder.value = arg0;
            }
        });

        bundleProducts.getChild("product-name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                bundleNameHolder.value = body;
            }
        });

        bundleProducts.getChild("status").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                statusHolder.value = body;
            }
        });

        bundleProducts.getChild("renew-date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    // Uses the shared yyyy-MM-dd formatter. A date that cannot be parsed is
                    // replaced with the current time.
                    renewDateHolder.value = dateFormat.parse(body);
                } catch (ParseException e) {
                    renewDateHolder.value = new Date();
                    e.printStackTrace();
                }
            }
        });

        bundleProducts.getChild("flexible-cids").getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String arg0) {
                // Each flexible cid adds one Subscription per Edition matching the current bundle
                // and user bundle ids, using the status and product name parsed last. Cids of an
                // unknown bundle are ignored.
                ArrayList<Subscription> bundle = items.get(bundleIdHolder.value);
                if (bundle != null) {
                    for (Edition info : Edition.filterByKeys(bundles, bundleIdHolder.value, userBundleIdHolder.value)) {
                        Subscription value = new Subscription(arg0, statusHolder.value);
                        value.productName = bundleNameHolder.value;
                        value.setTransaction(info.title, info.subtitle);
                        bundle.add(value);
                    }
                }
            }
        });

        // Each flexible issue adds one Subscription, with its issue-date used for both parts of
        // the transaction. A missing bundle list raises an exception here, which is caught and
        // logged.
        bundleProducts.getChild("flexible-issues").getChild("flexible-issue").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                try {
                    ArrayList<Subscription> bundle = items.get(bundleIdHolder.value);

                    String cid = attributes.getValue("cid");
                    final String issueDate = attributes.getValue("issue-date");

                    final Subscription item = new Subscription(cid, statusHolder.value);
                    item.setTransaction(issueDate, issueDate);
                    item.productName = bundleNameHolder.value;

                    bundle.add(item);
                } catch (Exception e) {
                    AppLogger.instance.error("PRRequests :::  ", "Unable to process flexible-issues info", null);
                }

            }
        });

        try {
            // Send failures are printed and swallowed, so the caller gets whatever had been parsed
            // before the failure.
            request.send(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bundles that came back without CIDs get the CIDs of the stored bundle product.
        int i = 0;
        // The counter i pairs the n-th product id key with the n-th recorded user-product-id. For
        // example, the third key uses userBundleIds.get(2).
        for (String key : items.keySet()) {
            ArrayList<Subscription> values = items.get(key);

            // Only bundles that are still empty are filled. Their subscriptions take the cids of
            // the stored SubscriptionProduct for this service row and product, once for each
            // matching Edition, with the status and name parsed last.
            if (values != null && values.size() == 0) {
                final List<Edition> by = Edition.filterByKeys(bundles, key, userBundleIds.get(i));
                for (Edition info : by) {
                    SubscriptionProduct bundle = SubscriptionProduct.findByServiceAndProduct(service.rowId, key);
                    if (bundle != null) {
                        for (String cid : bundle.cids) {
                            Subscription value = new Subscription(cid, statusHolder.value);
                            value.productName = bundleNameHolder.value;
                            value.setTransaction(info.title, info.subtitle);
                            values.add(value);
                        }
                    }
                }
            }
            i++;
        }

        return items;
    }

    /**
     * Collects the text of every name element as a card type in response order; request failures
     * reach the caller.
     */
    public static ArrayList<String> getAllowedCreditCards(Service service) {
        HttpRequestHelper request = new HttpRequestHelper("get-allowed-credit-cards");
        final ArrayList<String> cards = new ArrayList<String>();
        Element root = request.responseElement;
        root.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                cards.add(body);
            }
        });
        request.send(service);
        return cards;
    }

    /**
     * Returns {user vote, like count, hate count} in that order. Any element missing from the
     * response leaves its slot null.
     */
    public static Integer[] voteForArticle(String cid, Service service, Date date, String articleId,
                                           int userVote) {
        final Integer[] votes = new Integer[3];
        HttpRequestHelper request = new HttpRequestHelper("vote");

        request.extraXml = String.format(Locale.US, "<articleid>%s</articleid><vote>%s</vote><cid>%s</cid><issue-date>%s</issue-date>", articleId, userVote, cid,
                createDateFormat().format(date));

        request.responseElement.getChild("user-vote").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A non-numeric body throws NumberFormatException from the listener. If that
                // exception reaches the catch below, the method returns null instead of the array.
                votes[0] = Integer.parseInt(body);
            }
        });
        request.responseElement.getChild("like-it-votes").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                votes[1] = Integer.parseInt(body);
            }
        });
        request.responseElement.getChild("hate-it-votes").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                votes[2] = Integer.parseInt(body);
            }
        });

        try {
            request.send(service);
            return votes;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fetches base URLs into a private one-entry map holding a fresh online view resource, so the
     * shared OnlineResource registry is left unchanged. Returns the first URL, or null when none
     * arrived.
     */
    public static String getBaseUrl(Service service) {
        OnlineResource resource = new OnlineResource.OnlineViewResource();
        final Map<String, OnlineResource> items = new HashMap<String, OnlineResource>();
        items.put(resource.key, resource);

        HttpRequestHelper request = new HttpRequestHelper("get-base-urls");
        request.strictService = false;
        parseServiceUrls(items, request.responseElement);
        request.send(service);

        return (resource.names.isEmpty()) ? null : resource.names.get(0);
    }

    /**
     * Refreshes the shared OnlineResource registry from the first service that answers. When
     * offline, when localPreferred is set, or when every service fails, it loads the bundled
     * get-base-urls.xml asset instead.
     */
    public static boolean updateBaseUrls(final boolean localPreferred) {
        Throwable ex = null;

        if (!localPreferred && NetworkUtils.isConnected()) {
            List<Service> services = PressReaderApplication.instance.getSessionManager()
                    .getServices(true, false);
            // With no session services, all registry services are tried, ordered by the session
            // manager's reachability sort relative to the default service.
            if (services.isEmpty()) {
                services = PressReaderApplication.instance.getSessionManager()
                        .sortByReachability(new ArrayList<Service>(ServiceRegistry.getAll()), ServiceRegistry.getDefault());
            }
            for (Service service : services) {
                try {
                    HttpRequestHelper request = new HttpRequestHelper("get-base-urls");
                    request.strictService = false;
                    parseServiceUrls(OnlineResource.registry, request.responseElement);
                    request.send(service);

                    OnlineResource resource = OnlineResource.onlineView;
                    // After a successful fetch, the first online view URL is stored as the service
                    // hash and persisted, but only when it differs from the current hash.
                    if (resource != null && !resource.names.isEmpty() && !resource.names.get(0).equals(service.hash)) {
                        service.hash = resource.names.get(0);
                        ServiceTable.updateService(service);
                    }
                    // The first service that completes without throwing ends the loop; later
                    // services are not contacted.
                    return true;
                } catch (Throwable e) {
                    ex = e;
                    ex.printStackTrace();
                }
            }
        }
        // This point is reached only when no network attempt succeeded. The asset is parsed with
        // the same listeners, under an nd root and a response child.
        InputStream is = null;
        try {
            is = PressReaderApplication.instance.getAssets().open("resources/get-base-urls.xml");
            RootElement root = new RootElement("nd");
            parseServiceUrls(OnlineResource.registry, root.getChild("response"));
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Throwable e) {

        } finally {
            FileUtils.closeQuietly(is);
        }

        // If any network attempt failed, the last error is rethrown wrapped, even though the asset
        // may have loaded. Otherwise false means the local data was used. For example, two
        // services that both throw give a RuntimeException wrapping the second one's error.
        if (ex != null) {
            throw new RuntimeException(ex);
        }
        return false;
    }

    /**
     * Binds listeners that copy service URLs into matching resources of items. The holder tracks
     * the resource of the service element currently being parsed.
     */
    private static void parseServiceUrls(final Map<String, OnlineResource> items, Element parent) {
        final Holder<OnlineResource> holder = new Holder<OnlineResource>();

        parent.getChild("service").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // The name attribute selects the resource, and version becomes its title ("" when
                // absent). An unknown name sets the holder to null, so that service's URLs are
                // skipped.
                String name = attributes.getValue("name");
                String title = attributes.getValue("version");
                holder.value = items.get(name);
                if (holder.value != null) {
                    holder.value.title = (title == null) ? "" : title;
                    // The existing URL list is cleared only when the service appears in the
                    // response. Resources the response does not mention keep their old URLs.
                    holder.value.names.clear();
                }
            }
        });
        parent.getChild("service").getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Non-empty url texts are appended in response order, so names.get(0) is the first
                // URL listed.
                if (!TextUtils.isEmpty(body) && holder.value != null) {
                    holder.value.names.add(body);
                }
            }
        });

    }

    /**
     * Treats the service as reachable if the ping post returns or the server answers with a
     * ResponseException. Any other exception, such as a timeout or connection error, gives false.
     */
    public static boolean pingService(Service service, int timeoutMs) {
        HttpRequestHelper ping = new HttpRequestHelper("ping");
        ping.strictService = false;
        ping.useClientInfo = false;

        try {
            ping.post(service, HttpRequestHelper.getServerUrl(service), timeoutMs);
            return true;
        } catch (HttpRequestHelper.ResponseException e) {
            e.printStackTrace();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the preload JSON, cached for 15 minutes under the token-bearing URL. Without a
     * token, lastError is set on the request and null is returned without any request.
     */
    public static JsonElement getPreloadData(boolean force, Service service) {
        JsonElement value = null;
        JsonWebRequest preload = new JsonWebRequest("preload");

        String token = getAuthToken(service);

        String url = (TextUtils.isEmpty(token)) ? null : OnlineResource.onlineView.getUrlWithToken(service, token, preload.methodName);
        if (TextUtils.isEmpty(token)) {
            preload.lastError = new NullPointerException("Online token is null");
        }
        if (url != null) {
            // The lock makes the cache read, the fetch and the write one step. With force the read
            // is skipped, but a fresh result still replaces the entry.
            synchronized (cacheLock) {
                if (!force) {
                    value = (JsonElement) responseCache.get(url);
                }
                if (value == null) {
                    value = preload.executeSync(service);
                    // A null result is not cached, so the next call tries again.
                    if (value != null) {
                        responseCache.put(url, new Date().getTime() + DateUtils.MINUTE_IN_MILLIS * 15, value);
                    }
                }
            }
        }
        return value;
    }

    public static JsonElement getTopNewsFeed(Service service) {
        JsonWebRequest feed = new JsonWebRequest("TopNewsFeed/GetFeed");
        // Requests at most 80 items with cleaned=false and reset=true. The result is not cached.
        feed.extraParams = String.format(Locale.US, "maxItems=%d&cleaned=%s&reset=%s", 80, Boolean.FALSE, Boolean.TRUE);
        return feed.executeSync(service);
    }

    /**
     * Sends get-subscription-status only for its bundle list, building an Edition from each
     * bundle's ids and start and finish dates. Failures are logged and the bundles parsed so far
     * are returned.
     */
    private static List<Edition> getSubscriptionBundles(Service service) {
        HttpRequestHelper request = new HttpRequestHelper("get-subscription-status");

        final List<Edition> bundles = new ArrayList<Edition>();
        try {
            request.responseElement.getChild("bundles").getChild("bundle").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    String id = attributes.getValue("bundle-id");
                    String uid = attributes.getValue("user-bundle-id");
                    String from = attributes.getValue("issue-start-date");
                    String to = attributes.getValue("issue-finish-date");

                    Edition info = new Edition(id, uid, from, to);
                    bundles.add(info);
                }
            });
            request.send(service);
        } catch (Exception e) {
            AppLogger.instance.error(WebServiceApi.class.getSimpleName(), "Unable to process bundle info", null);
        }

        return bundles;
    }

    /**
     * Builds an Entitlement from account-status attributes and the bundle list. Returns null if
     * sending throws.
     */
    public static Entitlement getSubscriptionStatus(final Service service) {
        final Entitlement entitlement = new Entitlement();

        HttpRequestHelper request = new HttpRequestHelper("get-subscription-status");
        try {
            request.responseElement.getChild("account-status").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    entitlement.title = attributes.getValue("subscription-plan");
                    entitlement.code = attributes.getValue("subscription-id");

                    // subscription-status and remaining-free-credits are parsed separately, so a
                    // bad value in one leaves only that field at its default.
                    try {
                        entitlement.copyCount = Integer.parseInt(attributes.getValue("subscription-status"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        entitlement.pageCount = Integer.parseInt(attributes.getValue("remaining-free-credits"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both flags are true only when their attribute is exactly "1". Here trial is
                    // read into active and is-unlimited-account into trial.
                    entitlement.active = "1".equals(attributes.getValue("trial"));

                    try {
                        String date = attributes.getValue("expiration-date");
                        if (!TextUtils.isEmpty(date)) {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            entitlement.expiryDate = format.parse(date);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    entitlement.trial = "1".equals(attributes.getValue("is-unlimited-account"));

                    // Bookmarks are allowed only when allow-bookmarks is "1" and max-bookmarks
                    // parses above 0. A missing value defaults to -1, which disallows them.
                    PressReaderApplication.instance.getSettings().setSubscriptionBookmarksAllowed(service.name,
                            "1".equals(attributes.getValue("allow-bookmarks")) &&
                                    ParseUtils.parseIntOrDefault(attributes.getValue("max-bookmarks"), -1) > 0);
                }
            });

            request.responseElement.getChild("bundles").getChild("bundle").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    try {
                        String id = attributes.getValue("bundle-id");
                        boolean freeTierBundle = "1".equals(attributes.getValue("is-free-trial-bundle"));
                        Edition info = new Edition(id, freeTierBundle);

                        String bundleExpiryDate = attributes.getValue("finish-date");
                        String serverTime = attributes.getValue("current-server-time");

                        // The revision is the bundle finish time shifted by the gap between the
                        // device clock and the server clock. For example, if the server says
                        // 10:00:00 while the device reads 10:05:00 and the finish time is
                        // 12:00:00, the revision is 12:05:00 on the device clock.
                        if (bundleExpiryDate != null && serverTime != null) {
                            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
                            try {
                                long msServerTime = format.parse(serverTime + " " + "GMT").getTime();
                                long msTimeDiff = System.currentTimeMillis() - msServerTime;
                                info.revision = format.parse(bundleExpiryDate + " " + "GMT").getTime() + msTimeDiff;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The list is created lazily, so issues stays null when the response has
                        // no bundle elements.
                        if (entitlement.issues == null) {
                            entitlement.issues = new ArrayList<Edition>();
                        }

                        entitlement.issues.add(info);
                    } catch (Exception e) {
                        AppLogger.instance.error(WebServiceApi.class.getSimpleName(),
                                "Unable to process bundle info", null);
                    }
                }
            });

            request.send(service);
            return entitlement;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the registration form fields, prefilled from the user profile. Returns null on any
     * exception.
     */
    public static SparseArray<RegistrationField> getRegistrationProfile(final Service service) {
        HttpRequestHelper request = new HttpRequestHelper("get-user-profile");
        request.extraXml = "<get-additional-info>1</get-additional-info>";
        final String cacheKey = request.buildRequestBody(service);
        final SparseArray<RegistrationField> value = new SparseArray<RegistrationField>();
        try {
            // The base config is loaded first, then the app's registration_config raw resource
            // looked up by name. That lookup gives 0 when no such resource exists.
            PlanConfigLoader.loadPlanConfig(value, R.raw.registration_config_base);
            int resId = PressReaderApplication.instance.getResources().getIdentifier("registration_config",
                    "raw", PressReaderApplication.instance.getPackageName());
            PlanConfigLoader.loadPlanConfig(value, resId);

            Element root = request.responseElement;

            final Holder<String> personalCountry = new Holder<String>();
            final Holder<String> cardCountry = new Holder<String>();

            // Each field's xmlId child sets that field's default value. A failure while binding
            // one field is printed and the loop continues with the rest.
            for (int i = 0; i < value.size(); ++i) {
                final RegistrationField field = value.valueAt(i);
                try {
                    root.getChild(field.xmlId).setEndTextElementListener(new EndTextElementListener() {
                        @Override
                        public void end(String body) {
                            field.defaultValue = body;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            root.getChild("personal-country-code").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    personalCountry.value = body;
                }
            });

            root.getChild("country-code").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    cardCountry.value = body;
                }
            });

            // The account-status attributes fill first name, last name and email (from user-name),
            // but only for fields the config defines.
            root.getChild("account-status").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    RegistrationField firstName = value.get(R.id.user_first_name);
                    if (firstName != null)
                        firstName.defaultValue = attributes.getValue("first-name");
                    RegistrationField lastName = value.get(R.id.user_last_name);
                    if (lastName != null)
                        lastName.defaultValue = attributes.getValue("last-name");
                    RegistrationField email = value.get(R.id.user_email);
                    if (email != null)
                        email.defaultValue = attributes.getValue("user-name");
                }
            });

            request.send(service);
            // The country code is appended only to a non-blank default, separated by a semicolon,
            // giving for example "value;CA". The payment field prefers the card country over the
            // personal country, and the user field prefers the reverse.
            RegistrationField paymentCountry = value.get(R.id.payment_credit_card_country);
            if (paymentCountry != null && !ParseUtils.isBlank(paymentCountry.defaultValue)) {
                paymentCountry.defaultValue += ";" + (!ParseUtils.isBlank(cardCountry.value) ? cardCountry.value : personalCountry.value);
            }
            RegistrationField userCountry = value.get(R.id.user_credit_card_country);
            if (userCountry != null && !ParseUtils.isBlank(userCountry.defaultValue)) {
                userCountry.defaultValue += ";" + (!ParseUtils.isBlank(personalCountry.value) ? personalCountry.value : cardCountry.value);
            }
            // The result is cached for 15 minutes under the request body key; this method itself
            // never reads that entry.
            responseCache.put(cacheKey, new Date().getTime() + DateUtils.MINUTE_IN_MILLIS * 15, value);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs the blocking profile call on the subscribing thread and emits its result, including
     * null, followed by completion. Exceptions from the call are not routed to onError.
     */
    public static Observable<SparseArray<RegistrationField>> getRegistrationProfileObservable(final Service service) {
        return Observable.create(new Observable.OnSubscribe<SparseArray<RegistrationField>>() {
            @Override
            public void call(Subscriber<? super SparseArray<RegistrationField>> subscriber) {
                SparseArray<RegistrationField> fields = getRegistrationProfile(service);
                subscriber.onNext(fields);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Changes the subscription product through updateAccount. Only an error with code 607 throws,
     * using that error's message; any other errors are ignored.
     */
    public static void updateSubscription(String productId) {
        List<Pair<String, String>> extra = new ArrayList<Pair<String, String>>() {{
            add(new Pair<String, String>("product-id", productId));
        }};

        UpdateAccountResult result = updateAccount(extra);
        if (result.errors.size() > 0) {
            for (Pair<Integer, String> pair: result.errors) {
                if (pair.first == 607) {
                    throw new UpdateSubscriptionException(pair.second);
                }
            }

        } else if ((result.status != null && !"ok".equals(result.status.toLowerCase()))) {
            throw new UpdateSubscriptionException(result.status);
        }
    }

    /**
     * Sends update-account to the default service with device credentials plus the extra pairs
     * inside an authentication element. Send failures are swallowed, so the caller inspects status
     * and errors.
     */
    public static UpdateAccountResult updateAccount(List<Pair<String, String>> extra) {
        HttpRequestHelper request = new HttpRequestHelper("update-account", (byte) 0);
        request.strictService = false;

        StringBuilder authentication = new StringBuilder();
        // Device key and carrier are escaped. The activation number and the extra pairs are
        // inserted as given, so pair values must already be valid XML text.
        authentication.append(String.format("<%1$s>%2$s</%1$s>", "device-username", XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceKey)));
        authentication.append(String.format("<%1$s>%2$s</%1$s>", "carrier-id", XmlEscaper.escape(PressReaderApplication.instance.appInfo.networkOperator)));
        authentication.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>", "client-number", PressReaderApplication.instance.appInfo.deviceIdHashCode()));
        authentication.append(String.format("<%1$s>%2$s</%1$s>", "activation-number", ServiceRegistry.getDefault().activationNumber));

        for (Pair<String, String> pair : extra) {
            authentication.append(String.format("<%1$s>%2$s</%1$s>", pair.first, pair.second));
        }

        String extraXml = String.format("<%1$s>%2$s</%1$s>", "authentication", authentication.toString())
                + String.format("<%1$s>%2$s</%1$s>", "not-for-free", "1");

        final UpdateAccountResult result = new UpdateAccountResult();
        final List<Pair<Integer, String>> errors = new ArrayList<Pair<Integer, String>>();
        final Holder<Integer> errorCode = new Holder<Integer>();

        // Holds the last error code until its message arrives. An unparsable code becomes 0.
        request.responseElement.getChild("error-code").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String code) {
                errorCode.value = ParseUtils.parseIntOrDefault(code, 0);
            }
        });

        request.responseElement.getChild("error-message").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String message) {
                // A message is recorded only after a non-zero code, and the code is reset to 0 so
                // that each code pairs with one message.
                if (errorCode.value != 0) {
                    errors.add(new Pair<Integer, String>(errorCode.value, message));
                    errorCode.value = 0;
                }
            }
        });

        request.responseElement.getChild("status").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String status) {
                result.status = status;
            }
        });

        request.extraXml = extraXml;
        try {
            request.send(ServiceRegistry.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // errors is set even when sending failed, so callers can always read it.
        result.errors = errors;
        return result;
    }

    /**
     * Returns the user's account, from the cache unless force is set, and caches a fresh result
     * for one hour. Returns null if the request throws.
     */
    public static Account getUserProfile(final Service service, boolean force) {
        HttpRequestHelper request = new HttpRequestHelper("get-user-profile");
        String cacheKey = request.buildRequestBody(service);
        if (!force) {
            Account account = (Account) responseCache.get(cacheKey);
            if (account != null) {
                return account;
            }
        }
        final Account account = new Account();
        try {
            request.responseElement.getChild("account-status").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    String firstName = attributes.getValue("first-name");
                    String lastName = attributes.getValue("last-name");
                    // The first and last names are joined with a space and trimmed. When only the
                    // first name is present the result is just that name, and with neither present
                    // it is empty.
                    account.password = String.format("%s %s", (firstName == null) ? "" : firstName,
                            (lastName == null) ? "" : lastName).trim();
                    account.refreshToken = attributes.getValue("user-name");
                    account.login = attributes.getValue("logon-name");
                    account.accessToken = attributes.getValue("profile-photo-url");
                    account.email = attributes.getValue("user-registered-country");


                    // The response also sets the service's needsUpdate flag and its label, which
                    // are used as given by other code.
                    service.needsUpdate = "1".equals(attributes.getValue("show-print-subscriber-phone"));
                    service.label = attributes.getValue("print-subscriber-phone-name");
                }
            });

            request.send(service);
            // The service is rewritten and persisted only when the parsed full name or photo URL
            // differs from the stored one.
            if (!ParseUtils.equalsOrBothEmpty(service.displayName, account.password) ||
                    !ParseUtils.equalsOrBothEmpty(service.imageUrl, account.accessToken)) {
                service.shortName = account.login;
                service.displayName = account.password;
                service.setImageUrl(account.accessToken);
                ServiceTable.updateService(service);
            }
            responseCache.put(cacheKey, new Date().getTime() + DateUtils.HOUR_IN_MILLIS, account);
            return account;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Requests splash ads for the current screen size; only items that have a URL are returned.
     */
    public static List<ClipInfo> getAdSplashScreens(Service service) {
        HttpRequestHelper request = new HttpRequestHelper("get-ad-splash-screen");
        request.extraXml = getScreenSizeParam();
        List<ClipInfo> splashAds = new ArrayList<ClipInfo>();
        parseSplashAds(request, splashAds);
        request.send(service);
        return splashAds;
    }

    public static List<ClipInfo> getOrderScreenAds(Service service, String cid) {
        HttpRequestHelper request = new HttpRequestHelper("get-order-screen-ad");
        // The cid is appended unescaped after the screen size element.
        request.extraXml = getScreenSizeParam() + "<cid>" + cid + "</cid>";
        List<ClipInfo> splashAds = new ArrayList<ClipInfo>();
        parseSplashAds(request, splashAds);
        request.send(service);
        return splashAds;
    }

    public static List<ViewConfig> getAdPopupBanners(Service service) {
        HttpRequestHelper request = new HttpRequestHelper("get-ad-popup-banners");
        request.extraXml = getScreenSizeParam();
        List<ViewConfig> configs = new ArrayList<ViewConfig>();
        parseAdItems(request, configs);
        request.send(service);
        return configs;
    }

    /**
     * Unlike the other ad calls, send failures here are printed, and the caller gets whatever
     * items were parsed.
     */
    public static List<ViewConfig> getTextViewAds(Service service, MyLibraryItem item) {
        HttpRequestHelper request = new HttpRequestHelper("get-text-view-ad");
        // The library item's getYear value is sent as the cid attribute, and its date is formatted
        // with IssueEntry.dateFormat.
        request.extraXml = getScreenSizeParam() + String.format("<item cid=\"%1$s\" date=\"%2$s\"/>",
                item.getYear(), IssueEntry.dateFormat.format(item.getDate()));
        List<ViewConfig> configs = new ArrayList<ViewConfig>();
        parseAdItems(request, configs);
        try {
            request.send(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configs;
    }

    /**
     * Sends one item element per library item, after the screen size, and turns each item in the
     * response into an IssueEntry.
     */
    public static List<IssueEntry> getPlasticBagAds(Service service, List<MyLibraryItem> items) {
        HttpRequestHelper request = new HttpRequestHelper("get-ad-plastic-bag");
        final List<IssueEntry> entries = new ArrayList<IssueEntry>();
        StringBuilder buffer = new StringBuilder();
        buffer.append(getScreenSizeParam());
        for (MyLibraryItem item : items) {
            buffer.append(String.format("<item cid=\"%1$s\" date=\"%2$s\"/>",
                    item.getYear(), IssueEntry.dateFormat.format(item.getDate())));
        }
        request.extraXml = buffer.toString();
        request.responseElement.getChild("item").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attr) {
                IssueEntry item = new IssueEntry(attr);
                entries.add(item);
            }
        });
        request.send(service);

        return entries;
    }

    /**
     * Binds a listener that turns each item element's attributes into a ViewConfig, in response
     * order.
     */
    private static void parseAdItems(HttpRequestHelper request, final List<ViewConfig> configs) {
        request.responseElement.getChild("item").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attr) {
                ViewConfig item = new ViewConfig(attr);
                configs.add(item);
            }
        });
    }

    /**
     * Like parseAdItems but builds ClipInfo objects and drops those without a URL.
     */
    private static void parseSplashAds(HttpRequestHelper request, final List<ClipInfo> splashAds) {
        request.responseElement.getChild("item").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attr) {
                ClipInfo item = new ClipInfo(attr);
                if (item.hasUrl) {
                    splashAds.add(item);
                }
            }
        });
    }

    private static String getScreenSizeParam() {
        final Pair<Integer, Integer> size = ViewUtils.getScreenSize();
        // The scale attribute is fixed at 1, whatever the device density.
        return String.format("<screenSize width=\"%1$s\" height=\"%2$s\" scale=\"1\"/>",
                size.first, size.second);
    }

    /**
     * Wraps the entitlement id in an element named by operationType, for example <op>id</op>.
     * Neither part is escaped, and failures are swallowed.
     */
    public static void manageGiftedAccess(String operationType, String entitlementId) {
        HttpRequestHelper request = new HttpRequestHelper("manage-gifted-access");
        String extraXml = String.format("<%s>", operationType);
        extraXml += entitlementId;
        extraXml += String.format("</%s>", operationType);
        request.extraXml = extraXml;
        try {
            request.send(ServiceRegistry.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers an account with the default service using device credentials plus every non-blank
     * field value, escaped and tagged with its xmlId. Send failures reach the caller; otherwise
     * the parsed response node is returned.
     */
    public static XmlNode registerAccount(SparseArray<RegistrationField> items) {
        final HttpRequestHelper request = new HttpRequestHelper("register-account", false, true);
        request.strictService = false;

        StringBuilder authentication = new StringBuilder();
        authentication.append(String.format("<%1$s>%2$s</%1$s>", "device-username", XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceKey)));
        authentication.append(String.format("<%1$s>%2$s</%1$s>", "carrier-id", XmlEscaper.escape(PressReaderApplication.instance.appInfo.networkOperator)));
        authentication.append(String.format(Locale.US, "<%1$s>%2$s</%1$s>", "client-number", PressReaderApplication.instance.appInfo.deviceIdHashCode()));
        authentication.append(String.format("<%1$s>%2$s</%1$s>", "activation-number", ServiceRegistry.getDefault().activationNumber));

        for (int i = 0; i < items.size(); ++i) {
            RegistrationField field = items.valueAt(i);
            String value = field.defaultValue;
            if (value != null && !ParseUtils.isBlank(value)) {
                authentication.append(String.format("<%1$s>%2$s</%1$s>", field.xmlId, XmlEscaper.escape(value)));
            }
        }

        request.extraXml = String.format("<%1$s>%2$s</%1$s>", "authentication", authentication.toString());
        request.send(ServiceRegistry.getDefault());
        return request.currentResponse;
    }

}
