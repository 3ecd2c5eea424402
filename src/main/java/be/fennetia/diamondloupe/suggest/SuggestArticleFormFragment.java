/*
 * Collects a name, email, article link and optional message and sends them as a Submission through
 * a background loader. onViewCreated binds the fields and the send button; the click handler runs
 * validate, checks connectivity, then sendArticle packs the Submission into a Bundle and restarts
 * the loader with it. onLoadFinished reacts to the loader's string result: any non-null value
 * clears the form and shows a confirmation dialog, while null shows an error toast. Field errors
 * set during validation are cleared by text watchers as soon as the user edits that field.
 */
package be.fennetia.diamondloupe.suggest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.model.Submission;
import be.fennetia.diamondloupe.suggest.loader.SuggestAsyncTaskLoader;
import be.fennetia.diamondloupe.util.GoogleAnalyticsUtils;
import be.fennetia.diamondloupe.util.NetworkUtils;

public class SuggestArticleFormFragment extends Fragment implements View.OnClickListener, 
	LoaderManager.LoaderCallbacks<String> {

	/**
	 * Identifies this form's loader in the fragment's LoaderManager; restarting with the same id
	 * replaces the earlier request.
	 */
	private static final int SUGGEST_LOADER_ID = 2;
	
	private EditText editName;
	private EditText editEmail;
	private EditText editArticleLink;
	private EditText editMessage;
	
	private Button btnSend;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, 
			@Nullable Bundle savedInstanceState) {
		
		GoogleAnalyticsUtils.trackScreenView(getActivity().getApplicationContext(), 
				getResources().getString(R.string.ga_sv_suggest));
		
		return inflater.inflate(R.layout.fragment_suggest_article_form, container, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		editName = (EditText) view.findViewById(R.id.edit_name);
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				editName.setError(null);
			}
		});
		
		editEmail = (EditText) view.findViewById(R.id.edit_email);
		editEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				editEmail.setError(null);
			}
		});
		
		editArticleLink = (EditText) view.findViewById(R.id.edit_article_link);
		editArticleLink.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				editArticleLink.setError(null);
			}
		});
		
		// The message is optional, so it gets neither validation nor an error-clearing watcher.
		editMessage = (EditText) view.findViewById(R.id.edit_message);
		
		btnSend = (Button) view.findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Nothing is sent when validation fails; the errors set on the fields tell the user what
		// to fix.
		if (v == btnSend && validate()) {
			if (NetworkUtils.isConnected(getActivity())) {
				sendArticle();
			} else {
			    Toast.makeText(getActivity(), getResources().getString(R.string.error_general_no_internet_connection) , Toast.LENGTH_LONG).show();
            }
		}
	}
	
	private boolean validate() {
		// Every check runs even after one fails, so all invalid fields show their error at once
		// rather than one at a time.
		boolean isOk = true;
		if (editName.getText().toString().isEmpty()) {
			isOk = false;
			editName.setError(getResources().getString(R.string.suggest_form_error_name_empty));
		}
		if (editEmail.getText().toString().isEmpty()) {
			isOk = false;
			editEmail.setError(getResources().getString(R.string.suggest_form_error_email_empty));
		}
		// The format check runs only on non-empty text, because setError replaces the earlier
		// error and an empty email would otherwise show the format message instead of the empty
		// one.
		if (!editEmail.getText().toString().isEmpty() && 
				!Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().toString()).matches()) {
			isOk = false;
			editEmail.setError(getResources().getString(R.string.suggest_form_error_email_invalid));
		}
		if (editArticleLink.getText().toString().isEmpty()) {
			isOk = false;
			editArticleLink.setError(getResources().getString(R.string.suggest_form_error_article_link_empty));
		}
		// Same order as for email: WEB_URL is only tried on a filled-in link.
		if (!editArticleLink.getText().toString().isEmpty() && 
				!Patterns.WEB_URL.matcher(editArticleLink.getText().toString()).matches()) {
			isOk = false;
			editArticleLink.setError(getResources().getString(R.string.suggest_form_error_article_link_invalid));
		}
		return isOk;
	}
	
	private void sendArticle() {
		Submission submission = new Submission();
		submission.setName(editName.getText().toString());
		submission.setEmail(editEmail.getText().toString());
		submission.setLink(editArticleLink.getText().toString());
		submission.setMessage(editMessage.getText().toString());
		submission.setPlatform("android");
		
		Bundle bundle = new Bundle();
		bundle.putParcelable(SuggestAsyncTaskLoader.ARG_SUBMISSION, submission);
		
		// restartLoader drops any earlier loader with this id so the new bundle is used, and
		// forceLoad starts the background work immediately.
		getLoaderManager()
			.restartLoader(SUGGEST_LOADER_ID, bundle, this)
			.forceLoad();
	}
	
	@Override
	public Loader<String> onCreateLoader(int id, Bundle bundle) {
		return new SuggestAsyncTaskLoader(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<String> listLoader, String response) {
		// Success is judged only by a non-null response; its contents are not read.
		if (response != null) {
			clearFields();
			GoogleAnalyticsUtils.trackSuggestSuccessfulEvent(getActivity().getApplicationContext());
			showSuccessDialog();
		} else {
			// show the error message
			Toast.makeText(getActivity(), getResources().getString(R.string.error_general_title) , Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<String> listLoader) {
	}
	
	/**
	 * Runs only after a successful send, leaving the fields ready for another suggestion; each
	 * setText also fires the watchers, clearing any shown errors.
	 */
	private void clearFields() {
		editName.setText("");
		editEmail.setText("");
		editArticleLink.setText("");
		editMessage.setText("");
	}
	
	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.suggest_succes_title));
		builder.setMessage(getResources().getString(R.string.suggest_succes_message));
		// The listener does nothing; pressing the button just closes the dialog.
		builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		
		Dialog dialog = builder.show();
		// titleDivider and alertTitle are looked up by name among the platform's own ids; where
		// the running platform's dialog layout has no such view the lookup returns null and that
		// recolouring is skipped.
		View divider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
		if (divider != null) {
			divider.setBackgroundColor(getResources().getColor(R.color.dialog_line_bg));
		}
		TextView tvTitle = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
		if (tvTitle != null) {
			tvTitle.setTextColor(getResources().getColor(R.color.dialog_title_text));
		}
	}
}
