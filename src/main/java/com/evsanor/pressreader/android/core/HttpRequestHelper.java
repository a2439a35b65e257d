/*
 * Builds XML requests for the delivery queue service, posts them over HTTP and parses the replies,
 * and also offers plain GET helpers for fetching XML and files. A request is formatted from a
 * client-info envelope, the request type and the service's authentication XML, then posted to a
 * URL chosen per service or from a static server table. Replies are parsed either through
 * android.sax listeners or an XmlNode tree. Either way, command elements land in one static list
 * shared by every helper, while error codes are kept on the instance. After parsing, post acts on
 * those error codes (invalidating the service, retrying or throwing), then processes any pending
 * reload-catalog command.
 */
package com.evsanor.pressreader.android.core;

import android.net.TrafficStats;
import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/*
 * Sends requests to the delivery queue service and parses its responses.
 */
public final class HttpRequestHelper {
	/**
	 * Maps server names to delivery queue endpoints; selectServer looks names up here unless the
	 * name is itself a URL.
	 */
	private static final HashMap<String, String> serverUrls = new HashMap<String, String>();
    /**
     * Static and shared across all helpers: both parsers append to it, and reloadCatalogIfNeeded
     * removes the reload command it handles, so commands from earlier responses stay until
     * something removes them.
     */
    private static final List<Command> commands;

	static {
		serverUrls.put("Productive", "https://secure.delivery-hub.example/epaper/services/deliveryqueue.ashx");
		serverUrls.put("test/oliver", "https://secure.delivery-hub.example/test/oliver/services/DeliveryQueue.ashx");
		serverUrls.put("test/oliver_test", "https://secure.delivery-hub.example/test/oliver_test/services/DeliveryQueue.ashx");
        serverUrls.put("test/21", "https://www.epaper-portal.example/test/portal21/services/DeliveryQueue.ashx");
		serverUrls.put("test/qa", "https://secure.delivery-hub.example/test/qa/services/DeliveryQueue.ashx");
		serverUrls.put("test/qa_http", "http://secure.delivery-hub.example/test/qa/services/DeliveryQueue.ashx");
		serverUrls.put("test/martin", "https://www.epaper-portal.example/test/martin-dq/services/deliveryqueue.ashx");
		serverUrls.put("test/dq", "https://secure.delivery-hub.example/test/dq/services/deliveryqueue.ashx");

		// The production endpoint is selected first so that a debug server name missing from the
		// table leaves a usable URL in place.
		selectServer("Productive");

		if (PressReaderApplication.instance.getSettings().isDebugMode()) {
			selectServer(PressReaderApplication.instance.getSettings().getDebugServerMode());
		}

		commands = new LinkedList<Command>();
	}

    /**
     * Set only when forceSimpleParser is true; otherwise null and rootElement is used instead.
     */
    private XmlNode simpleParser;

	/**
	 * Filled only on the simple-parser path, by collectCommands, with the top-level response node.
	 */
	public XmlNode currentResponse;

	private RootElement rootElement;
	/**
	 * Null on the simple-parser path; on the SAX path, further child listeners can be set on it
	 * before post parses.
	 */
	public Element responseElement;

	/**
	 * Fallback endpoint used when neither the service nor the caller supplies a URL; set only
	 * through selectServer.
	 */
	private static String serviceUrl;

	/**
	 * Raw XML appended after the authentication block, or sent alone when strictService is false
	 * or there is no service.
	 */
	public String extraXml = "";

    /**
     * When true, post rejects a service marked invalid and buildServiceXml adds the service's
     * authentication; withAuthentication clears it.
     */
    public boolean strictService = true;

    /**
     * Chooses between the full client-info envelope and a bare one in buildEnvelope.
     */
    boolean useClientInfo = true;

	private String requestType;
	/**
	 * Stays 0 unless a parser sets it; post treats any non-zero value as a server error. With SAX
	 * parsing and strict set, no listener writes it.
	 */
	private int errorCode;
	private String errorMessage;
	private boolean useSimpleParser;

	public HttpRequestHelper(String type) {
		this(type, false, false);
	}

	// creates a helper that does not track the error code and message of the response
	public HttpRequestHelper(String type, byte lenient) {
        // The byte argument is not read; it only selects this overload, which passes strict as
        // true so no error listeners are installed.
        this(type, true, false);
    }

    public HttpRequestHelper(String type, boolean strict, boolean forceSimpleParser) {
		if (TextUtils.isEmpty(type)) {
			// An empty type counts as missing, since it would yield a request with an empty type
			// attribute.
			throw new NullPointerException();
		}

		requestType = type;

		useSimpleParser = forceSimpleParser;

		if (useSimpleParser) {
			simpleParser = new XmlNode();
			// The simple parser builds a tree and reads commands afterwards, so none of the SAX
			// listeners below are needed.
			return;
        }

		rootElement = new RootElement("nd");
		final Element root = rootElement.getChild("command");
		// Carries the command created by the start listener over to the data listener, which runs
		// later for the same element.
		final Holder<Command> holder = new Holder<Command>();
		root.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				holder.value = new Command();
				// Enum.valueOf throws for a name attribute that matches none of the four
				// constants, and for a missing one.
				holder.value.type = Enum.valueOf(Command.CommandType.class, attributes.getValue("name"));
                commands.add(holder.value);
			}
		});
		
		Element data = root.getChild("data");
		data.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String data) {
				// Assumes a command element came first; data is attached to the most recently
				// started command.
				holder.value.data = data;
			}
		});

		responseElement = rootElement.getChild("response");

        if (!strict) {
            responseElement.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // Cleared at the start of each response element so values from an earlier
                    // response on this helper do not leak in.
                    errorCode = 0;
                    errorMessage = null;
                }
            });
            
            Element errorCodeElement = responseElement.getChild("error-code");
            errorCodeElement.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // A non-numeric error-code body makes parseInt throw a NumberFormatException
                    // out of the parse.
                    errorCode = Integer.parseInt(body);
                }
            });
            
            Element errorMessageElement = responseElement.getChild("error-message");
            errorMessageElement.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    errorMessage = body;
                }
            });
        }
	}

    private String buildEnvelope() {
        if (useClientInfo) {
            // A two-stage template: this format fills the client fields and turns each %%s into
            // %s, and the caller then formats the result again with the request type and body.
            return String.format(
                    "<?xml version='1.0' encoding='UTF-8'?>" +
                    "<nd version='1.0'>" +
                        "<client-info>" +
                            "<software>PRAndroid</software>" +
                            "<version>%s</version>" +
                            "<app-version>%s</app-version>" +
                            "<client-type>PC</client-type>" +
                            "<client-subtype>Tablet</client-subtype>" +
                            "<system-manufacturer>%s</system-manufacturer>" +
                            "<system-model>%s</system-model>" +
                            "<installkey1>%s</installkey1>" +
                            "<client-locale-language>%s</client-locale-language>" +
                            "<client-locale-country>%s</client-locale-country>" +
                            "<client-locale-variant>%s</client-locale-variant>" +
                            "<application-id>%s</application-id>" +
                            "<default-service-name>%s</default-service-name>" +
                            "<device-token>%s</device-token>" +
                        "</client-info>" +
                        "<request id='0' type='%%s'>%%s</request>" +
                    "</nd>",
                XmlEscaper.escape(PressReaderApplication.instance.appInfo.codeBaseVersion),
                XmlEscaper.escape(PressReaderApplication.instance.appInfo.versionName),
                XmlEscaper.escape(PressReaderApplication.instance.appInfo.manufacturer),
                XmlEscaper.escape(PressReaderApplication.instance.appInfo.model),
                XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceKey),
                XmlEscaper.escape(Language.normalizeCode(Locale.getDefault().getLanguage())),
                XmlEscaper.escape(Locale.getDefault().getCountry()),
                XmlEscaper.escape(Locale.getDefault().getVariant()),
                XmlEscaper.escape(PressReaderApplication.instance.getPackageName()),
                XmlEscaper.escape(PressReaderApplication.instance.appInfo.serviceName),
                XmlEscaper.escape(PressReaderApplication.instance.getSettings().pushId));
        }
        else {
   			// Already has plain %s placeholders, since this branch skips the first format stage.
   			return "<?xml version='1.0' encoding='UTF-8'?>" +
              "<nd version='1.0'>" +
                  "<request id='0' type='%s'>%s</request>" +
              "</nd>";
        }
    }

	public static void selectServer(String name) {
		// Values starting with "http" are used as the URL itself; other names are looked up, so
		// "test/qa" selects its table entry.
		String url = name != null && name.startsWith("http") ? name : serverUrls.get(name);
		// An unknown name gives null and a null name gives no match, so in both cases the current
		// URL stays as it is.
		if (!TextUtils.isEmpty(url)) {
			serviceUrl = url;
		}
	}

    public static String getServerUrl(Service service) {
        // A service with its own non-empty url overrides the globally selected server.
        if(service != null && !TextUtils.isEmpty(service.url)) {
            return (service.url);
        } else {
            return (serviceUrl);
        }
    }

    public static void resetServer() {
        selectServer("Productive");
    }

	public static String[] getServerNames() {
		// The order follows HashMap iteration and is therefore unspecified.
		String[] names = new String[serverUrls.size()];
		int i = 0;
		for (String name : serverUrls.keySet()) {
			names[i++] = name;
		}
		return names;
	}

	/*
	 * use the service authentication with the provided xml parameters as request body
	 */
	public final HttpRequestHelper withAuthentication(Service service, String paramsXml) {
        // Makes buildServiceXml send only extraXml, which now holds the auth block, and makes post
        // skip the validity check.
        strictService = false;
		this.extraXml = buildAuthXml(service, paramsXml);
		return this;
	}

    public static List<Command> getCommands() {
        return commands;
    }

    public final String buildRequestBody(Service service) {
        // Returns a CRC32 hex digest of the static server URL joined with the formatted request,
        // not the request text itself.
        String guts = String.format(buildEnvelope(), this.requestType, buildServiceXml(service));
        return FileUtils.crc32Hex(serviceUrl + guts);
    }

	public final void send(Service service) {
		sendTo(service, getServerUrl(service));
	}

	public final void sendTo(Service service, String serverUrl) {
		post(service, serverUrl, 30000);
	}

	@SneakyThrows
	public final void post(Service service, String serviceUrl, int timeout) {
		// Tags this thread's socket traffic with 1 so TrafficStats can attribute it.
		TrafficStats.setThreadStatsTag(1);

		if (!NetworkUtils.isConnected()) {
			throw new IOException("No network connection");
		}
		
		// Only a strict helper refuses a service already marked invalid; a null service is
		// allowed.
		if (strictService && service != null && !service.valid) {
			throw new IllegalArgumentException("Service is not valid");
		}

		if (TextUtils.isEmpty(serviceUrl)) {
			// The parameter shadows the static field, hence the qualified name for the fallback.
			serviceUrl = HttpRequestHelper.serviceUrl;
		}

		long startTime = System.currentTimeMillis();

		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			URL url = new URL(serviceUrl);

			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			connection.setDoOutput(true);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			//write data
			OutputStream os = connection.getOutputStream();
			String data;
			try {
				OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
				try {
					data = String.format(buildEnvelope(), requestType, buildServiceXml(service));
					osw.write(data);
				} finally {
					// The writer is closed first so its buffered characters are flushed into the
					// stream before the stream closes.
					osw.close();
				}
			} finally {
				os.close();
			}

            // Logs the request with the activation-number contents replaced by asterisks.
            AppLogger.instance.verbose("DeliveryQueue", requestType + "@" + serviceUrl + " [RQ]:\n"
                    + data.replaceAll("<activation-number>[^<]*</activation-number>", "<activation-number>***</activation-number>"));

			//parse response
			in = connection.getInputStream();

			if (service != null) {
				service.lastAccess = System.currentTimeMillis();
				// Reaching the server with a response marks the service usable again; error codes
				// handled below can reset valid.
				service.valid = true;
			}

			// verbose logging
            if (PressReaderApplication.instance.getSettings().isDebugMode()) {
                BufferedReader reader = null;
                StringBuilder xml;
                try {
                    // Reads the whole body for logging before parsing. readLine strips line
                    // terminators, so the text is parsed with its line breaks removed.
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    xml = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        xml.append(line);
                    }

                    String body = xml.toString();
                    reader.close();

                    // Elapsed time from before the connection opened until the whole body was
                    // read, logged along with the "wc" response header.
                    long calltime = System.currentTimeMillis() - startTime;
                    if (calltime > 1000) {
                        AppLogger.instance.verbose("DeliveryQueue", requestType + "@" + serviceUrl + "(wc:" + connection.getHeaderFields().get("wc") + ") " + calltime + "ms [RS]:\n" + body);
                    }
                    else {
                        AppLogger.instance.verbose("DeliveryQueue", requestType + "@" + serviceUrl + "(wc:" + connection.getHeaderFields().get("wc") + ") " + calltime + "ms [RS]:\n" + body);
                    }


                    if (useSimpleParser) {
                        simpleParser.parseString(body);
                        collectCommands();
                    } else {
                        Xml.parse(body, rootElement.getContentHandler());
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
            else {
                if (useSimpleParser) {
                    simpleParser.parseStream(in);
                    collectCommands();
                }
                else {
                    Xml.parse(in, Xml.Encoding.UTF_8, rootElement.getContentHandler());
                }
            }

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (errorCode != 0) {
            AppLogger.instance.error("HttpRequestHelper", errorMessage + " (" + errorCode + ") on " + requestType, null);
			if (service != null) {
				// Codes 203, 204 and 206 mark the service invalid and ask the session manager to
				// refresh.
				if (errorCode == 203 || errorCode == 204 || errorCode == 206) {
                    service.valid = false;

					ServiceMonitor serviceMonitor = PressReaderApplication.instance.getSessionManager();
                    serviceMonitor.refresh();

				}
			}
			if (errorCode == 204) { // retry with a new device-id
                AppLogger.instance.error("HttpRequestHelper", "trying new device-id, current = " + PressReaderApplication.instance.appInfo.deviceId, null);
				// With more than five failed attempts it waits 500 ms and posts again through
				// send, which re-resolves the URL from the service. Otherwise the 204 is thrown as
				// a ResponseException.
				if (PressReaderApplication.instance.appInfo.failedAttempts > 5) {
                    // delete everything before blocking
                    if (PressReaderApplication.instance.appInfo.algorithm == 5) {
                        // With algorithm 5, local tables, session data, the service itself and
                        // downloads are wiped before the resend.
                        DatabaseHelper.clearAllTables();
                        DataStorageHelper.clearSessionData();
                        if(service != null) service.delete(true);
                        PressReaderApplication.instance.getDownloadManager().clear();
                    }

                    Thread.sleep(500);
                    send(service);
				} else {
					throw new ResponseException(errorCode, errorMessage);
				}
            }
            else if (errorCode == -1 && requestType.equals("get-issues")) {
                // A -1 on get-issues is not thrown; pending reload commands are processed, and the
                // later call below finds nothing left for the command already removed.
                reloadCatalogIfNeeded(service);
            }
            else {
				throw new ResponseException(errorCode, errorMessage);
			}
		}

        // Reached on success and on the tolerated cases, so a reload command in any processed
        // response updates the catalog.
        reloadCatalogIfNeeded(service);
    }

    private void collectCommands() {
        // Walks only the root's direct children; command data is the text of the first child, so a
        // command element without children fails.
        for (XmlNode node : simpleParser.children) {
            if (node.name.equals("command")) {
                Command command = new Command();
                command.type = Enum.valueOf(Command.CommandType.class, node.getAttribute("name"));
                command.data = node.getChildAt(0).text;
                commands.add(command);
            }
            else if (node.name.equals("response")) {
                currentResponse = node;

                if (currentResponse.hasChild("error-code")) {
                    // Unlike the SAX path, this sets the error code whatever the strict flag.
                    errorCode = Integer.parseInt(currentResponse.getChild("error-code").text);
                }

                if (currentResponse.hasChild("error-message")) {
                    errorMessage = currentResponse.getChild("error-message").text;
                }
            }
        }
    }

    private static void reloadCatalogIfNeeded(Service service) {
        // Empty shared list: nothing to scan.
        if (commands.size() == 0) {
            return;
        }

        LinkedList<Command> commands = new LinkedList<Command>(HttpRequestHelper.commands);
        Command reloadCatalogCommand = null;

        // Scans a copy of the shared list and stops at the first command in either reload
        // spelling; any further reload commands stay queued for later calls.
        for (Command cmd : commands) {
            if (cmd.type == Command.CommandType.reload_catalog
                    || cmd.type == Command.CommandType.ReloadCatalog) {
                reloadCatalogCommand = cmd;
                break;
            }
        }

        if (reloadCatalogCommand != null) {
            CatalogManager catalog = CatalogManager.getIfExists(service);
            // getIfExists may return null; update is called only when a catalog exists.
            if (catalog != null) {
                catalog.update();
            }
            // Only the handled command is removed, even when no catalog exists for the service.
            HttpRequestHelper.commands.remove(reloadCatalogCommand);
        }
    }

	private static String buildAuthXml(Service service, String paramsXml) {
		// Locale.US keeps the %d client number in ASCII digits. paramsXml is inserted unescaped
		// because it is already XML, and a null service throws on service.name.
		return String.format(Locale.US,
				"<service-name>%s</service-name>" +
						"<authentication>" +
						"<user-name>%s</user-name>" +
						"<activation-number>%s</activation-number>" +
						"<client-number>%d</client-number>" +
						"%s" +
						"</authentication>",
                XmlEscaper.escape(service.name),
                XmlEscaper.escape(service.accountName),
                XmlEscaper.escape(service.activationNumber),
                PressReaderApplication.instance.appInfo.deviceIdHashCode(),
                paramsXml
        );
	}

    private String buildServiceXml(Service service) {
        // Non-strict helpers send extraXml alone, since withAuthentication already put the auth
        // block into it.
        if (!strictService) {
            return extraXml;
        }

        // A strict helper with a service sends its authentication with no extra parameters,
        // followed by extraXml.
        return service == null ? extraXml : buildAuthXml(service, "") + extraXml;
    }

	private static HttpURLConnection openGetConnection(String url) throws IOException {

		Uri uri = Uri.parse(url);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		// User info such as "user:pass" in the URL becomes the Basic credential.
		if (uri.getUserInfo() != null) {
			// User info from the URL becomes a Basic auth header. Base64.NO_WRAP keeps the encoded
			// value on a single line.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(uri.getUserInfo().getBytes(), Base64.NO_WRAP));
		}
		// Uses the same 30-second connect and read limits as sendTo.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setRequestMethod("GET");
		return connection;
	}

	public static void fetchXml(String url, ContentHandler handler) throws IOException {
		// Tags this thread's traffic with 6, apart from the post traffic tagged 1.
		TrafficStats.setThreadStatsTag(6);

		// Called outside the try, so only errors from opening the connection reach the caller;
		// errors while reading or parsing are caught and printed.
		HttpURLConnection connection = openGetConnection(url);
		InputStream stream = null;
		try {
			stream = connection.getInputStream();
			if (PressReaderApplication.instance.getSettings().isDebugMode()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				String body = builder.toString();
				AppLogger.instance.debug("DeliveryQueue", url + "->\n" + body);
				// Like post, debug mode logs the body with line breaks removed before parsing it.
				Xml.parse(body, handler);
			} else {
				Xml.parse(stream, Xml.Encoding.UTF_8, handler);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static boolean downloadFile(String url, File file) {
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			connection = openGetConnection(url);
			// Any status other than 200 writes nothing and returns false, as does any throwable.
			if (connection.getResponseCode() == 200) {
				in = connection.getInputStream();
				FileUtils.copyStreamToFile(in, file.getAbsolutePath());
				return true;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			FileUtils.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

    /**
     * One server instruction: its type comes from the name attribute and its data from the element
     * text.
     */
    public static final class Command {
        public enum CommandType {
            Alert,
            reload_catalog,
            ReloadCatalog,
            /**
             * Both reload spellings are accepted by reloadCatalogIfNeeded.
             */
            Action
        }

        public CommandType type;
        public String data;
    }

	/**
	 * Unchecked, as post throws it through SneakyThrows while its callers catch it by name.
	 */
	public static class ResponseException extends RuntimeException {
		public final int errorCode;
		private final String message;

		public ResponseException(int code, String message) {
			this.errorCode = code;
			this.message = message;
		}

		/**
		 * The superclass is built without a message, so the server text is returned from this
		 * field instead.
		 */
		@Override public String getMessage()
		{
			return message;
		}
	}

	/**
	 * Carries no code or message.
	 */
	public static class InvalidResponseException extends Exception {
		public InvalidResponseException() {
			super();
		}
	}


}
