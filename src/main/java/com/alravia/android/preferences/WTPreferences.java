package com.alravia.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the driver's login and password in the app's private SharedPreferences, so they outlive
 * the process.
 */
public class WTPreferences {
	private static final String PREFERENCES_NAME = "wtpreferences";
	private static final String KEY_LOGIN = "login";
	private static final String KEY_PASSWORD = "password";

	private SharedPreferences preferences;

	private WTPreferences(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each call wraps the preferences of the given context's application; Android itself keeps
	 * one SharedPreferences per name, so every instance reads and writes the same values.
	 */
	public static WTPreferences getInstance(Context context) {
		return new WTPreferences(context);
	}

	/**
	 * @return the stored login, or null if none was stored
	 */
	public String getLogin() {
		return preferences.getString(KEY_LOGIN, null);
	}

	/**
	 * A null login removes the stored one.
	 */
	public void setLogin(String login) {
		put(KEY_LOGIN, login);
	}

	/**
	 * @return the stored password, or null if none was stored or it was forgotten
	 */
	public String getPassword() {
		return preferences.getString(KEY_PASSWORD, null);
	}

	/**
	 * A null password forgets the stored one, so the next start shows the login form.
	 */
	public void setPassword(String password) {
		put(KEY_PASSWORD, password);
	}

	private void put(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}
}
