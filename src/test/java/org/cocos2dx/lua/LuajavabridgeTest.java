/*
 * Runs Luajavabridge under Robolectric against the stub engine and SDK, which log instead of
 * acting, and checks those logs. Each test builds a fresh AppActivity first, so the bridge has a
 * live context and GL thread. Calls that reach Lua are read from the "Lua" tag. SDK calls are read
 * from the "MySquarSDK" tag and dispatch messages from "KDP". Work that the bridge queues to the
 * GL thread or posts to the main looper is drained before the logs are read.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuajavabridgeTest {

	/**
	 * Set anew before every test by start; the GL-thread helpers queue work on this activity.
	 */
	private AppActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * The stub GL thread runs tasks one at a time in order, so once this empty task finishes,
	 * every task queued before it has also finished. task.get blocks until then.
	 */
	private void waitForGLThread() throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		activity.runOnGLThread(task);
		task.get();
	}

	/**
	 * Joins every message logged under the tag, one per line, so whole sequences can be compared
	 * with a single string.
	 */
	private static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	@Test
	public void setGameCallbackFuncSendsPackageNameToLua() {
		// Besides returning 1, registering the callback immediately sends Lua a setPackageName
		// action carrying the app's package name.
		assertEquals(1, Luajavabridge.setGameCallbackFunc(7));
		assertEquals("g_gameCallbackFunc {\"action\":\"setPackageName\",\"packageName\":\"com.telrorix.luckywingabar\"}\n",
				logs("Lua"));
	}

	@Test
	public void sendSimpleActionReachesLuaOnGLThread() throws Exception {
		// Holds the single GL thread busy. Any Lua call that sendSimpleAction queues then waits
		// behind it, which shows the call goes through runOnGLThread rather than running inline.
		final CountDownLatch release = new CountDownLatch(1);
		activity.runOnGLThread(new Runnable() {
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		Luajavabridge.sendSimpleAction("x");
		// Still empty because the GL thread is blocked; after countDown and the drain, exactly one
		// call appears.
		assertEquals("", logs("Lua"));
		release.countDown();
		waitForGLThread();
		assertEquals("g_gameCallbackFunc {\"action\":\"x\"}\n", logs("Lua"));
	}

	@Test
	public void appVersionComesFromManifest() {
		assertEquals(1, Luajavabridge.getAppVersionCode());
		assertEquals("1.0", Luajavabridge.getAppVersionName());
	}

	@Test
	public void loginSendsSignedInUserToLua() throws Exception {
		// Action 1 opens the stub's sign-in dialog. Typing a name and pressing OK runs the login
		// listener that AppActivity registered.
		assertEquals(1, Luajavabridge.platformLogin());
		assertEquals(1, Luajavabridge.platformDoAction(1, ""));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("alice");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper by the click before the GL queue is drained.
		shadowOf(Looper.getMainLooper()).idle();
		waitForGLThread();
		String lua = logs("Lua");
		// The session is a random UUID (36 characters of hex and dashes), so only its shape is
		// checked. The user id is the name's 1-based position in the stub's list.
		assertTrue(lua, lua.matches("g_gameCallbackFunc \\{\"action\":\"login\",\"session\":\"[-0-9a-f]{36}\",\"username\":\"alice\",\"userid\":\\d+\\}\n"));
	}

	@Test
	public void paymentAsksForPackageAndKeepsOrderID() {
		Luajavabridge.platformDoAction(2, "{\"packageName\":\"gold\",\"orderID\":\"A7\"}");
		assertEquals("A7", Luajavabridge.getOrderID());
		// Action 3 also opens payment for its package, but the stored order ID stays "A7" from
		// action 2.
		Luajavabridge.platformDoAction(3, "{\"packageName\":\"card\",\"orderID\":\"B8\"}");
		assertEquals("A7", Luajavabridge.getOrderID());
		String sdk = logs("MySquarSDK");
		assertTrue(sdk, sdk.contains("showPaymentWithPackageID gold: not paid for"));
		assertTrue(sdk, sdk.contains("showPaymentWithPackageID card: not paid for"));
	}

	@Test
	public void logoutMakesSDKReady() {
		// Cleared first so that the assertion below can only pass if action 12 sets it.
		Luajavabridge.isSDKReady = false;
		assertEquals(1, Luajavabridge.platformDoAction(12, ""));
		assertTrue(logs("MySquarSDK").contains("logout showLogin=false"));
		assertTrue(Luajavabridge.isSDKReady);
	}

	@Test
	public void sdkActionsReachSDK() {
		for (int action : new int[] { 5, 6, 10, 199, 201, 202, 203 }) {
			assertEquals(1, Luajavabridge.platformDoAction(action, ""));
		}
		assertEquals(1, Luajavabridge.platformDoAction(204, "{\"characterName\":\"Hero\"}"));
		// Per this expected log, action 5 both sets server ID 1 and tracks enter_game. Actions 6
		// and 10 start and stop the service, 199 to 203 track the update events, and 204 passes
		// characterName into create_character.
		assertEquals("setServerID 1\ntrackEvent enter_game [,1,,]\nstartMySquarSDKService\nstopMySquarSDKService\n"
				+ "trackEvent has_update [,,,]\ntrackEvent update_success [,,,]\ntrackEvent failed_update [,,,]\n"
				+ "trackEvent start_update [,,,]\ntrackEvent create_character [,,Hero,]\n", logs("MySquarSDK"));
	}

	@Test
	public void dispatchRules() {
		for (int action : new int[] { 4, 9, 11 }) {
			assertEquals(1, Luajavabridge.platformDoAction(action, ""));
		}
		// An undefined action id returns 0 and is logged. Actions 4, 9 and 11 above still return
		// 1.
		assertEquals(0, Luajavabridge.platformDoAction(99, ""));
		// Truncated JSON still returns 1. debugMsg is logged empty and the parse error, mentioning
		// "End of input", is logged too.
		assertEquals(1, Luajavabridge.platformDoAction(13, "{\"debugMsg\":"));
		String kdp = logs("KDP");
		assertTrue(kdp, kdp.contains("Action not defined, actionid:99"));
		assertTrue(kdp, kdp.contains("debugMsg=\n"));
		assertTrue(kdp, kdp.contains("End of input"));
	}
}
