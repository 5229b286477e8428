package com.bellebex.applockfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

/*
 * The app's settings, kept in the default SharedPreferences that Pref's screen writes.
 */
public class Setting {

	/**
	 * The context is kept for the package lookup in isNewVersion and the content resolver in
	 * getID.
	 */
	private Context context;
	private SharedPreferences sp;

	public Setting(Context context) {
		this.context = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean checkPassword(String s) {
		// A null s throws NullPointerException. An empty s matches only if an empty password was
		// saved.
		return s.equals(getPassword());
	}

	public String getPassword() {
		// With nothing saved, the password is "8888". AskTest and the help screen text both rely
		// on this default.
		return sp.getString("password", "8888");
	}

	public String getHint() {
		return sp.getString("hint", "");
	}

	public String getEmail() {
		return sp.getString("email", "");
	}

	public boolean hasEmail() {
		// True once any email is saved, even an empty one, which getEmail cannot tell apart from
		// unset.
		return sp.contains("email");
	}

	public boolean isNumKeyboard() {
		return sp.getBoolean("numkeyboard", false);
	}

	public boolean isAutoKey() {
		return sp.getBoolean("autokey", false);
	}

	public boolean isAutoStart() {
		return sp.getBoolean("autostart", false);
	}

	public boolean isEnable() {
		return sp.getBoolean("enable", false);
	}

	public void setEnable(boolean b) {
		sp.edit().putBoolean("enable", b).commit();
	}

	/*
	 * True once for each new versionCode of the installed package.
	 */
	public boolean isNewVersion() {
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		// Nothing is stored on first run, so the -1 default differs from any real versionCode and
		// the call returns true.
		if (sp.getInt("version", -1) == version)
			return false;
		sp.edit().putInt("version", version).commit();
		return true;
	}

	/*
	 * True the first time it is asked.
	 */
	public boolean isFirst3() {
		boolean first = sp.getBoolean("first3", true);
		// The flag is cleared on every call, so only the first caller ever sees true.
		sp.edit().putBoolean("first3", false).commit();
		return first;
	}

	public String getID() {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public boolean isKeyPass() {
		return sp.getBoolean("keypass", false);
	}

	public void setKeyPass(boolean b) {
		sp.edit().putBoolean("keypass", b).commit();
	}

	public boolean isPro() {
		return isKeyPass();
	}

	/*
	 * Licence check. The vendor sells the key for getID(); the scheme that makes keys is not in
	 * this project, so no key is accepted and the free limits stay in force.
	 */
	public boolean checkKey(String key) {
		return false;
	}
}
