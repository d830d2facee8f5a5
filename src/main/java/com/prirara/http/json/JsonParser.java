/*
 * Wraps Gson to turn JSON text into one object or a typed list. Malformed JSON yields null rather
 * than an exception; it is logged for single objects and dropped silently for lists.
 */
package com.prirara.http.json;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonParser {
	
	
	public static final <T> T fromJson(String json, Class<T> classOfT) {
		T bean = null;
		try {
			Gson gson = new Gson();
			bean = gson.fromJson(json, classOfT);
		} catch ( JsonSyntaxException e ) {
			Log.e("JsonParse", e.toString());
		}
		return bean;
	}
	
	public static final <T> List<T> fromJsonList(String json, TypeToken<?> token) {
		List<T> list = null;
		
		try {
			Gson gson = new Gson();
			// Gson reads the full generic type from the token.
			list = gson.fromJson(json, token.getType());
		} catch (JsonSyntaxException e) {
		}
		
		return list;
	}

}
