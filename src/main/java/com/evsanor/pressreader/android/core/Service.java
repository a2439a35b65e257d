/*
 * Holds one delivery service account and ties it to its persistence and registrations. create
 * fills the fields, keeps the custom url in the "services" shared preferences, saves a database
 * row and registers the service by name and in the session monitor's cached list. delete removes
 * the service from those same places. The service can also be passed through a Parcel, with the
 * fields written and read in the same order.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.db.ServiceTable;
import com.evsanor.pressreader.android.core.db.SubscriptionTable;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

public class Service implements Parcelable {

    /**
     * Int constants stand in for an enum; type is stored as one of these values.
     */
    public static final class ServiceType {

        public static final int FIRST = 1;
        public static final int SECOND = 2;

        private static final int[] VALUES = {FIRST, SECOND};

        private ServiceType() {

        }

        public static int[] values() {
            // Returns a copy, so callers cannot change VALUES. Parceling relies on this order:
            // index 0 is FIRST and index 1 is SECOND.
            return VALUES.clone();
        }
    }

    public long rowId;

    public String name;

    public String location;
    public String baseUrl;

    public String title;

    public String accountName;

    public String activationNumber;

    public String hash;

    public String clientNumber;

    int type;

    public boolean optedOut;

    public boolean needsUpdate;

    public String url;

    public String imageUrl;
    public Bitmap logo;

    public long lastAccess;

    public String shortName;

    public String displayName;

    public String label;

    /**
     * Starts true; post sets it false for server codes 203, 204 and 206 and back to true after a
     * successful response.
     */
    public boolean valid = true;

    Service() {

    }

    public final void setImageUrl(String imageUrl) {
        if (imageUrl == null) {
            logo = null;
            this.imageUrl = null;
            return;
        }

        // The avatar is loaded again when the URL changes or no logo is held yet; the same URL
        // with a loaded logo does nothing.
        if (!imageUrl.equals(this.imageUrl) || logo == null) {
            this.imageUrl = imageUrl;
            // The 60 dp size is turned into pixels for the avatar loader task.
            PressReaderApplication.instance.getCommonQueue().submit(
                    new ImageLoaderManager.ProfileAvatarLoaderTask(this, DisplayUtils.dpToPx(60)));
        }
    }

    public final String getDisplayName() {
        // Falls back from displayName to accountName to shortName, with empty strings skipped like
        // null.
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        if (!TextUtils.isEmpty(accountName)) {
            return accountName;
        }

        return shortName;
    }

    public final boolean isDefault() {
        // Throws if name is null.
        return this.name.equals(PressReaderApplication.instance.appInfo.serviceName);
    }

    public final boolean isSecondType() {
        return type == ServiceType.SECOND;
    }

    public final boolean isFirstType() {
        return type == ServiceType.FIRST;
    }

    public final void delete(boolean removeFromMonitor) {
        // Removes the same "<name>_url" and "<name>_optout" keys that setUrl and the opt-out
        // setting use; apply writes them in the background.
        PressReaderApplication.instance.getSharedPreferences("services", Context.MODE_PRIVATE).edit()
            .remove(name + "_url")
            .remove(name + "_optout")
            .apply();

        ServiceRegistry.servicesByName.remove(name);

        SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database != null) {
            try {
                // Matches the row by the rowId kept from ServiceTable.saveService; failures are
                // printed and the cleanup goes on.
                database.delete("services", "ROWID=?", new String[]{String.valueOf(rowId)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        SubscriptionTable.deleteSubscriptions(DatabaseHelper.getDatabase(), this);

        CatalogManager catalog = CatalogManager.getCatalogManager(this, false, false, false);
        if (catalog != null) {
            catalog.clear();
        }

        // Runs after the service and subscription rows are gone, so rows that referenced them
        // become orphans that this call can remove.
        DatabaseHelper.deleteOrphanedRows();

        if (removeFromMonitor) {
            ServiceMonitor sessionManager = PressReaderApplication.instance.getSessionManager();
            boolean removed;
            // The list is changed under its own lock; listeners are told only when this service
            // was actually in it.
            synchronized (sessionManager.cachedServices) {
                removed = sessionManager.cachedServices.remove(this);
            }
            if (removed) {
                sessionManager.notifyListeners();
            }
            // A probe is scheduled whether or not the service was in the list.
            sessionManager.scheduleProbe(false);
        }
    }

    public final void setUrl(String url) {
        this.url = url;
        // Needs name to be set first, since the key is built from it.
        PressReaderApplication.instance.getSharedPreferences("services", Context.MODE_PRIVATE).edit()
                .putString(name + "_url", url)
                .apply();
    }

    public static Service create(String serviceName,
                                 String serviceTitle,
                                 final String location,
                                 final String baseUrl,
                                 String accountName,
                                 String activationNumber,
                                 int type,
                                 String clientNumber,
                                 String hash,
                                 String shortName,
                                 String displayName,
                                 String label,
                                 String imageUrl) {

        Service service = new Service();
        service.name = serviceName;
        service.title = serviceTitle;
        service.location = location;

        // An empty or null baseUrl falls back to the portal default.
        service.baseUrl = TextUtils.isEmpty(baseUrl) ? "http://www.epaper-portal.example/portal/" : baseUrl;
        service.accountName = accountName;
        service.activationNumber = activationNumber;
        service.type = type;
        service.clientNumber = clientNumber;
        service.shortName = shortName;
        // Joins the two parts and trims, so a null displayName with label "Pro" gives " Pro" and
        // then "Pro"; both null give "".
        service.displayName = String.format("%s %s", displayName != null ? displayName : "",
                                                     label != null ? label : "").trim();
        service.setImageUrl(imageUrl);
        // The hash argument is stored as the custom url, and the hash field is then taken from
        // WebServiceApi.getBaseUrl. A failure there leaves hash null without aborting the create.
        service.setUrl(hash);

        try {
            service.hash = WebServiceApi.getBaseUrl(service);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // saveService signals failure with -1; then the service is not registered and create
        // returns null.
        service.rowId = ServiceTable.saveService(service);

        if (service.rowId != -1) {
            ServiceRegistry.servicesByName.put(service.name, service);
        }
        else {
            service = null;
        }

        ServiceMonitor ss = PressReaderApplication.instance.getSessionManager();
        if (service != null) {
            boolean added = false;
            synchronized (ss.cachedServices) {
                // The contains check keeps a repeated create from adding a second entry.
                if (!ss.cachedServices.contains(service)) {
                    ss.cachedServices.add(service);
                    added = true;
                }
            }
            if (added) {
                ss.notifyListeners();
            }
        }

        // Scheduled even when saving failed.
        ss.scheduleProbe(false);

        return service;
    }

    public final boolean hasCustomUrl() {
		String url = this.url;
		// Custom means non-empty and different, ignoring case, from the globally selected server
		// URL; a url equal to that server counts as default.
		return !TextUtils.isEmpty(url) &&
			   !HttpRequestHelper.getServerUrl(null).equalsIgnoreCase(url);
    }

    @Override
    public String toString() {
        if (!TextUtils.isEmpty(this.name)) {
            return this.name;
        }

        return super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.rowId);
        out.writeString(this.name);
        out.writeString(this.title);
        out.writeString(this.location);
        out.writeString(this.baseUrl);
        // Written as a zero-based index, so type 2 goes in as 1 and readFromParcel maps it back
        // through values()[1].
        out.writeInt(this.type - 1);
        out.writeString(this.accountName);
        out.writeString(this.activationNumber);
        out.writeString(this.clientNumber);
        out.writeString(this.hash);
        out.writeString(this.url);
        out.writeInt(this.optedOut ? 1 : 0);
        out.writeLong(this.lastAccess);
        out.writeString(this.shortName);
        out.writeString(this.displayName);
        // logo, label, needsUpdate and valid are not written; a read service gets their defaults,
        // with valid true.
        out.writeString(this.imageUrl);
    }

    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        public Service createFromParcel(Parcel in) {
            return Service.readFromParcel(in);
        }

        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    public static Service readFromParcel(Parcel in) {
        Service service = new Service();
        service.rowId = in.readLong();
        service.name = in.readString();
        service.title = in.readString();
        service.location = in.readString();
        service.baseUrl = in.readString();
        // An index outside 0..1, from a type other than FIRST or SECOND, throws
        // ArrayIndexOutOfBoundsException here.
        service.type  = ServiceType.values()[in.readInt()];
        service.accountName = in.readString();
        service.activationNumber = in.readString();
        service.clientNumber = in.readString();
        service.hash = in.readString();
        service.url = in.readString();
        service.optedOut = in.readInt() == 1;
        service.lastAccess = in.readLong();
        service.shortName = in.readString();
        service.displayName = in.readString();
        service.imageUrl = in.readString();

        return service;
    }
}
