/*
 * Registers a device for a named service, either by reusing an already-known service or by posting
 * a universal-register XML request, and records the resulting login state as persistent analytics
 * labels. The custom register method builds the request body, attaches parse callbacks that copy
 * response fields into holders, sends the request, and builds a Service from what was captured.
 * The overridden registerUniversal and registerDevice delegate to the base registrar. They then
 * label the session as authenticated with the user id, or as unauthenticated with a device-derived
 * id.
 */
package com.evsanor.pressreader.android.se.account;

import android.sax.Element;
import android.sax.EndTextElementListener;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DeviceRegistrar;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.XmlEscaper;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.se.feed.StringUtils;

public final class ServiceRegistrar extends DeviceRegistrar {
	/**
	 * When a service of the first type already exists for serviceName, it is returned with no
	 * network call and no analytics update; otherwise the universal-register exchange runs. userId
	 * must be non-null because it is trimmed here and later passed to saveUserSession.
	 */
	public final Service register(String deviceName, String serviceName, String userId, String userPwd, String clientName, String fbToken, String fbSignature, String fbPermissions, String fbAttributes) throws HttpRequestHelper.InvalidResponseException {
		Service service = null;
		// The lookup and the registration run under the inherited lock, so concurrent calls
		// through this method cannot interleave between checking the registry and registering.
		synchronized (lock) {
			service = ServiceRegistry.getByName(serviceName);

			if (service != null && service.isFirstType()) {
				return service;
			}

			// Each optional social-login element is appended only for a non-null argument; with
			// all four null the authentication block carries just the credentials and the device
			// fields.
			String socialAuth = "";

			if (fbToken != null) {
				socialAuth += "<social-identifier>" + XmlEscaper.escape(fbToken) + "</social-identifier>";
			}

			if (fbSignature != null) {
				socialAuth += "<signature>" + XmlEscaper.escape(fbSignature) + "</signature>";
			}

			if (fbPermissions != null) {
				socialAuth += "<signature-timestamp>" + XmlEscaper.escape(fbPermissions) + "</signature-timestamp>";
			}

			if (fbAttributes != null) {
				socialAuth += "<social-data>" + XmlEscaper.escape(fbAttributes) + "</social-data>";
			}

			// User-supplied values are XML-escaped before being spliced into the body; the client
			// number is the hashed device id and the device username is the application's device
			// key.
			final String authentication = "<authentication><user-name>" + XmlEscaper.escape(userId.trim()) + "</user-name><user-password>" + XmlEscaper.escape(userPwd) +
					"</user-password><client-number>" + PressReaderApplication.instance.appInfo.deviceIdHashCode() +
					"</client-number><device-username>" + XmlEscaper.escape(PressReaderApplication.instance.appInfo.deviceKey) + "</device-username>" + socialAuth + "</authentication><client-name>" + XmlEscaper.escape(clientName) + "</client-name>";

			final String parameters = "<service-name>" + XmlEscaper.escape(serviceName) + "</service-name>" + authentication + "<resend-issues>0</resend-issues>";

			// Response fields are captured through Holder objects because the anonymous listeners
			// can only assign through final references; a holder stays null when its element never
			// appears in the response.
			final Holder<String> confirmationId = new Holder<String>();
			final Holder<String> serviceId = new Holder<String>();
			final Holder<String> serviceAddress = new Holder<String>();
			final Holder<String> applicationAddress = new Holder<String>();
			final Holder<String> resoloverName = new Holder<String>();
			final Holder<String> userLogin = new Holder<String>();
			final Holder<String> userFirstName = new Holder<String>();
			final Holder<String> userLastName = new Holder<String>();
			final Holder<String> email = new Holder<String>();
			final Holder<String> photo = new Holder<String>();

			// Listeners must be attached to responseElement before sendTo, since the response is
			// parsed during that call and values are captured only through callbacks registered
			// beforehand.
			HttpRequestHelper request = new HttpRequestHelper("universal-register");
			request.strictService = false;
			request.extraXml = parameters;

			Element parentElement = request.responseElement;
			parentElement.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					confirmationId.value = body;
				}
			});
			parentElement.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					serviceId.value = body;
				}
			});
			parentElement.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					serviceAddress.value = body;
				}
			});
			parentElement.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					applicationAddress.value = body;
				}
			});
			parentElement.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					// Fall back to the requested service name when the response leaves it empty
					resoloverName.value = StringUtils.isEmpty(body) ? serviceName : body;
				}
			});
			// user-name is captured both at top level and inside user-profile, so whichever
			// appears later in the response overwrites userLogin.
			parentElement.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					userLogin.value = body;
				}
			});

			Element profileElement = parentElement.getChild("user-profile");
			profileElement.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					userFirstName.value = body;
				}
			});
			profileElement.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					userLastName.value = body;
				}
			});
			profileElement.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					userLogin.value = body;
				}
			});
			profileElement.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					email.value = body;
				}
			});
			profileElement.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public final void end(final String body) {
					photo.value = body;
				}
			});

			request.sendTo(null, deviceName);

			// Only activation-number and service-url are required; every other captured field may
			// reach Service.create as null.
			if (confirmationId.value == null || serviceAddress.value == null) {
				throw new HttpRequestHelper.InvalidResponseException();
			}

			Service result = Service.create(resoloverName.value, clientName, serviceAddress.value, applicationAddress.value, userLogin.value, confirmationId.value, Service.ServiceType.FIRST, serviceId.value, deviceName, email.value, userFirstName.value, userLastName.value, photo.value);
			// The analytics session is labelled with the caller's userId, not the userLogin
			// returned by the server.
			saveUserSession(userId);
			return result;
		}
	}

	@Override
	public final Service registerUniversal(String deviceName, String serviceName, String userId, String userPwd, String clientName) throws HttpRequestHelper.InvalidResponseException {
		Service result = super.registerUniversal(deviceName, serviceName, userId, userPwd, clientName);
		saveUserSession(userId);
		return result;
	}

	/**
	 * Caps the id at 64 characters before conversion, so a 70-character id keeps its first 64. It
	 * then stores the converted id and an authenticated status as persistent labels keyed by
	 * localized resource strings.
	 */
	private static void saveUserSession(final String userId) {
		final String trimmedUserId = userId.length() > 64 ? userId.substring(0, 64) : userId;
		final String shortenUserId = StringUtils.toUserId(trimmedUserId);
		AnalyticsTracker.getInstance().setPersistentLabel(PressReaderApplication.instance.getString(R.string.userid), shortenUserId);
		AnalyticsTracker.getInstance().setPersistentLabel(PressReaderApplication.instance.getString(R.string.login_status), "authenticated");
	}

	@Override
	public final Service registerDevice(String deviceName, String serviceName) throws HttpRequestHelper.InvalidResponseException {
		Service result = super.registerDevice(deviceName, serviceName);
		// Anonymous device sessions use the device key prefixed with X as their analytics user id.
		String shortenUserId = "X" + PressReaderApplication.instance.appInfo.deviceKey;
		AnalyticsTracker.getInstance().setPersistentLabel(PressReaderApplication.instance.getString(R.string.userid), shortenUserId);
		AnalyticsTracker.getInstance().setPersistentLabel(PressReaderApplication.instance.getString(R.string.login_status), "unauthenticated");
		return result;
	}
}
