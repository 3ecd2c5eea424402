/*
 * Posts a Submission as JSON to the suggestion endpoint from Constants.portalUrl and returns the
 * response body parsed as a JSON string. The Submission is serialized by Gson, parsed back into a
 * JSONObject and nested under a "submission" key. The request carries the stored auth token as
 * X-CSRF-Token plus a Basic Authorization header. A 403 is thrown as ForbiddenException, and any
 * other non-200 status returns null.
 */
package be.fennetia.diamondloupe.ws;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import be.fennetia.diamondloupe.Constants;
import be.fennetia.diamondloupe.model.Submission;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.diamondloupe.ws.exception.ForbiddenException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/**
 * WebService to send suggested article to The Diamond Loupe
 */

public class SuggestWebService {
	private final Context context;
	/**
	 * The adapter affects only parsing; serializing a Submission uses Gson's default handling of
	 * Date fields.
	 */
	private static final Gson gson;
	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT,
					JsonDeserializationContext context) throws JsonParseException {
				return new Date(json.getAsJsonPrimitive().getAsLong() * 1000);
			}
		});
		gson = gsonBuilder.create();
	}
	
	public SuggestWebService(final Context context) {
		this.context = context;
	}

	public String sendSuggestArticle(Submission submission)
			throws ForbiddenException, Exception {

		Uri uri = Uri.parse(Constants.portalUrl("https://suggest.example/api/suggest-an-article/"));
		
		
		JSONObject jsonObject = new JSONObject();
		
		// Gson's output is parsed back into a JSONObject so it can be nested, giving a body shaped
		// like {"submission":{...}}.
		jsonObject.put("submission", new JSONObject(gson.toJson(submission)));
		
		Log.e("json", "" + jsonObject.toString());
		
		HttpURLConnection connection = null;
		JsonReader jsonReader;
		String response = null;

		// getBytes uses the platform default charset, and the byte count, not the character count,
		// is what the length must match.
		byte[] postJsonBytes = jsonObject.toString().getBytes();
		
		try {
			connection = setupPostConnection(uri);
			
			// Declares the exact body length so the body streams without buffering; this must
			// happen before getOutputStream is called.
			connection.setFixedLengthStreamingMode(postJsonBytes.length);

			// getOutputStream connects implicitly, so the later connect() call has no further
			// effect.
			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
			out.write(postJsonBytes);
			out.flush();
			
			connection.connect();
			
			
			int status = connection.getResponseCode();
			Log.e("status", "" + status);
			switch (status) {
				case HttpURLConnection.HTTP_OK:
					 jsonReader = new JsonReader(
							new InputStreamReader(connection.getInputStream(), "UTF-8"));
					// The body is expected to be a JSON string; any other JSON makes Gson throw a
					// runtime exception that is not caught here.
					response = gson.fromJson(jsonReader, String.class);
					jsonReader.close();
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new ForbiddenException();
				default:
					break;
			}

			return response;
		} catch (IOException e) {
			e.printStackTrace();
			// Returns whatever was parsed so far: null, unless the failure came from closing the
			// reader after a successful parse.
			return response;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	private HttpURLConnection setupPostConnection(Uri uri) throws IOException {
		URL url = new URL(uri.toString());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		// Needed before the body can be written to the output stream.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Length", "0");
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/json");
		
		connection.setRequestProperty("X-CSRF-Token", getAuthToken());
		
		String userPassEncoded = Base64.encodeToString(":".getBytes(), Base64.NO_WRAP);
		String authentication = "Basic " + userPassEncoded;
		connection.setRequestProperty("Authorization", authentication);
		
		return connection;
	}

	private String getAuthToken() {
		// Read on each call, so a token stored after construction is picked up.
		return SharedPreferencesController.getAuthToken(context);
	}
}
