/*
 * Reads and writes rows of the services table. Each Service field is copied into a ContentValues
 * under a column name that often differs from the field name; for example, location goes to url,
 * hash to online_view_url and shortName to logon_name. saveService and updateService use the same
 * column mapping, so a column added to one should be added to the other. saveService matches
 * existing rows by name and updateService matches them by ROWID.
 */
package com.evsanor.pressreader.android.core.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.BaseDao;

public final class ServiceTable extends BaseDao {
	
	public static Cursor queryAll() {
		return query("services", null, null, null, null);
	}
	
	/**
	 * Replaces the stored service in two steps. It deletes any rows with the same name and then
	 * inserts a new row, so repeated saves never leave duplicates by name. The method returns the
	 * new row id. It returns -1 when insert reports an error, and also when either step throws,
	 * because the exception is printed and then swallowed.
	 */
	public static long saveService(Service service) {
		long serviceId = -1; 

        ContentValues collectorValues = new ContentValues();

        collectorValues.put("name", service.name);
        collectorValues.put("client_name", service.title);
        collectorValues.put("url", service.location);
        collectorValues.put("application_url", service.baseUrl);
        collectorValues.put("user_name", service.accountName);
        collectorValues.put("activation_number", service.activationNumber);
        // The boolean is stored as the integer 1 or 0, because SQLite has no boolean column type.
        collectorValues.put("activation_type", service.isFirstType() ? 1 : 0);
        collectorValues.put("activation_id", service.clientNumber);
        collectorValues.put("online_view_url", service.hash);
        collectorValues.put("logon_name", service.shortName);
        collectorValues.put("full_name", service.displayName);
        collectorValues.put("photo_url", service.imageUrl);

        try {
        	DatabaseHelper.getDatabase().delete("services", "name=?", new String[] {service.name});
        	
            serviceId = DatabaseHelper.getDatabase().insert("services", null, collectorValues);
       
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return serviceId;
	}
	
	/**
	 * Rewrites every mapped column of the row whose ROWID equals service.rowId. An exception
	 * returns false. Otherwise the result is true whenever update returns a count, because
	 * rowCount only stays -1 when update throws; an update that matches zero rows therefore also
	 * yields true.
	 */
	public static boolean updateService(Service service) {
        int rowCount = -1;
        ContentValues serviceValues = new ContentValues();

        serviceValues.put("name", service.name);
        serviceValues.put("client_name", service.title);
        serviceValues.put("url", service.location);
        serviceValues.put("application_url", service.baseUrl);
        serviceValues.put("user_name", service.accountName);
        serviceValues.put("activation_number", service.activationNumber);
        serviceValues.put("activation_type", service.isFirstType() ? 1 : 0);
        
        serviceValues.put("activation_id", service.clientNumber);
        serviceValues.put("online_view_url", service.hash);
        serviceValues.put("logon_name", service.shortName);
        serviceValues.put("full_name", service.displayName);
        
        serviceValues.put("photo_url", service.imageUrl);

        try {
        	rowCount = DatabaseHelper.getDatabase().update("services", serviceValues, "ROWID = ?", new String[] { String.valueOf(service.rowId) });
      
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return (rowCount != -1);
	}
	
}
