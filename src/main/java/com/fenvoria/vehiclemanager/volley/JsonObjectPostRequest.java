/*
 * Builds a Volley JsonObjectRequest that always uses POST, sends jsonRequest as the body and
 * passes the parsed JSON reply to listener.
 */
package com.fenvoria.vehiclemanager.volley;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class JsonObjectPostRequest extends JsonObjectRequest {

	public JsonObjectPostRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, jsonRequest, listener, errorListener);
	}
}
