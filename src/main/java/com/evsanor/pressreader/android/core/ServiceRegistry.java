/*
 * Keeps an in-memory map from service name to Service, loaded once from the service table when the
 * class is first used. It answers lookups by name, row id, custom URL, default name, or newest
 * row. Each Service combines database columns with two values read from the services
 * SharedPreferences. Lookups scan or copy this map; getAll returns a fresh list in unspecified
 * HashMap order.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.db.ServiceTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ServiceRegistry
{
    /**
     * Assigned only after the cursor has been read completely; a null cursor leaves the map empty.
     */
    static final HashMap<String, Service> servicesByName;

    static
    {
        final HashMap<String, Service> map = new HashMap<String, Service>();

        final Cursor cursor = ServiceTable.queryAll();
        if (cursor != null)
        {
            try
            {
                final int rowIdColumn = cursor
                        .getColumnIndex("id");
                final int nameColumn = cursor
                        .getColumnIndex("name");
                final int titleColumn = cursor
                        .getColumnIndex("client_name");
                final int locationColumn = cursor
                        .getColumnIndex("url");
                final int baseUrlColumn = cursor
                        .getColumnIndex("application_url");
                final int accountNameColumn = cursor
                        .getColumnIndex("user_name");
                final int activationNumberColumn = cursor
                        .getColumnIndex("activation_number");
                final int typeColumn = cursor
                        .getColumnIndex("activation_type");
                final int clientIdColumn = cursor
                        .getColumnIndex("activation_id");
                final int hashColumn = cursor
                        .getColumnIndex("online_view_url");
                final int shortNameColumn = cursor
                        .getColumnIndex("logon_name");
                final int displayNameColumn = cursor
                        .getColumnIndex("full_name");
                final int imageUrlColumn = cursor
                        .getColumnIndex("photo_url");

                while (cursor.moveToNext())
                {
                    final Service service = new Service();
                    service.rowId = cursor.getLong(rowIdColumn);
                    service.name = cursor.getString(nameColumn);
                    service.title = cursor.getString(titleColumn);
                    service.location = cursor.getString(locationColumn);
                    service.baseUrl = cursor.getString(baseUrlColumn);
                    service.accountName = cursor.getString(accountNameColumn);
                    service.activationNumber = cursor
                            .getString(activationNumberColumn);
                    // activation_type 1 maps to FIRST; any other value maps to SECOND.
                    service.type = cursor.getInt(typeColumn) == 1
                            ? Service.ServiceType.FIRST : Service.ServiceType.SECOND;
                    service.clientNumber = cursor.getString(clientIdColumn);
                    service.hash = cursor.getString(hashColumn);
                    // url and optedOut are not table columns but per-service preference keys built
                    // from the name: a service named news reads news_url and news_optout.
                    service.url = PressReaderApplication.instance.getSharedPreferences("services", 0)
                            .getString(service.name + "_url", null);
                    service.optedOut = PressReaderApplication.instance.getSharedPreferences("services", 0)
                            .getBoolean(service.name + "_optout", false);
                    service.shortName = cursor.getString(shortNameColumn);
                    service.displayName = cursor.getString(displayNameColumn);
                    service.setImageUrl(cursor.getString(imageUrlColumn));

                    // A repeated name overwrites the earlier entry, so the last row with that name
                    // wins.
                    map.put(service.name, service);
                }
            }
            finally
            {
                cursor.close();
            }
        }

        servicesByName = map;
    }

    public static List<Service> getAll()
    {
        return new ArrayList<Service>(servicesByName.values());
    }

    public static int count()
    {
        return servicesByName.size();
    }

    public static Service getByName(String name)
    {
        // An empty or null name returns null without touching the map.
        if (TextUtils.isEmpty(name))
        {
            return null;
        }

        return servicesByName.get(name);
    }

    public static Service getById(Long id)
    {
        if (id == null)
        {
            return null;
        }

        for (Service service : servicesByName.values())
        {
            // id is unboxed to long for the comparison, and the scan is linear over all services.
            if (id == service.rowId)
            {
                return service;
            }
        }

        return null;
    }

    public static Service getByCustomUrl(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return null;
        }

        for (Service service : servicesByName.values())
        {
            // The comparison uses the url stored in preferences, so services with no stored url
            // never match.
            if (url.equals(service.url))
            {
                return service;
            }
        }
        return null;
    }

    /**
     * Returns null if the configured default name is not in the table.
     */
    public static Service getDefault()
    {
        return getByName(
                PressReaderApplication.instance.appInfo.serviceName);
    }

    public static Service getOrDefault(String name)
    {
        final Service service = getByName(name);
        return service != null ? service : getDefault();
    }

    /**
     * Picks the highest rowId; an empty registry gives null.
     */
    public static Service getLatest()
    {
        Service latest = null;
        for (Service service : getAll())
        {
            if (latest == null || latest.rowId < service.rowId)
            {
                latest = service;
            }
        }

        return latest;
    }

    public static List<Service> getEnabled()
    {
        List<Service> services = new ArrayList<Service>();
        for (Service service : getAll())
        {
            // Only services for which hasCustomUrl() is true are kept.
            if (!service.hasCustomUrl())
            {
                continue;
            }
            services.add(service);
        }

        return services;
    }

    /**
     * Compares the count first, then the total of row ids. Three services with ids 1, 2 and 3 on
     * both sides give 6 and 6, so the result is true. A null list or a different count returns
     * false without summing.
     */
    public static boolean isSameAs(List<Service> newServices)
    {
        List<Service> original = getAll();

        if (newServices == null || newServices.size() != original.size())
        {
            return false;
        }

        return sumIds(newServices) == sumIds(original);
    }

    /**
     * Returns 0 for an empty list.
     */
    public static long sumIds(List<Service> services)
    {
        long sum = 0;
        for (Service service : services)
        {
            sum += service.rowId;
        }

        return sum;
    }
}
