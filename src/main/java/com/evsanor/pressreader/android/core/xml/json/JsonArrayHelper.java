/*
 * Adds the next value from an iterator to a Gson JsonArray, choosing the add overload by the
 * value's runtime type.
 */
package com.evsanor.pressreader.android.core.xml.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

public final class JsonArrayHelper {

	/**
	 * Holds a replaceable JsonObject reference that starts as an empty object.
	 */
	public static final class JsonObjectHolder {
		public JsonObject jsonObject = new JsonObject();
	}
	
	
	public static <T> void addToArray(JsonArray jArray, Iterator<T> i) {
 		// Takes exactly one element, and an exhausted iterator throws NoSuchElementException.
 		T rawValue = i.next();
		if(rawValue instanceof Integer){
			jArray.add((Integer)rawValue);
		}
		else if(rawValue instanceof String){
			jArray.add((String)rawValue);
		}
		else if(rawValue instanceof Character){
			jArray.add((Character)rawValue);
		}
		else if(rawValue instanceof Boolean){
			jArray.add((Boolean)rawValue);
		}		
		else if(rawValue instanceof JsonElement){
			jArray.add((JsonElement)rawValue);
		}
		else{
			// Every other type is rejected here, including Long, Double and a null element.
			throw new RuntimeException("Invalid json array type");
		}
	}
}
