/*
 * Sends a form-encoded POST with a new Apache HttpClient for each call and returns the response
 * body as text, or null when the status isn't 200 or an I/O error occurs.
 */
package com.lansavel.migames.util;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CustomHttpClient {

	// the context that callers hand in is not needed by the plain client
	public CustomHttpClient(Context context) {
	}

	public static HttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}

	// POSTs the pairs form-encoded; the response body on status 200, else null
	public String postMethod(String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// A fresh DefaultHttpClient is built for every request, so no connections or cookies
			// carry over between calls.
			HttpResponse response = getNewHttpClient().execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity());
			}
		} catch (IOException e) {
			// The failure is only printed, so callers get the same null as for a non-200 status.
			e.printStackTrace();
		}
		return null;
	}
}
