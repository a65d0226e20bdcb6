/*
 * Forwards notifications from a configured set of messaging apps to a device as byte commands. A
 * static initializer reads package names from an XML resource named in this service's meta-data on
 * a background thread, then posts them to a handler. The handler maps each listed package found in
 * the built-in groups to a type code and allocates a 60-byte buffer per group. On each
 * notification-state event allowed by the entry settings, the title and text are encoded twice: a
 * 15-byte command for one controller, and 20-byte chunked packets for Skype and WhatsApp for the
 * other. Static helpers keep boolean flags in a private preferences file, where connect and unbind
 * also record whether the service runs.
 */
package com.minozo.isportlibrary.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.minozo.isportlibrary.controller.Cmd337BController;
import com.minozo.isportlibrary.controller.CmdController;
import com.minozo.isportlibrary.entry.NotificationEntry;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificationService extends AccessibilityService {
	private static final String LOG_TAG = "NotifiService";
	/**
	 * Group index i gives type code i + 19, so the first group maps to 19 and the tenth to 28. All
	 * package names in one group share a code.
	 */
	private static String[][] strPkNames = {
			{ "com.tencent.mobileqq" }, // QQ
			{ "com.tencent.mm" }, // we chat
			{ "com.skype.raider", "com.skype.polaris", "com.skype.rover" }, // skype
			{ "com.facebook.katana" }, // facebook
			{ "com.twitter.android" }, // twitter
			{ "com.linkedin.android" }, // Linkin
			{ "com.instagram.android" }, // Ins
			{ "life.inovatyon.ds" },
			{ "com.whatsapp" }, //whatsapp
			{ "com.facebook.orca"} //facebook orca
	};


	/**
	 * Package name to type code, filled only for packages both in the XML list and in strPkNames.
	 * It stays null until the handler message arrives, so earlier events are ignored.
	 */
	public static Map<String, Integer> notiType;
	/**
	 * One 60-byte buffer per group, indexed by type code minus 19, holding the last body encoded
	 * for that group.
	 */
	public static byte[][] notiContents;
	public static String NOTI_CONFIG = "noti_config"; //配置文件
	public static String NOTI_SERVIE_STATE = "noti_service_state";
	public static String NOTI_CALL_SERVICE = "noti_call_service";
	public static String NOTI_SMS_SERVICE = "noti_sms_service";
	public static String NOTI_ALWAYS_SENT = "noti_always_sent";

	private static SharedPreferences preference;
	private static SharedPreferences.Editor editor;

	private NotificationEntry notiEntry;

	public static String[] pkNames;

	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message code 17 carries the parsed package list. An empty list leaves the previous
			// map and buffers untouched.
			if (msg.what == 17 && msg.obj != null && ((List<String>) msg.obj).size() > 0) {
				List<String> packages = (List<String>) msg.obj;
				notiType = new HashMap<>();
				int typeCode;
				String[] pkNameArray;
				if (packages.size() > 0) {
					for (int i = 0; i < strPkNames.length; i++) {
						typeCode = i + 19;
						// Codes stop at 43. With ten groups the highest code is 28, so this limit
						// is not reached.
						if (typeCode > 43) {
							break;
						}
						pkNameArray = strPkNames[i];
						for (int j = 0; j < pkNameArray.length; j++) {
							if (packages.contains(pkNameArray[j])) {
								notiType.put(pkNameArray[j], typeCode);
							}
						}
					}
				}
				// The buffers are reallocated, filled with zeros, each time a package list
				// arrives.
				notiContents = new byte[strPkNames.length][60];
			}
		}
	};

	static {
		try {
			ServiceInfo info = IsportApp.getInstance().getPackageManager()
					.getServiceInfo(new ComponentName(IsportApp.getInstance(), NotificationService
							.class), PackageManager.GET_META_DATA);
			// The meta-data key names the XML resource that lists the allowed packages.
			int resourceID = info.metaData.getInt("isport.pklist");
			final XmlResourceParser parser = IsportApp.getInstance().getResources().getXml(resourceID);
			if(parser != null) {

				// Parsing runs off the loading thread. The result reaches notiType only through
				// the handler, so the map is built on the handler's thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The first next() moves past the start of the document before the
							// loop checks event types.
							parser.next();
							boolean isItem = false;
							List<String> packages = new ArrayList<>();
							int eventType = parser.getEventType();
							// Only the first text node after each item start tag is kept.
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
									isItem = true;
								}
								if (eventType == XmlPullParser.TEXT && isItem) {
									packages.add(parser.getText());
									isItem = false;
								}
								parser.next();
								eventType = parser.getEventType();
							}
							pkNames = new String[packages.size()];
							for (int i = 0; i < packages.size(); i++) {
								pkNames[i] = packages.get(i);
							}
							Message message = Message.obtain(handler);
							message.what = 17;
							message.obj = packages;
							handler.sendMessage(message);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} finally {
							parser.close();
						}
					}
				}).start();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	public static boolean getNotificationIsRun(Context context) {
		// Enabled services are matched by an id of the form "package/canonical class name",
		// compared without regard to case.
		String serviceId = context.getPackageName() + "/"
				+ NotificationService.class.getCanonicalName();
		AccessibilityManager manager = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> runningServices = manager
				.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
		for (AccessibilityServiceInfo info : runningServices) {
			if (info.getId().equalsIgnoreCase(serviceId)) {
				return true;
			}
		}
		return false;
	}

	public static void initSharedPreference(Context context){
		// Each config call re-reads the preferences and replaces the
		// shared editor.
		preference = context.getSharedPreferences(
				NotificationService.NOTI_CONFIG, Context.MODE_PRIVATE);
		editor = preference.edit();
	}
	/**
	 * The defaults are used when the key has never been written to the preferences file.
	 */
	public static boolean getConfigWithKey(Context context,String key,boolean defValue){
		initSharedPreference(context);
		return preference.getBoolean(key, defValue);
	}
	public static void putConfigWithKey(Context context,String key,boolean isCheck){
		initSharedPreference(context);
		editor.putBoolean(key, isCheck);
		editor.commit();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		Log.i("NotificationService","NotificationService  "+event.getPackageName().toString());
		// Only notification-state events pass, and only while the entry allows the app and has
		// notifications switched on.
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
				|| !notiEntry.isAllowApp()
				|| !notiEntry.isOpenNoti()) {
			return;
		}
		handleAccessibilityEvent(event);
	}

	private void handleAccessibilityEvent(AccessibilityEvent event) {
		try {
			PackageManager pm = getPackageManager();
			// An uninstalled package makes this throw NameNotFoundException, which drops the event
			// in the catch below.
			pm.getApplicationInfo(event.getPackageName().toString(), 0);

			boolean isAllowNoti = notiEntry.isAllowPackage(event.getPackageName().toString(), true);
			boolean isOpenNoti = notiEntry.isOpenNoti();
			boolean isAllowApp = notiEntry.isAllowApp();
			if(notiType != null && notiType.size() > 0 && notiType.get(event.getPackageName()) != null && isAllowNoti && isOpenNoti && isAllowApp) {
				boolean isHasTitle = false;
				String contentNotification = null;
				String title = null;
				String tickerText = "";
				byte type = notiType.get(event.getPackageName()).byteValue();
				boolean isShowDetail = notiEntry.isShowDetail();
				final Notification notification = (Notification) event.getParcelableData();
				if (notification != null) {
					// Above API 19 the text comes from the notification extras. Older versions
					// fall back to the ticker text alone.
					if (Build.VERSION.SDK_INT > 19) {
						Bundle extras = notification.extras;
						// Styled text is a CharSequence, not a String, so it is read as one.
						contentNotification = Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null);
						title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);
						CharSequence[] textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
						if (textLines != null && textLines.length > 0) {
							// When the notification lists several lines, the last line replaces
							// the main text.
							contentNotification = textLines[textLines.length - 1].toString();
						}
						// The title layout is used only when both text and title exist. Otherwise
						// the ticker text is encoded instead.
						if (contentNotification != null && title != null) {
							isHasTitle = true;
						} else {
							tickerText = notification.tickerText == null ? "" : notification.tickerText
									.toString();
						}
					} else {
						tickerText = notification.tickerText == null ? "" : notification.tickerText
								.toString();
					}
				}
				handleW311Msg(isHasTitle, contentNotification, title, tickerText, type, isShowDetail);
				// The second controller gets "title : text". Without details it gets only the
				// title followed by " : ".
				handleW337Msg(event.getPackageName().toString(), (title == null ? "" : title) + " : " + (!isShowDetail ? "" : contentNotification == null ? tickerText : contentNotification));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills b[start..end] inclusive with 0xFF. When start is greater than end, nothing changes;
	 * for example, 45 text bytes give start 45 and end 44.
	 */
	public byte[] addFF(byte[] b,int start,int end){
		for(int i = start;i <= end;i++){
			b[i] = (byte) 0xff;
		}
		return b;
	}
	private void handleW311Msg(boolean isHasTitle, String des, String title,
								String tickerText,int type, boolean isShowDetail) throws UnsupportedEncodingException {
		byte[] tickTextBytes = null;
		if(tickerText != null) {
			tickTextBytes = tickerText.getBytes("UTF-8");
		}
		// msgBody is the stored buffer itself, so the writes below change notiContents in place.
		// Type 19 uses index 0.
		byte[] msgBody = notiContents[type - 19];
		// Title layout: bytes 0–14 hold the title and bytes 15–59 the text, each cut to size or
		// padded with 0xFF. For example, a 3-byte title leaves 12 bytes of 0xFF.
		if(isHasTitle){
			byte[] contentByte = new byte[45];
			byte[] desBytes = des.getBytes("UTF-8");
			if(desBytes.length <= 45){
				System.arraycopy(desBytes, 0, contentByte, 0, desBytes.length);
				contentByte = addFF(contentByte, desBytes.length, contentByte.length - 1);

			}else{
				System.arraycopy(desBytes, 0, contentByte, 0, contentByte.length);
			}

			byte[] titleByte = new byte[15];
			byte[] titleBytes = title.getBytes("UTF-8");
			if(titleBytes.length <= 15){
				System.arraycopy(titleBytes, 0, titleByte, 0, titleBytes.length);
				titleByte = addFF(titleByte, titleBytes.length, titleByte.length - 1);

			}else{
				System.arraycopy(titleBytes, 0, titleByte, 0, titleByte.length);
			}

			System.arraycopy(titleByte, 0, msgBody, 0, titleByte.length);
			System.arraycopy(contentByte, 0, msgBody, titleByte.length, contentByte.length);
		} else {
			// The ticker layout fills all 60 bytes. A 10-byte ticker gives text in bytes 0–9 and
			// 0xFF in bytes 10–59, and an empty ticker gives 0xFF throughout.
			if(tickTextBytes == null){
				msgBody = addFF(msgBody, 0, msgBody.length - 1);
			}else {
				if (tickTextBytes.length >= 60) {
					System.arraycopy(tickTextBytes, 0, msgBody, 0, 60);
				} else {
					System.arraycopy(tickTextBytes, 0, msgBody, 0, tickTextBytes.length);
					msgBody = addFF(msgBody, tickTextBytes.length, msgBody.length - 1);
				}
			}
		}
		// Without details only the first 15 bytes, the title part in the title layout, are kept.
		if (!isShowDetail) {
			msgBody = addFF(msgBody, 15, msgBody.length - 1);
		}
		// Only the first 15 bytes go out with this command. The full 60 bytes stay in notiContents.
		byte[] msg = new byte[15];
		System.arraycopy(msgBody, 0, msg, 0, msg.length);
		notiContents[type - 19] = msgBody;
		// The 15 bytes go out with the type code so the device can tell the app groups apart.
		CmdController.getInstance(this).sendNotiCmd(msg, 1, type);
	}

	private void handleW337Msg(String packageName, String content){
		int msgType = 0;
		//skype,whatsapp
		if(packageName.contains("com.skype.raider") || packageName.contains("com.skype.polaris") || packageName.contains("com.skype.rover")){
			msgType = 5;
		} else if(packageName.contains("com.whatsapp")){
			msgType = 4;
		}
		if(msgType == 0 || content == null){
			return;
		}

		byte[] msgBytes = content.getBytes(Charset.forName("UTF-8"));
		int maxRequest = 17;
		// The packet count is the byte length divided by 17, rounded up. For example, 40 bytes
		// give 3 packets.
		int count = msgBytes.length % maxRequest > 0 ? (msgBytes.length / maxRequest + 1) : msgBytes.length / maxRequest;
		byte[][] msg = new byte[count][20];
		int current;
		for(int i = 0; i < msg.length; i++) {
			byte[] packet = msg[i];
			// Each 20-byte packet starts with a 3-byte header: message type, total packet count
			// and a 1-based index. Text follows from byte 3.
			packet[0] = (byte) msgType;
			packet[1] = (byte) count;
			packet[2] = (byte) (i + 1);
			current = i * maxRequest;
			// Every packet but the last carries 17 bytes. The last carries the remainder, 6 bytes
			// in the 40-byte example, and its unused tail stays zero.
			System.arraycopy(msgBytes, current, packet, 3, i < msg.length - 1 ? maxRequest: (msgBytes.length - (i * maxRequest)));
		}
		Map<Integer,byte[][]> map = new HashMap<>();
		// The packets are keyed by message type, so the controller receives one type per call.
		map.put(msgType, msg);
		Cmd337BController.getInstance(this).sendMessage(map);
	}

	@Override
	public void onInterrupt() {
		Log.i("NotificationService","NotificationService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}



	@Override
	public void onServiceConnected() {
		Log.i("NotificationService","NotificationService");
		// notiEntry is set only here, and onAccessibilityEvent reads it, so events depend on this
		// connection step running first.
		notiEntry = NotificationEntry.getInstance(this);

		initSharedPreference(this);
		// Marks the service as running in the preferences file.
		editor.putBoolean(NOTI_SERVIE_STATE,true);
		editor.commit();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(LOG_TAG, "onUnbind()");
		// This reuses the editor from the last initSharedPreference call to record that the
		// service stopped. Returning false means onRebind is not called later.
		editor.putBoolean(NOTI_SERVIE_STATE,false);
		editor.commit();
		stopSelf();
		return false;
	}



}
