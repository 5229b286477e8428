/*
 * Sends an email and a password as URL-encoded form fields "e" and "p" in a blocking HTTP POST. It
 * returns the response body, or "error" on any failure. Callers must keep it off the main thread,
 * as Ask does.
 */
package com.bellebex.applockfree;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/*
 * Simply do HttpPost (Not use HTTP GET at all)
 */
public class MHttpGet {
	
	public static String post(String uri, String password, String email) {
		HttpClient httpclient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		// Returned unchanged only if execute never completes. Every catch also returns "error".
		String responseBody = "error";
		try {
			
			HttpPost httppost = new HttpPost(uri);
			List<NameValuePair> nvps = new ArrayList <NameValuePair>();
	        nvps.add(new BasicNameValuePair("e", email));
	        nvps.add(new BasicNameValuePair("p", password));
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");  
	        httppost.setEntity(entity);
			// BasicResponseHandler throws for status codes of 300 and above, so such a response
			// ends in the first catch and the method returns "error".
			responseBody = httpclient.execute(httppost, responseHandler);
			 Log.i("Carrot","MHttpGet: request to " + uri);
				Log.i("Carrot","MHttpGet: response is " + responseBody);
		} catch (ClientProtocolException e) {
			Log.e("Carrot","MHttpGet Error 1",e);
			return "error";
		} catch (IOException e) {
			Log.e("Carrot","MHttpGet Error 2",e);
			return "error";
		} catch (Exception e){
			Log.e("Carrot","error 3",e);
			return "error";
		}
		finally {
			// Runs on success and on every catch path, freeing the connections of the client
			// created for this one call.
			httpclient.getConnectionManager().shutdown();
		}
		return responseBody;
	}

	
}
