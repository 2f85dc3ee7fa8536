/*
 * Static helpers shared by the services. One collects the "errorMessages" array of a JSON response
 * into a list; the other builds the JSON base URL by choosing the HTTPS or HTTP host from
 * resources and appending a path segment.
 */
package com.draronix.mobile.ui.bsd.us.Util;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseService {
	public static final int SECURE = 1;
	public static final int NOT_SECURE = 2;
	
	
	/**
	 * A missing or non-array "errorMessages" key is logged and an empty list is returned.
	 */
	public static ArrayList<String> getErrors(JSONObject document) {
		ArrayList<String> errors = new ArrayList<String>();
		try {
			JSONArray error_nodes = document.getJSONArray("errorMessages");
			for(int i = 0;i<error_nodes.length();i++){
			String message = (String) error_nodes.get(i);
			errors.add(message);
			}
		} catch (JSONException e) {
	           Log.e("BaseService", e.getMessage());
		}
		return errors;		
	}

	
	
	/**
	 * Any value other than SECURE, NOT_SECURE included, selects the HTTP host; for example, SECURE
	 * gives the HTTPS host followed by "mobile/".
	 */
	public static String getBaseURL(int secure_status, Resources resources) {
		return getBaseURL(secure_status, resources, "mobile/");
	}
			
	private static String getBaseURL(int secure_status, Resources resources, String version) {
		String base_URL = "";
		
		if(secure_status == SECURE){
			base_URL = ServiceHosts.getHostNameJSONHTTPS(resources);
		} else {
			base_URL = ServiceHosts.getHostNameJSONHTTP(resources);
		}
		base_URL += version;		
		return base_URL;
	}


}
