package be.fennetia.diamondloupe.gcm.ws;

import android.content.Context;
import android.util.Log;

import be.fennetia.diamondloupe.Constants;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.diamondloupe.ws.exception.ForbiddenException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * WebService to register the device's GCM registration id with the portal.
 */
public class PushNotificationWebService {
	private final Context context;

	public PushNotificationWebService(final Context context) {
		this.context = context;
	}

	/**
	 * Posts the registration id, with the stored auth token as X-CSRF-Token.
	 *
	 * @return true when the portal accepted it (200), false on any other status or an IOException
	 * @throws ForbiddenException when the portal answers 403 (unknown or expired token)
	 */
	public boolean registerDevice(String registrationId) throws ForbiddenException, Exception {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("token", registrationId);
		jsonObject.put("type", "android");
		byte[] postJsonBytes = jsonObject.toString().getBytes("UTF-8");

		HttpURLConnection connection = null;
		try {
			URL url = new URL(Constants.portalUrl(Constants.WS_PUSH_REGISTER_DEVICE));
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("X-CSRF-Token", SharedPreferencesController.getAuthToken(context));
			connection.setFixedLengthStreamingMode(postJsonBytes.length);

			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
			out.write(postJsonBytes);
			out.flush();

			int status = connection.getResponseCode();
			Log.d("PushNotificationWS", "registerDevice status " + status);
			switch (status) {
				case HttpURLConnection.HTTP_OK:
					return true;
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new ForbiddenException();
				default:
					return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
