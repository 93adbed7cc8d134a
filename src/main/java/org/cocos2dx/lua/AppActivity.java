/*
 * Starts the Cocos2d-x activity, initialises Luajavabridge with it, then registers a MySquarSDK
 * login listener that forwards each successful sign-in to Luajavabridge.onPlatformLoginResult.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import com.mysquar.sdk.MySquarSDK;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Luajavabridge.init(this, "");
		MySquarSDK.getInstance().setLoginListener(new MySquarSDK.LoginListener() {
			public void onLoginSuccess(String username, int userId, String session) {
				Luajavabridge.onPlatformLoginResult(username, userId, session);
			}
		});
	}
}
