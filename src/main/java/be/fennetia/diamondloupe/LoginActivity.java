package be.fennetia.diamondloupe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import be.fennetia.diamondloupe.authentication.AuthenticationWebService;
import be.fennetia.diamondloupe.util.SharedPreferencesController;

/**
 * Signs the user in against the portal: the typed name and password become an account of the
 * app's type, and a token is fetched for it off the main thread.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText editName;
	private EditText editPassword;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		editName = (EditText) findViewById(R.id.edit_login_name);
		editPassword = (EditText) findViewById(R.id.edit_login_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = editName.getText().toString();
		String password = editPassword.getText().toString();
		if (name.isEmpty() || password.isEmpty()) {
			Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
			return;
		}
		btnLogin.setEnabled(false);
		new LoginTask(new Account(name, Constants.ACCOUNT_TYPE), password).execute();
	}

	/**
	 * Adds (or updates) the account and gets a token for it. A failed login removes an account that
	 * it added, or gives an account that existed before its old password back, so later token
	 * refreshes don't use wrong credentials.
	 */
	private class LoginTask extends AsyncTask<Void, Void, String> {
		private final Account account;
		private final String password;

		LoginTask(Account account, String password) {
			this.account = account;
			this.password = password;
		}

		@Override
		protected String doInBackground(Void... params) {
			AccountManager accountManager = AccountManager.get(getApplicationContext());
			boolean added = accountManager.addAccountExplicitly(account, password, null);
			String oldPassword = added ? null : accountManager.getPassword(account);
			if (!added) {
				accountManager.setPassword(account, password);
			}
			String token = new AuthenticationWebService(getApplicationContext()).getAuthToken(account);
			if (token == null && added) {
				accountManager.removeAccount(account, null, null);
			} else if (token == null) {
				accountManager.setPassword(account, oldPassword);
			}
			return token;
		}

		@Override
		protected void onPostExecute(String token) {
			btnLogin.setEnabled(true);
			if (token != null) {
				SharedPreferencesController.storeAuthToken(getApplicationContext(), token);
				SharedPreferencesController.setLoggedIn(getApplicationContext(), true);
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			} else {
				Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
}
