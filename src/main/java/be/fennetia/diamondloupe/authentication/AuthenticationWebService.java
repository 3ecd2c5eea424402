/*
 * Posts an account's name and password as JSON to the portal's login URL and returns the token
 * field of the JSON answer. The password is read from AccountManager at call time, so the caller
 * must store it first, as LoginTask does. The network I/O blocks, so calls must run off the main
 * thread.
 */
package be.fennetia.diamondloupe.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import be.fennetia.diamondloupe.Constants;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Logs in at the portal with an account's name and the password AccountManager holds for it. The
 * session cookie of the answer lands in the process-wide CookieManager.
 */
public class AuthenticationWebService {
    private final Context context;

    public AuthenticationWebService(Context context) {
        this.context = context;
    }

    /**
     * @return the token of a successful login, null on any failure
     */
    public String getAuthToken(Account account) {
        HttpURLConnection connection = null;
        try {
            JSONObject credentials = new JSONObject();
            credentials.put("username", account.name);
            credentials.put("password", AccountManager.get(context).getPassword(account));
            // The body is encoded once so that its exact byte length can be given to
            // setFixedLengthStreamingMode.
            byte[] body = credentials.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(Constants.portalUrl(Constants.WS_LOGIN_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // Any status other than 200, including other 2xx codes, counts as a failed login.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("AuthenticationWS", "login status " + connection.getResponseCode());
                return null;
            }
            StringBuilder answer = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // readLine drops the line breaks, which the JSON parser does not need.
            for (String line; (line = reader.readLine()) != null; ) {
                answer.append(line);
            }
            reader.close();
            // Returns null when the answer has no token field.
            return new JSONObject(answer.toString()).optString("token", null);
        } catch (Exception e) {
            Log.d("AuthenticationWS", "login failed: " + e);
            return null;
        } finally {
            // The connection is closed on every path, including the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
