/*
 * Registers this device with a service through XML requests and turns the reply into a Service, or
 * returns the one already registered under that name. Each register method runs under one shared
 * lock and looks the service up by name. Only when none of the wanted type exists does it build an
 * HttpRequestHelper, attach SAX listeners that copy response element text into Holder objects,
 * send the request, validate the captured values and call Service.create. registerDevice creates
 * SECOND-type services and repeats the request while the server asks for it; registerUniversal and
 * registerByKey create FIRST-type services from a directory URL with credentials or a key. Static
 * helpers unregister a service and check for FIRST-type services without a custom URL.
 */
package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;

public class DeviceRegistrar {

	/**
	 * Sent as client-name by registerDevice and stored as the device name of the services it
	 * creates.
	 */
	protected final String deviceName = "My Phone";
	/**
	 * Held by the three register methods and clear, so a lookup and the registration that follows
	 * finish before another thread's start.
	 */
	protected final Object lock = new Object();

	public final Service registerDefault() throws HttpRequestHelper.InvalidResponseException {
		// Uses the app's own service name with no forced URL, so null is both passed to sendTo and
		// stored as forcedServiceUrl.
		return registerDevice(null, PressReaderApplication.instance.appInfo.serviceName);
	}

	public Service registerDevice(final String serviceUrl, final String serviceName) throws HttpRequestHelper.InvalidResponseException {
		synchronized (lock) {
			Service service = ServiceRegistry.getByName(serviceName);

			// An existing service is reused only if it is SECOND type; a FIRST-type service of the
			// same name leads to a new registration, and the new service is returned.
			if (service == null || !service.isSecondType()) {
				final HttpRequestHelper helper = new HttpRequestHelper("register-device");
				final String activationNumber;
				final String activationId;
				final String forcedServiceUrl;
				final String publicationsUrl;
				final String userName;
				final String firstName;
				final String lastName;
				final String logonName;
				final String profileUrl;
				forcedServiceUrl = serviceUrl;

				// Each Holder receives the text of one response element and stays null when that
				// element is absent from the reply.
				final Holder<String> serviceNameHold = new Holder<String>();
				final Holder<String> activationNumberHold = new Holder<String>();
				final Holder<String> activationIdHold = new Holder<String>();
				final Holder<String> serviceUrlHold = new Holder<String>();
				final Holder<String> publicationsUrlHold = new Holder<String>();
				final Holder<String> userNameHold = new Holder<String>();
				final Holder<String> firstNameHold = new Holder<String>();
				final Holder<String> lastNameHold = new Holder<String>();
				final Holder<String> logonNameHold = new Holder<String>();
				final Holder<String> profileUrlHold = new Holder<String>();

				final Element responseRoot = helper.responseElement;

				// The listeners fire while sendTo parses the reply, so they have to be attached
				// before the request is sent.
				responseRoot.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						serviceNameHold.value = body;
					}
				});

				responseRoot.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						activationNumberHold.value = body;
					}
				});

				responseRoot.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						activationIdHold.value = body;
					}
				});

				responseRoot.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						serviceUrlHold.value = body;
					}
				});

				responseRoot.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						publicationsUrlHold.value = body;
					}
				});

				responseRoot.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						userNameHold.value = body;
					}
				});

				final Element userProfileNode = responseRoot.getChild("user-profile");

				userProfileNode.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						firstNameHold.value = body;
					}
				});

				userProfileNode.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						lastNameHold.value = body;
					}
				});

				// Writes the same holder as the top-level user-name, so whichever element closes
				// later in the reply wins; a user-profile after the top-level name overrides it.
				userProfileNode.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						userNameHold.value = body;
					}
				});

				userProfileNode.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						logonNameHold.value = body;
					}
				});

				userProfileNode.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						profileUrlHold.value = body;
					}
				});

				// The saved activation id is one-shot: it is removed before sending, so it goes
				// out with this registration and its retries only, even if the registration then
				// fails.
				String activationDeviceId = PressReaderApplication.instance.getSettings().getDefaultPrefs().getString("activationDeviceId", null);
				if (!TextUtils.isEmpty(activationDeviceId)) {
					PressReaderApplication.instance.getSettings().getDefaultPrefs().edit().remove("activationDeviceId").apply();
				}

				boolean again = false;
				// On each 206 the count is replaced with appInfo.nextAttempt(); the loop ends once
				// that value reaches 5 or a reply is anything other than 206.
				int attempts = 0;

				// The server answers 206 while it wants the request repeated
				do {
					// The body is rebuilt on every pass, so each attempt reads current values from
					// appInfo.
					final StringBuilder sb = new StringBuilder();

					sb.append("<service-name>").append(XmlEscaper.escape(serviceName)).append("</service-name>");
					sb.append("<authentication>");
					sb.append("<user-name>").append(XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceKey)).append("</user-name>");
					sb.append("<user-password>").append(XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceHash)).append("</user-password>");
					sb.append("<client-number>").append(PressReaderApplication.instance.appInfo.deviceIdHashCode()).append("</client-number>");
					sb.append("<device-id>").append(XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceId)).append("</device-id>");
					
					// The activation-device-id element is added only when a saved id was found
					// above.
					if (!TextUtils.isEmpty(activationDeviceId)) {
						sb.append("<activation-device-id>").append(XmlEscaper.escape(activationDeviceId)).append("</activation-device-id>");
					}
					
					sb.append("</authentication>");
					sb.append("<client-name>").append(deviceName).append("</client-name>");
					sb.append("<resend-issues>0</resend-issues>");

					helper.extraXml = sb.toString();

					// Reset before each send, so any outcome other than a 206 ends the loop.
					again = false;

					try {
						helper.sendTo(null, serviceUrl);
					}
					catch (HttpRequestHelper.ResponseException e) {
						if (e.errorCode == 206) {
							again = true;
							attempts = PressReaderApplication.instance.appInfo.nextAttempt();
						}
						else {
							// Other failures are only printed; the holder checks below then decide
							// whether the reply was usable.
							e.printStackTrace();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				} while (again && attempts < 5);

				// The reply must name the requested service (ignoring case) and carry both an
				// activation number and a service URL. For example, asking for "Abc" and receiving
				// "ABC" passes, while a reply with no service-name throws.
				if (serviceNameHold.value == null
					|| !serviceNameHold.value.equalsIgnoreCase(serviceName)
					|| activationNumberHold.value == null
					|| serviceUrlHold.value == null) {
					
					throw new HttpRequestHelper.InvalidResponseException();
				}

				activationNumber = activationNumberHold.value;
				activationId = activationIdHold.value;
				publicationsUrl = publicationsUrlHold.value;
				userName = userNameHold.value;
				firstName = firstNameHold.value;
				lastName = lastNameHold.value;
				logonName = logonNameHold.value;
				profileUrl = profileUrlHold.value;

				// The service is created with the caller's serviceName rather than the returned
				// one, and with the caller's serviceUrl as forcedServiceUrl.
				service = Service.create(serviceName, deviceName, serviceUrlHold.value, publicationsUrl, userName, activationNumber, Service.ServiceType.SECOND, activationId, forcedServiceUrl, logonName, firstName, lastName, profileUrl);

				// Reached only after validation passed and the service was created; a thrown
				// InvalidResponseException skips it.
				PressReaderApplication.instance.appInfo.saveDeviceId();
			}

			return service;
		}
	}

	/**
	 * Builds the authentication and client-name fragment used by registerUniversal. userName is
	 * trimmed, so it must not be null, while the password is escaped exactly as given; for
	 * example, " reader1 " becomes <user-name>reader1</user-name>.
	 */
	static String buildAuthXml(String userName, String userPassword, String clientName) {
		StringBuilder sb = new StringBuilder();

		sb.append("<authentication>");
		sb.append("<user-name>").append(XmlEscaper.escape(userName.trim())).append("</user-name>");
		sb.append("<user-password>").append(XmlEscaper.escape(userPassword)).append("</user-password>");
		sb.append("<client-number>").append(PressReaderApplication.instance.appInfo.deviceIdHashCode()).append("</client-number>");
		sb.append("<device-username>").append(XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceKey)).append("</device-username>");
		sb.append("</authentication>");
		sb.append("<client-name>").append(XmlEscaper.escape(clientName)).append("</client-name>");

		return sb.toString();
	}

	public Service registerUniversal(String dirUrl, String servName, String userName, String userPassword, String clientName) throws HttpRequestHelper.InvalidResponseException {
		synchronized (lock) {
			Service service = ServiceRegistry.getByName(servName);

			// Reuses an existing service only when it is FIRST type.
			if (service == null || !service.isFirstType()) {
				HttpRequestHelper helper;
				final String serviceName;
				final String activationNumber;
				final String activationId;
				final String publicationsUrl;
				final String firstName;
				final String lastName;
				final String logonName;
				final String profileUrl;
				final Holder<String> activationNumberHold = new Holder<String>();
				final Holder<String> activationIdHold = new Holder<String>();
				final Holder<String> serviceUrlHold = new Holder<String>();
				final Holder<String> publicationsUrlHold = new Holder<String>();
				final Holder<String> serviceNameHold = new Holder<String>();
				final Holder<String> userNameHold = new Holder<String>();
				final Holder<String> firstNameHold = new Holder<String>();
				final Holder<String> lastNameHold = new Holder<String>();
				final Holder<String> logonNameHold = new Holder<String>();
				final Holder<String> profileUrlHold = new Holder<String>();
				// Unescapes "&amp;" first and re-escapes every "&", so a name that is already
				// escaped is not escaped twice.
				String xml = "<service-name>" + servName.replace("&amp;", "&").replace("&", "&amp;") + "</service-name>" + buildAuthXml(userName, userPassword, clientName) + "<resend-issues>0</resend-issues>";
	
				helper = new HttpRequestHelper("universal-register");
				// strictService is turned off here and in registerByKey, but registerDevice leaves
				// it unchanged.
				helper.strictService = false;
				helper.extraXml = xml;
				
				Element publicationNode = helper.responseElement;
				
				publicationNode.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						activationNumberHold.value = body;
					}
				});
				
				publicationNode.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						activationIdHold.value = body;
					}
				});
				
				publicationNode.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						serviceUrlHold.value = body;
					}
				});
				
				publicationNode.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						publicationsUrlHold.value = body;
					}
				});
				
				publicationNode.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						serviceNameHold.value = body;
					}
				});
				
				publicationNode.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						userNameHold.value = body;
					}
				});
				
				Element userProfile = publicationNode.getChild("user-profile");
				
				userProfile.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						firstNameHold.value = body;
					}
				});
				
				userProfile.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						lastNameHold.value = body;
					}
				});
				
				userProfile.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						userNameHold.value = body;
					}
				});
				userProfile.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						logonNameHold.value = body;
					}
				});
				userProfile.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						profileUrlHold.value = body;
					}
				});
				
				helper.sendTo(null, dirUrl);
				
				// Only the activation number and service URL are required. The service name is
				// taken from the reply and may be null, unlike registerDevice, which checks it
				// against the request.
				if (activationNumberHold.value == null || serviceUrlHold.value == null) {
					throw new HttpRequestHelper.InvalidResponseException();
				}
				
				activationNumber = activationNumberHold.value;
				activationId = activationIdHold.value;
				publicationsUrl = publicationsUrlHold.value;
				serviceName = serviceNameHold.value;
				userName = userNameHold.value;
				firstName = firstNameHold.value;
				lastName = lastNameHold.value;
				logonName = logonNameHold.value;
				profileUrl = profileUrlHold.value;
				
				// Stores clientName as the device name and dirUrl in the forced-URL position.
				return Service.create(serviceName, clientName, serviceUrlHold.value, publicationsUrl, userName, activationNumber, Service.ServiceType.FIRST, activationId, dirUrl, logonName, firstName, lastName, profileUrl);
			}
			
			return service;
		}
	}

	/**
	 * Forgets every registered service once the local data was wiped, so that the next request
	 * registers the device anew.
	 */
	public void clear() {
		synchronized (lock) {
			for (Service service : ServiceRegistry.getAll()) {
				service.delete(true);
			}
		}
	}

	/**
	 * Static and not guarded by the lock; a null service does nothing.
	 */
	public static void unregisterService(Service service, boolean keepData) {
		if (service == null) {
			return;
		}

		try {
			HttpRequestHelper helper = new HttpRequestHelper("unregister");
			// A failed server call is only printed, and the finally deletes the local service
			// either way, honouring keepData.
			helper.send(service);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			service.delete(keepData);
		}
	}

	public static boolean hasPendingService() {
		final Iterable<Service> services = ServiceRegistry.getAll();

		for (Service s : services) {
			// Returns true at the first FIRST-type service with no custom URL; an empty registry
			// gives false.
			if (s.isFirstType() && !s.hasCustomUrl()) {
				return true;
			}
		}

		return false;
	}

	public final Service registerByKey(String directoryUrl, String serviceName, String secretKey, String clientName) throws HttpRequestHelper.InvalidResponseException {
		synchronized (lock) {
			Service service = ServiceRegistry.getByName(serviceName);

			// Same reuse rule as registerUniversal: only a FIRST-type service of this name is
			// returned unchanged.
			if (service == null || !service.isFirstType()) {
				HttpRequestHelper helper;
				final String activationNumber;
				final String activationId;
				final String serviceUrl;
				final String publicationsUrl;
				final String userName;
				final String firstName;
				final String lastName;
				final String logonName;
				final String profileUrl;
				final Holder<String> activationNumberHold = new Holder<String>();
				final Holder<String> activationIdHold = new Holder<String>();
				final Holder<String> serviceUrlHold = new Holder<String>();
				final Holder<String> publicationsUrlHold = new Holder<String>();
				final Holder<String> serviceNameHold = new Holder<String>();
				final Holder<String> userNameHold = new Holder<String>();
				final Holder<String> firstNameHold = new Holder<String>();
				final Holder<String> lastNameHold = new Holder<String>();
				final Holder<String> logonNameHold = new Holder<String>();
				final Holder<String> profileUrlHold = new Holder<String>();

				final String xml;
				// The service name is escaped here, as in the other request builders.
				xml = "<service-name>" + XmlEscaper.escape(serviceName) + "</service-name>"
						+ "<authentication>"
						+ "<ticket-key>" + XmlEscaper.escape(secretKey) + "</ticket-key>"
						+ "<client-number>" + PressReaderApplication.instance.appInfo.deviceIdHashCode() + "</client-number>"
						+ "<device-username>" + XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceKey) + "</device-username></authentication>"
						+ "<client-name>" + XmlEscaper.escape(clientName) + "</client-name>";

				helper = new HttpRequestHelper("register-by-key");
				helper.strictService = false;
				helper.extraXml = xml;

				Element publicationNode = helper.responseElement;

				publicationNode.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						activationNumberHold.value = body;
					}
				});

				publicationNode.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						activationIdHold.value = body;
					}
				});

				publicationNode.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						serviceUrlHold.value = body;
					}
				});

				publicationNode.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						publicationsUrlHold.value = body;
					}
				});

				publicationNode.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						serviceNameHold.value = body;
					}
				});

				publicationNode.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						userNameHold.value = body;
					}
				});

				Element userProfile = publicationNode.getChild("user-profile");

				userProfile.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						firstNameHold.value = body;
					}
				});

				userProfile.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						lastNameHold.value = body;
					}
				});

				userProfile.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						userNameHold.value = body;
					}
				});

				userProfile.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						logonNameHold.value = body;
					}
				});

				userProfile.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
					public final void end(String body) {
						profileUrlHold.value = body;
					}
				});

				helper.sendTo(null, directoryUrl);

				// Same required fields as registerUniversal; the other holders may stay null.
				if (activationNumberHold.value == null || serviceUrlHold.value == null) {
					throw new HttpRequestHelper.InvalidResponseException();
				}

				activationNumber = activationNumberHold.value;
				activationId = activationIdHold.value;
				serviceUrl = serviceUrlHold.value;
				publicationsUrl = publicationsUrlHold.value;
				// The serviceName parameter is overwritten with the name from the reply, and that
				// is the name Service.create stores.
				serviceName = serviceNameHold.value;
				userName = userNameHold.value;
				firstName = firstNameHold.value;
				lastName = lastNameHold.value;
				logonName = logonNameHold.value;
				profileUrl = profileUrlHold.value;

				// Stores directoryUrl in the forced-URL position and clientName as the device
				// name.
				service = Service.create(serviceName, clientName, serviceUrl, publicationsUrl, userName, activationNumber, Service.ServiceType.FIRST, activationId, directoryUrl, logonName, firstName, lastName, profileUrl);
			}

			return service;
		}
	}
}
