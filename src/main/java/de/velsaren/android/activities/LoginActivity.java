/*
 * Shows an email/password login form with a Facebook login button and, when preferences already
 * report a logged-in user, switches to a "soft login" mode that asks only for the password. The
 * Facebook helper is driven from onCreate, onDestroy and onActivityResult. Pressing the login
 * button validates both fields and hands them to LoginHelper together with the soft-login flag.
 * Its callback sets RESULT_OK and closes the screen only when the helper reports success, so a
 * caller that started this screen for a result can react.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.login.widget.LoginButton;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.utils.FacebookLoginHelper;
import de.velsaren.android.utils.LoginHelper;
import de.velsaren.android.utils.Utilities;

import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Built with this activity at field initialisation; it must get onActivityCreate,
	 * onActivityDestroy and onActivityResult calls in step with the lifecycle.
	 */
	private final FacebookLoginHelper facebookLoginHelper = new FacebookLoginHelper(this);

	private EditText etEmail;
	private EditText etPassword;
	
	/**
	 * Decided once in onCreate from the stored login state and passed unchanged to every
	 * LoginHelper this screen creates.
	 */
	private boolean isSoftLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		setContentView(R.layout.activity_login);

		LoginButton loginButton = (LoginButton) findViewById(R.id.fb_login_button);
		facebookLoginHelper.onActivityCreate(loginButton);

		etEmail = (EditText) findViewById(R.id.et_email);
		etPassword = (EditText) findViewById(R.id.et_password);
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		findViewById(R.id.btn_forgot_password).setOnClickListener(this);

		if(!AppPreferences.getInstance().isLoggedIn(this)){
			isSoftLogin = false;
			findViewById(R.id.tv_headline).setVisibility(View.VISIBLE);
		} else {
			// Soft login: the Facebook button and its caption are hidden and the button reads
			// "confirm". When Utilities.isArrayFilled accepts the stored credentials, element 0
			// fills the email field, which is then locked so only the password can be typed.
			isSoftLogin = true;
			btnLogin.setText(R.string.confirm);
			findViewById(R.id.ll_softlogin_container).setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.GONE);
			findViewById(R.id.tv_or_fb_login).setVisibility(View.GONE);
			
			String[] wibCredentials = AppPreferences.getInstance().getWiBCredentials(this);
			if( Utilities.isArrayFilled( wibCredentials ) ){
				etEmail.setText(wibCredentials[0]);
				etEmail.setEnabled(false);
			}
			etPassword.requestFocus();
		}

	}

	@Override
	public void doOnOrientationChange() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		facebookLoginHelper.onActivityDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login_registration, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			onLoginButtonPressed();
			break;
		case R.id.btn_forgot_password:
			Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void onLoginButtonPressed() {
		// Both checks run before the && test, so one press marks every bad field, not just the
		// first.
		boolean emailValid = isInputValid(etEmail, Patterns.EMAIL_ADDRESS);
		boolean passwordValid = isInputValid(etPassword, null);
		
		if( emailValid && passwordValid ){
			final String email = etEmail.getText().toString();
			final String password = etPassword.getText().toString();
			
			final LoginHelper loginHelper = new LoginHelper(LoginActivity.this, isSoftLogin);
			// The callback does nothing unless loginHelper.isSuccess() is true, so a failed
			// attempt leaves the form open for another try.
			loginHelper.login(email, password, new Runnable() {
				
				@Override
				public void run() {
					if( loginHelper.isSuccess() ){
						setResult(RESULT_OK);
						finish();
					}
				}
			});
			
		}

	}
	
	/**
	 * Checks if an input is valid. Sets an error message on the incriminated field if needed.
	 */
	private boolean isInputValid(EditText et, Pattern matchPattern){
		// Empty text gets the "required" error. A non-null pattern must match the whole text, or
		// the field gets "not valid". With a null pattern only emptiness is checked. On success
		// the error is cleared, removing a marker left by an earlier press.
		boolean isValid = false;
		String text = et.getText().toString();
		if( TextUtils.isEmpty(text) ){
			et.setError( getString(R.string.this_field_is_required) );
		} else if( matchPattern != null && matchPattern.matcher(text).matches() == false ){
			et.setError( getString(R.string.input_is_not_valid) );
		} else {
			et.setError( null );
			isValid = true;
		}
		return isValid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the result on so a Facebook login that returns to this activity reaches the
		// helper.
		facebookLoginHelper.onActivityResult(requestCode, resultCode, data);
	}

}
