/*
 * Bridges the Lua game script and Android. Lua calls these static methods, chiefly
 * platformDoAction with a numeric action code and a JSON string, and they forward to the SDK, to
 * event tracking or to the alarm service. Results go the other way as JSON objects with an
 * "action" key, passed to the Lua global g_gameCallbackFunc. All methods share static fields, so
 * init must run first to store the activity that most calls use. Notification alarms target
 * NotificationPublisher with the id and message as extras, and that receiver posts the
 * notification when the alarm fires.
 */
package org.cocos2dx.lua;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.telrorix.luckywingabar.R;
import com.mysquar.sdk.MySquarSDK;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Luajavabridge {

	/**
	 * Event names passed as the last argument of trackEvent; CON_ENTER_GAME,
	 * CON_START_UPDATE_GAME, CON_UPDATE_GAME_SUCCESS and CON_CREATE_CHARACTER_SUCCESS are the ones
	 * sent from this file.
	 */
	public static final String CON_APP_CLOSE = "app_start";
	
	public static final String CON_SDK_SHOW_LOGIN = "sdk_login";
	public static final String CON_SDK_SHOW_BUTTON_G = "button_g";
	public static final String CON_SDK_LOGIN_SUCCESS = "login_success";
	public static final String CON_ENTER_GAME = "enter_game";
	public static final String CON_START_UPDATE_GAME = "start_update";
	
	public static final String CON_UPDATE_GAME_SUCCESS = "update_success";
	public static final String CON_CREATE_CHARACTER_SUCCESS = "create_character";
	
	/**
	 * -1 and the empty string mark the version values as not yet read; getAppVersionCode and
	 * getAppVersionName fill them on first use.
	 */
	public static int sAppVersionCode = -1;
	public static String sAppVersionName = "";
	
	private static AppActivity appActivity;
	private static Cocos2dxActivity sActivity;
	/**
	 * Holds the script function id from setGameCallbackFunc; the senders in this file call the Lua
	 * global g_gameCallbackFunc by name rather than through this id.
	 */
	private static int _gameCallbackHandler = 0;
	public static Boolean bDeferLogout = false;
	public static Boolean bDeferLogin = false;
	public static String _username = "";
	public static int _user_id = 0;
	public static Boolean isSDKReady = false;
	public static String _session = "";
	/**
	 * Set by init, replaced by the orderID field of each action 2 request, and read back by Lua
	 * through getOrderID.
	 */
	public static String orderID = "";

	/**
	 * Must run before any method that uses sActivity, since those dereference it without a check.
	 */
	public static void init(Cocos2dxActivity activity, String order) {
		Luajavabridge.sActivity = activity;
		orderID = order;
	}

	public static int platformLogin() {
		Log.d("KDP", "platformLogin");
		return 1;
	}
	
	public static String getOrderID() {
		Log.d("KDP", "getOrderID=" + orderID);
		return orderID;
	}

	/**
	 * Parses the message once into every field any action might need, then the action code picks
	 * which fields matter. Returns 1 for known codes and 0 for unknown ones. Example: action 8
	 * with {"notiMessage":"Hi","delayInSeconds":30,"notiID":4} sets a one-off alarm 30000 ms ahead
	 * with request code 4.
	 */
	public static int platformDoAction(int action, String message) {
		Log.d("KDP", "action:" + action + "-" + message);
		int serverid = 0;
		String itemInfo = "";
		String itemName = "";
		String msg = "";
		int delay = 0;
		int itemPrice = 0;
		int notiHour = 0;
		int notiMinute = 0;
		int notiID = 0;
		String characterName = "";
		String packageName = "";
		int characterId = 0;
		int cardType = 0;
		int uplvl = 0;
		String debugMsg = "";
		String localOrderID = "";
		try {
			// An empty message skips parsing, so every field keeps its zero or empty default. The
			// opt calls default missing keys the same way, so a partial object works. A malformed
			// string is only logged, and the action still runs with all defaults.
			if (!message.equals("")) {
				JSONObject js = new JSONObject(message);
				serverid = js.optInt("serverID");
				itemInfo = js.optString("itemInfo");
				itemName = js.optString("itemName");
				itemPrice = js.optInt("itemPrice");

				msg = js.optString("notiMessage");
				delay = js.optInt("delayInSeconds");
				notiHour = js.optInt("notiHour");
				notiMinute = js.optInt("notiMinute");
				notiID = js.optInt("notiID");

				characterName = js.optString("characterName");
				packageName = js.optString("packageName");
				characterId = js.optInt("nCharacterID");
				cardType = js.optInt("card_type");
				uplvl = js.optInt("level");
				debugMsg = js.optString("debugMsg");
				localOrderID = js.optString("orderID");
			}
		} catch (JSONException e) {
			Log.e("KDP", e.getMessage());
		}

		switch (action) {
		case 1:
			Log.d("KDP", "Show login dialog");
			// The SDK call is posted with runOnUiThread, so this method returns 1 before the login
			// dialog appears.
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					MySquarSDK.getInstance().login(sActivity);
				}
			});
			break;
		case 2:
			String sInfo = "{";
			sInfo += "\"card_type\":" + cardType + ",";
			sInfo += "\"character_id\":\"" + characterId + "\",";
			sInfo += "\"character_name\":\"" + characterName + "\",";
			sInfo += "\"server_id\":" + serverid;
			sInfo += "}";
			Log.d("KDP", "Show payment card= " + sInfo);
			// Storing the request's order id before opening payment lets Lua fetch it later
			// through getOrderID; action 3 leaves orderID unchanged.
			orderID = localOrderID;
			Log.d("KDP", "orderID=" + orderID);
			
			// Copied into a final local because the anonymous Runnable can only capture
			// effectively final variables, and packageName is reassigned inside the try block.
			final String packageNameFinal = packageName;
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					MySquarSDK.getInstance().showPaymentWithPackageID(sActivity, packageNameFinal);
				}
			});
			break;
		case 3:
			Log.d("KDP", "Show payment add coin (month card)");
			sInfo = "{";
			sInfo += "\"card_type\":" + cardType + ",";
			sInfo += "\"character_id\":\"" + characterId + "\",";
			sInfo += "\"character_name\":\"" + characterName + "\",";
			sInfo += "\"server_id\":" + serverid;
			sInfo += "}";
			
			final String packageNameFinal2 = packageName;
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					MySquarSDK.getInstance().showPaymentWithPackageID(sActivity, packageNameFinal2);
				}
			});
			break;
		case 12:
			Log.d("KDP", "logout");
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					MySquarSDK.getInstance().logout(sActivity, false);
					// The flag is set inside the posted runnable, so it only becomes true once the
					// UI thread has run the logout.
					if (!isSDKReady) {
						isSDKReady = true;
					}
				}
			});
			break;
		case 5:
			// Reports entering the game with the fixed server id "1"; the serverID parsed from the
			// message is not used here.
			MySquarSDK.getInstance().setServerID("1");
			MySquarSDK.getInstance().trackEvent("", "1", "", "", CON_ENTER_GAME);
			break;
		case 6:
			Log.d("KDP", "Show floating button");
			MySquarSDK.getInstance().startMySquarSDKService();
			break;
		case 10:
			Log.d("KDP", "Hide floating button");
			MySquarSDK.getInstance().stopMySquarSDKService();
			break;
		// These codes are accepted and return 1 without doing anything.
		case 4:
		case 9:
		case 11:
			break;

		case 199:
			Log.d("KDP","EVENT_TRACKING: HAS_UPDATE");
			MySquarSDK.getInstance().trackEvent("", "", "", "", "has_update");
			break;
			
		case 201:
			Log.d("KDP","EVENT_TRACKING: FINISHED UPDATE");
			MySquarSDK.getInstance().trackEvent("", "", "", "", Luajavabridge.CON_UPDATE_GAME_SUCCESS);
			break;
			
		case 202:
			Log.d("KDP","EVENT_TRACKING: FAILED UPDATE");
			MySquarSDK.getInstance().trackEvent("", "", "", "", "failed_update");
			break;
			
		case 203:
			Log.d("KDP","EVENT_TRACKING: CLICKED UPDATE");
			MySquarSDK.getInstance().trackEvent("", "", "", "", Luajavabridge.CON_START_UPDATE_GAME);
			break;
			
		case 13:
			Log.d("KDP", "debugMsg=" + debugMsg);
			break;

		case 7:
			Log.d("KDP", "Scheduling notification, msg: " + msg + ", hour:" + notiHour + ", minute:" + notiMinute
					+ ", id = " + notiID);
			// Action 7 asks for a daily alarm at notiHour:notiMinute; delayInSeconds is ignored
			// here.
			scheduleNotification(sActivity, msg, notiHour, notiMinute, notiID);
			break;

		case 8:
			Log.d("KDP", "Scheduling notification, msg: " + msg + ", hour:" + notiHour + ", minute:" + notiMinute
					+ ", id = " + notiID);
			// Action 8 converts seconds to milliseconds for a single alarm, e.g. 30 becomes 30000;
			// the hour and minute fields are ignored.
			scheduleNotificationNoRepeat(sActivity, msg, delay * 1000, notiID);
			break;

		case 204:
			Log.d("KDP","EVENT_TRACKING: CREATE CHAR SUCCESS");
			MySquarSDK.getInstance().trackEvent("", "", characterName, "", Luajavabridge.CON_CREATE_CHARACTER_SUCCESS);
			break;

		default:
			Log.e("KDP", "Action not defined, actionid:" + action);
			return 0;
		}
		return 1;
	}
	
	/**
	 * Stores the id and immediately sends {"action":"setPackageName","packageName":...} to Lua.
	 * Unlike the other senders, this runs on the calling thread rather than through runOnGLThread.
	 */
	public static int setGameCallbackFunc(int scriptFuncID) {
		Log.d("KDP", "setGameCallbackFunc");
		_gameCallbackHandler = scriptFuncID;
		try {
			JSONStringer jsondata = new JSONStringer();
			String msg = jsondata.object()
					.key("action").value("setPackageName")
					.key("packageName").value(sActivity.getApplicationContext().getPackageName())
					.endObject().toString();
			Log.d("KDP", msg);
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("g_gameCallbackFunc", msg);
		} catch(JSONException jsone) {
			jsone.printStackTrace();
		}
		return 1;
	}
	
	/**
	 * Posts to the GL thread with runOnGLThread and sends
	 * {"action":"login","session":...,"username":...,"userid":...}, so the caller does not need to
	 * be on the GL thread.
	 */
	public static void onPlatformLoginResult(final String username, final int user_id, final String session) {
		sActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONStringer jsonData = new JSONStringer();
					String msg = jsonData.object()
							.key("action").value("login")
							.key("session").value(session)
							.key("username").value(username)
							.key("userid").value(user_id)
							.endObject().toString();
					Log.d("KDP", msg);
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("g_gameCallbackFunc", msg);
				} catch (JSONException jsone) {
					jsone.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sends a JSON object holding only the action key on the GL thread; for example, "logout"
	 * becomes {"action":"logout"}.
	 */
	public static void sendSimpleAction(final String action) {
		sActivity.runOnGLThread(new Runnable() {
			public void run() {
				try {
					JSONStringer jsondata = new JSONStringer();
					String msg = jsondata.object()
							.key("action").value(action)
							.endObject().toString();
					Log.d("KDP", "json msg=" + msg);
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("g_gameCallbackFunc", msg);
				} catch (JSONException jsone) {
					jsone.printStackTrace();
				}
			}
		});
	}

	public static void sendCrash() {
		return;
	}

	/**
	 * Reads versionCode once and caches it. If the package lookup fails, the value stays -1 and
	 * the lookup is retried on the next call. logEvent runs on every call and returns at once.
	 */
	public static int getAppVersionCode() {
		if (sAppVersionCode == -1) {
			try {
				PackageInfo pInfo = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0);
				sAppVersionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		logEvent("game-start", "Game start msg");
		return sAppVersionCode;
	}

	public static void logEvent(String eventID, String eventParam) {
		return;
	}

	public static void logMsg(String msg) {
		return;
	}

	/**
	 * Caches versionName after the first successful lookup; a failed lookup leaves the empty
	 * marker, so the next call tries again.
	 */
	public static String getAppVersionName() {
		if (sAppVersionName == "") {
			try {
				PackageInfo pInfo = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0);
				sAppVersionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return sAppVersionName;
	}

	/**
	 * Targets today at hour:minute with seconds zeroed and repeats every INTERVAL_DAY with an
	 * RTC_WAKEUP alarm. If that moment has already passed today, nothing is scheduled. Example:
	 * called at 15:00 with hour 9 sets nothing, while hour 20 fires today at 20:00 and then daily.
	 */
	private static void scheduleNotification(Cocos2dxActivity activity, String message, int hour, int minute, int id) {
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.setAction("com.example.action.TEST");
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, message);
		AlarmManager alarmManager = (AlarmManager) Cocos2dxActivity.getContext().getSystemService(Context.ALARM_SERVICE);

		// The notification id doubles as the request code, so different ids get separate alarms.
		// Setting an alarm for an equal PendingIntent cancels the earlier alarm for it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, notificationIntent, 0);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			Log.d("KDP", "Do nothing because the time is in the past.");
		} else {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
			AlarmManager.INTERVAL_DAY, pendingIntent);
		}

		Log.d("KDP", "scheduleNotification, content: " + message + ", id: " + id + ", hour:" + hour + ", minute:"
				+ minute + ", calendar.getTimeInMillis() = " + calendar.getTimeInMillis());
	}

	private static void scheduleNotificationNoRepeat(Cocos2dxActivity activity, String message, int delay, int id) {
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.setAction("com.example.action.TEST");
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, message);
		
		// FLAG_UPDATE_CURRENT makes a reused id carry the new message extra.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		// Elapsed realtime counts from boot, so the alarm fires after the delay even if the wall
		// clock changes, and the WAKEUP type wakes the device for it.
		long futureInMillis = SystemClock.elapsedRealtime() + delay;

		AlarmManager alarmManager = (AlarmManager) Cocos2dxActivity.getContext().getSystemService(
				Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
	}

	/**
	 * Builds a notification with a fixed title, the given text and the app icon;
	 * NotificationPublisher builds its own notification when an alarm fires.
	 */
	private static Notification getNotification(Cocos2dxActivity activity, String content) {
		Log.d("KDP", "getNotification, content:" + content);
		Notification.Builder builder = new Notification.Builder(activity);
		builder.setContentTitle("Scheduled Notification");
		builder.setContentText(content);
		builder.setSmallIcon(R.drawable.icon);
		return builder.build();
	}
	
	static long startSleepTime = 10000000;
}
