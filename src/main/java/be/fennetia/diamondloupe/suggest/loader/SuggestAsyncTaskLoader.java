/*
 * Sends the Submission taken from the constructor's Bundle to SuggestWebService on a background
 * thread and returns the server's String reply as the loader result. If the first send throws
 * ForbiddenException, a new auth token is fetched for the first account of Constants.ACCOUNT_TYPE
 * and stored through SharedPreferencesController, and the send is tried once more. Any other
 * failure is printed and yields null.
 */
package be.fennetia.diamondloupe.suggest.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import be.fennetia.diamondloupe.Constants;
import be.fennetia.diamondloupe.authentication.AuthenticationWebService;
import be.fennetia.diamondloupe.model.Submission;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.diamondloupe.ws.SuggestWebService;
import be.fennetia.diamondloupe.ws.exception.ForbiddenException;

public class SuggestAsyncTaskLoader extends AsyncTaskLoader<String> {
    public static final String ARG_SUBMISSION = "submission";

    /**
     * Read once in the constructor, so both the first send and the retry send the same object.
     */
    private Submission submission;
    private Context context;

    public SuggestAsyncTaskLoader(Context context, Bundle args) {
        super(context);
        this.context = context;
        // The args must be non-null.
        submission = args.getParcelable(ARG_SUBMISSION);
    }

    @Override
    public String loadInBackground() {
        SuggestWebService suggestWebService = new SuggestWebService(context);
        String response = null;
        try {
            response = suggestWebService.sendSuggestArticle(submission);
        } catch (ForbiddenException e) {
            // Refresh the auth token and retry once
            AccountManager accountManager = AccountManager.get(getContext());
            // Only the first matching account is used; when there is none, no retry happens and
            // the result stays null.
            Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
            if (accounts != null && accounts.length > 0) {
                // The returned token is ignored; the retry relies on the token having been stored
                // by getAuthToken.
                getAuthToken(accounts[0]);
                try {
                    // A second failure of any kind is printed and leaves response null.
                    response = suggestWebService.sendSuggestArticle(submission);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null here means the send failed, either on both attempts or with an exception other than
        // ForbiddenException.
        return response;
    }

    @Override
    public void deliverResult(String data) {
        // Passes the result through unchanged.
        super.deliverResult(data);
    }

    /**
     * Stores the token only when it is non-null, so a failed fetch never replaces a stored token
     * with null.
     */
    private String getAuthToken(Account account) {
        String token;
        AuthenticationWebService authenticationWebService = new AuthenticationWebService(getContext());
        token = authenticationWebService.getAuthToken(account);

        if (token != null) {
            SharedPreferencesController.storeAuthToken(getContext(), token);
        } else {
            token = null;
        }

        return token;
    }
}
