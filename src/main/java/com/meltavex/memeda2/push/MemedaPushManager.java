/*
 * Singleton that connects the logged-in user to the talk push service and hands out incoming
 * pushes. init registers app details and a handler for pushed messages. startTalk sets the user,
 * makes sure a push token exists, then calls startTalkAfterGetToken, which registers the token
 * with the backend and picks a server from a cached or freshly fetched address list before opening
 * the connection. Incoming pushes become notifications or go to the single PushMessageListener
 * held in mListener.
 */
package com.meltavex.memeda2.push;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import client.net.ProtocolFactory;

import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.json.JsonArray;
import com.meltavex.memeda2.json.JsonObject;
import com.meltavex.memeda2.push.model.PushUserInfo;
import com.meltavex.memeda2.utils.Constants;
import com.meltavex.memeda2.utils.HttpManager;
import com.meltavex.memeda2.utils.MemedaNotifactionManager;
import com.meltavex.memeda2.utils.Methods;
import com.meltavex.memeda2.utils.SaveLocal;
import com.meltavex.memeda2.utils.Variable;
import com.meltavex.sdk.talk.Action;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.eventhandler.actions.XMLMessageActionEvent;
import com.meltavex.sdk.talk.messagecenter.Utils;
import com.meltavex.sdk.talk.utils.Config;
import com.meltavex.sdk.talk.xmpp.node.PushMessage;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;

public class MemedaPushManager {
	public static final String TALK_DEBUG_URL = "http://test.talk.example";
	public static final String TALK_RELEASE_URL = "http://access.talk.example";

	public static final String IMEIPRE = "http://access.talk.example/im/tokengen?IMEI=";

	private PushMessageListener mListener;

	private MemedaPushManager() {
	}

	private static class PushManagerHolder {
		private static final MemedaPushManager sInstance = new MemedaPushManager();
	}

	public static MemedaPushManager getInstance() {
		return PushManagerHolder.sInstance;
	}

	public void init() {
		TalkManager.INSTANCE.initAppInfo(Memeda2Application.mApplication, Constants.APP_ID, Variable.FROM_ID,
				Variable.version, Constants.TALK_VERSION, Constants.BUSINESS_ID);
		// ACTIONS is a static list, so a second init call would add a second handler to it.
		XMLMessageActionEvent.ACTIONS.add(new OfflinePushMessageAciton());

	}

	public class OfflinePushMessageAciton extends Action<PushMessage> {

		public OfflinePushMessageAciton() {
			super(PushMessage.class);
		}

		@Override
		public boolean checkActionType(PushMessage node) throws Exception {
			return true;
		}

		@Override
		public void onRecvNode(PushMessage node) {
			String pushMsg = Utils.getXMPPNodeValue(node.pushMsg);
			JsonObject jsonObject = JsonObject.parseObject(pushMsg);
			if (jsonObject != null) {
				// A missing or non-numeric type makes valueOf throw. Type 7312 shows a contribute
				// notification from notify_content; any other type passes its params text on.
				int type = Integer.valueOf(jsonObject.getString("type"));
				if (type == 7312) {
					MemedaNotifactionManager.getInstance().showContribute(jsonObject.getString("notify_content"));
				} else {
					String params = jsonObject.getString("params");
					// In foreground the params go to the listener, and are only logged when none
					// is set; in background they become a notification.
					if (Methods.isAppOnForceground(Memeda2Application.mApplication)) {
						if (mListener != null) {
							Log.d("jdoe", "message call listener");
							mListener.onReceiveMessage(params);
						} else {
							Log.d("jdoe", "listener is null");
						}
					} else {
						MemedaNotifactionManager.getInstance().show(params);
					}
				}

			}

		}

	}

	public void setReceiverListener(PushMessageListener listener) {
		Log.d("jdoe", "set recevier listener");
		mListener = listener;
	}

	public void startTalk() {
		if (SaveLocal.getLoginStatus()) {
			PushUserInfo info = SaveLocal.getPushUserInfo();
			// userId is parsed as a long, so a non-numeric saved id throws here.
			TalkManager.INSTANCE.initUserInfo(Memeda2Application.mApplication, info.userName, Long.parseLong(info.userId),
					info.userTicket, info.userHeadUrl);
			// A token already in ProtocolFactory is used directly; else a saved token is loaded
			// into it and read back; only with neither is a new one fetched, continuing in
			// TokenTask.
			if (TextUtils.isEmpty(ProtocolFactory.getInstance().getToken())) {
				if (TextUtils.isEmpty(SaveLocal.getPushToken())) {
					getToken();
				} else {
					setPushId(SaveLocal.getPushToken(), Constants.PUSH_ID);
					startTalkAfterGetToken(ProtocolFactory.getInstance().getToken());

				}

			} else {
				startTalkAfterGetToken(ProtocolFactory.getInstance().getToken());
			}
		}
	}

	void startTalkAfterGetToken(String token) {

		// The token is sent until a reply with errorCode 0 sets the saved flag; stopTalk clears it
		// so the next start sends it again.
		if (!SaveLocal.isAddToken()) {
			new AddTokenTask().execute(token);
		}

		// Expiry is kept in epoch seconds: with it 1000 seconds ahead, the cached list is reused
		// with no request; once passed, the list is fetched again.
		if (SaveLocal.getTalkExpireTime() > System.currentTimeMillis() / 1000) {
			JsonObject object = JsonObject.parseObject(SaveLocal.getTalkIps());
			parseTalkDns(object.getJsonArray("ips"));
		} else {
			new TalkRouteDns().execute();
		}

	}

	/**
	 * Fetches the server address list for this app and user over HTTP in the background, then
	 * saves and applies it in onPostExecute.
	 */
	class TalkRouteDns extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("appid", Constants.APP_ID);
			map.put("appname", "memeda2");
			map.put("uid", SaveLocal.getPushUserInfo().userId);
			map.put("version", Variable.version);
			String talkUrl = Variable.isDebug ? TALK_DEBUG_URL : TALK_RELEASE_URL;

			String url = talkUrl + "/router/dns";
			return HttpManager.get(url, map);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				JsonObject obj = JsonObject.parseObject(result);
				// Both keys must be present; the whole reply is cached, which is how
				// startTalkAfterGetToken later reads ips back from it.
				if (obj.containsKey("expire") && obj.containsKey("ips")) {
					String expire = obj.getString("expire");
					JsonArray ipsarray = obj.getJsonArray("ips");
					SaveLocal.setTalkExpireTime(Long.parseLong(expire));
					SaveLocal.setTalkIps(obj.toJsonString());
					parseTalkDns(ipsarray);
				}
			}
		}

	}

	/**
	 * Picks one entry uniformly at random, e.g. index 0, 1 or 2 from three entries, and points the
	 * talk config at its ip and port; a null or empty list leaves the connection unstarted.
	 */
	private void parseTalkDns(JsonArray ipsarray) {
		if (ipsarray != null && ipsarray.size() > 0) {
			Random rand = new Random();
			int i = rand.nextInt(ipsarray.size());
			JsonObject ipobj = (JsonObject) ipsarray.get(i);
			String ip = ipobj.getString("ip");
			int port = Integer.parseInt(ipobj.getString("port"));
			Log.d("asmith", "parseTalkDns : ip " + ip + " port " + port);
			Config.switchTalkURL(ip, 80, port);

			TalkManager.INSTANCE.startTalkConnection();
		}
	}

	class AddTokenTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = "http://api.app.example/memeda2-api/token/addTokens";
			HashMap<String, Object> para = new HashMap<String, Object>();
			JsonObject object = new JsonObject();
			// The token is URL-encoded inside the JSON, then the whole JSON is URL-encoded again
			// as the single para value.
			object.put("token", URLEncoder.encode(params[0]));
			object.put("userId", SaveLocal.getPushUserInfo().userId);
			object.put("pushType", Constants.PUSH_ID);
			object.put("version", Variable.version);
			object.put("appId", 476297L);
			object.put("channelId", Variable.FROM_ID);

			para.put("para", URLEncoder.encode(object.toJsonString()));
			return HttpManager.get(url, para);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				JsonObject obj = JsonObject.parseObject(result);
				// Any errorCode other than 0 leaves the flag clear, so the next start retries.
				if (obj.getNum("errorCode") == 0) {
					SaveLocal.setAddToken(true);
				}
			}
		}

	}

	void getToken() {

		String imei = Variable.imei;
		String serialNumber = Variable.serialNumber;
		String androidid = Variable.androidid;
		int pusherID = 25;

		String tokenUrl = IMEIPRE + imei + "&SerialNumber=" + serialNumber + "&AndroidID=" + androidid + "&pusherID=" + pusherID;
		new TokenTask().execute(tokenUrl);
		return;

	}

	class TokenTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return HttpManager.get(params[0], null);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				// Drops the first and last character of the reply, so [abc] is saved as abc, then
				// loads it into ProtocolFactory before continuing the start.
				result = result.substring(1, result.length() - 1);
				SaveLocal.savePushToken(result);
				setPushId(result, Constants.PUSH_ID);
				startTalkAfterGetToken(ProtocolFactory.getInstance().getToken());
			}
		}

	}

	public void stopTalk() {
		SaveLocal.setAddToken(false);
		TalkManager.INSTANCE.stopTalkConnection();
	}

	public void setPushId(String pushToken, String pusherId) {
		// pusherId must be a numeric string, since it is parsed as an integer.
		ProtocolFactory.getInstance().init(pushToken, Integer.valueOf(pusherId));
	}

}
