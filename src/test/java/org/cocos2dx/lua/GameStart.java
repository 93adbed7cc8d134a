package org.cocos2dx.lua;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command: launches the game's activity and makes the calls that the Lua script makes. */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() {
		Robolectric.buildActivity(AppActivity.class).setup();
		Luajavabridge.setGameCallbackFunc(1);
		// The action property is required, because parseInt throws NumberFormatException when it
		// is missing; the message defaults to empty.
		int action = Integer.parseInt(System.getProperty("action"));
		int result = Luajavabridge.platformDoAction(action, System.getProperty("message", ""));
		System.out.println("platformDoAction(" + action + ") returned " + result);
	}
}
