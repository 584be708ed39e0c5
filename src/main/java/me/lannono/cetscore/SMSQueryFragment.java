/*
 * Shows a form for one registration number and, once the number passes a length check, hands an
 * SMS request to SMSManager. When the view is created, the field is filled from the saved
 * QueryParam, and the soft keyboard is kept hidden if that leaves text in the field. The
 * keyboard's action key and the sign-in button both lead to attempQueryCheck. That method either
 * marks the field with an error and focuses it, or starts the SMS activity and records an
 * analytics event through MobclickAgent.
 */
package me.lannono.cetscore;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;

import me.lannono.cetscore.entities.QueryConfig;
import me.lannono.cetscore.entities.QueryParam;
import me.lannono.cetscore.manager.SMSManager;
import me.lannono.cetscore.manager.SharedPreferencesMananger;
import me.lannono.cetscore.query.QueryConfigManager;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class SMSQueryFragment extends RoboFragment {

	@InjectView(R.id.registration_number)
	private EditText registrationNumberEditText;

	@Inject
	Activity activity;

	@Inject
	Context context;

	@InjectView(R.id.sign_in_button)
	private Button signInButton;

	@Inject
	QueryConfigManager configManager;

	/**
	 * Set in onViewCreated from the config manager's current config.
	 */
	QueryConfig queryConfig;

	@Inject
	SharedPreferencesMananger spMananger;

	@Inject
	SMSManager smsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(activity, "enter_sms_query");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_sms_query, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		queryConfig = configManager.getCurrentConfig();
		QueryParam queryParam = spMananger.getQueryParam();
		if (queryParam != null) {
			// Prefills the last saved number, so a returning user need not type it again.
			registrationNumberEditText.setText(queryParam.registrationNumber);
		}

		// Hides the keyboard only when the field already holds text, such as a restored number;
		// with an empty field the input mode is left as it was.
		if (!TextUtils.isEmpty(getRegistrationNumber()))
			activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		registrationNumberEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Handles the R.id.login action and IME_NULL, which is what a hardware
						// Enter key sends; any other action returns false so the default handling
						// still runs.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attempQueryCheck();
							return true;
						}
						return false;
					}
				});

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attempQueryCheck();
			}
		});
	}

	public String getRegistrationNumber() {
		return registrationNumberEditText.getText().toString();
	}

	void attempQueryCheck() {
		// Clears any earlier error first, so an entry that is now valid shows no stale message.
		registrationNumberEditText.setError(null);

		// Store values at the time of the query attempt.
		String registrationNumber = getRegistrationNumber();
		boolean cancel = false;
		View focusView = null;
		// Check for a valid registration number.
		if (TextUtils.isEmpty(registrationNumber)) {
			registrationNumberEditText
					.setError(getString(R.string.error_field_required));
			focusView = registrationNumberEditText;
			cancel = true;
		} else if (registrationNumber.length() < 15) {
			registrationNumberEditText
					.setError(getString(R.string.error_invalid_password));
			focusView = registrationNumberEditText;
			cancel = true;
		}
		// Only the one field can fail, so focusView is non-null whenever cancel is true.
		if (cancel) {
			// There was an error; don't send the query and focus the
			// form field with the error.
			focusView.requestFocus();
		} else {
			// The message body is the letter "A" followed directly by the entered number, and the
			// recipient string is passed as it stands.
			smsManager.startSMSActivity("1066335577", "A"
					+ registrationNumber);
			MobclickAgent.onEvent(activity, "action_sms_start");
		}
	}
}
