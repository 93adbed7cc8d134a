// Stand-in for the platform's sign-in, payment and tracking SDK, which no registry serves: it logs
// what it is asked, signs in a name typed into a dialog, and answers every payment unpaid.
package com.mysquar.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MySquarSDK {

	public interface LoginListener {
		void onLoginSuccess(String username, int userId, String session);
	}

	private static final String TAG = "MySquarSDK";
	private static final MySquarSDK instance = new MySquarSDK();
	private final List<String> usernames = new ArrayList<String>();
	private LoginListener loginListener;

	public static MySquarSDK getInstance() {
		return instance;
	}

	public void setLoginListener(LoginListener listener) {
		loginListener = listener;
	}

	public void login(Activity activity) {
		Log.d(TAG, "login");
		final EditText name = new EditText(activity);
		name.setId(android.R.id.edit);
		new AlertDialog.Builder(activity).setTitle("Sign in").setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String username = name.getText().toString();
						if (!usernames.contains(username)) {
							usernames.add(username);
						}
						loginListener.onLoginSuccess(username, usernames.indexOf(username) + 1, UUID.randomUUID().toString());
					}
				}).show();
	}

	public void showPaymentWithPackageID(Activity activity, String packageID) {
		Log.d(TAG, "showPaymentWithPackageID " + packageID + ": not paid for, nothing charged");
	}

	public void logout(Activity activity, boolean showLogin) {
		Log.d(TAG, "logout showLogin=" + showLogin);
	}

	public void setServerID(String serverID) {
		Log.d(TAG, "setServerID " + serverID);
	}

	public void trackEvent(String userID, String serverID, String characterName, String extra, String event) {
		Log.d(TAG, "trackEvent " + event + " [" + userID + "," + serverID + "," + characterName + "," + extra + "]");
	}

	public void startMySquarSDKService() {
		Log.d(TAG, "startMySquarSDKService");
	}

	public void stopMySquarSDKService() {
		Log.d(TAG, "stopMySquarSDKService");
	}
}
