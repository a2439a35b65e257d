/*
 * Stores the subscriptions that belong to each service in the subscriptions table, keyed by
 * service_name. Saving and deleting use a SQLiteDatabase supplied by the caller, while the queries
 * go through BaseDao. Replacing a service's list takes two calls: deleteSubscriptions first, then
 * saveSubscriptions, because saving only ever inserts.
 */
package com.evsanor.pressreader.android.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.catalog.db.BaseDao;

import java.util.List;

public final class SubscriptionTable extends BaseDao {
	
	public static Cursor queryAll() {
		return query("subscriptions", null, null, null, null);
	}
	
	/**
	 * Inserts one row per subscription. A single ContentValues object is reused, and it is cleared
	 * before each row so that no value leaks from the previous subscription. An empty list inserts
	 * nothing.
	 */
	public static void saveSubscriptions(SQLiteDatabase db, final List<Subscription> subscriptions) {
		ContentValues values = new ContentValues();
		
		for (Subscription subscription : subscriptions) {
			values.clear();
			values.put("id", subscription.id);
			values.put("service_name", subscription.serviceName);
			values.put("cid", subscription.cid);
			values.put("title", subscription.title);
			values.put("country", subscription.country);
			values.put("language", subscription.language);
			db.insert("subscriptions", null, values);
		}
	}
	
	public static void deleteSubscriptions(SQLiteDatabase db, Service service) {
		db.delete("subscriptions", "service_name=?", new String[] {service.name});
	}
	
	/**
	 * Query subscription by cid and service name
	 * 
	 * @param cid subscription cid
	 * @param service service
	 * 
	 * @return subscription cursor or null if service is null
	 */
	public static Cursor queryByCidAndService(String cid, Service service) {
		if(service == null) {
			return null;
		}
		
		// The CID and the service name must both match, and the comparison uses the service's name
		// rather than the Service object itself.
		return query("subscriptions", null, "CID=? AND SERVICE_NAME=?", new String[] {cid, service.name}, null);
	}
	
}
