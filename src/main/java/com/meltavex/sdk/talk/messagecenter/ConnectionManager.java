/*
 * Keeps one current Connection in the static sConnection field and decides, on each start call,
 * whether to keep it, drop it or replace it with a new SocketConnection. start first checks logout
 * and network state. Then, holding LOCK, it keeps a connection that is still receiving within
 * SocketConnection.MIN_TIME_OUT on the same network type, and otherwise disconnects it and starts
 * a fresh one. Loading the class registers a screen on/off receiver and installs the reconnect
 * strategy, so TalkManager's context must already be available. The send methods call start when
 * not connected, and stop and isConnected work on the same field.
 */
package com.meltavex.sdk.talk.messagecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.protobuf.GeneratedMessage;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.eventhandler.IMessage;
import com.meltavex.sdk.talk.eventhandler.IMessage2;
import com.meltavex.sdk.talk.utils.SystemService;
import com.meltavex.sdk.talk.utils.T;

import java.io.IOException;
import java.util.Map;

/**
 * 对外的连接接口 统一管理消息接收器 消息发送器
 */

public final class ConnectionManager {

	// 当前连接
	static Connection sConnection = null;

	/**
	 * Written only by SCREEN_RECEIVER; it starts true, so it reads as on until the first
	 * screen-off broadcast arrives.
	 */
	public static boolean isScreenOn = true;

	// 锁
	public static final Object LOCK = new Object();

	// 开屏或关屏广播接收器
	public static final BroadcastReceiver SCREEN_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Is Screen On?
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				isScreenOn = true;
				// Only screen-on is forwarded to the current connection; screen-off just records
				// the flag.
				onScreenOn();
			}
			// Is Screen Off?
			else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				isScreenOn = false;
			}
		}
	};

	static {
		// 注册接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		// Runs once when the class loads, so first use of any member here registers the receiver
		// with the context held by TalkManager.
		TalkManager.INSTANCE.getContext().registerReceiver(SCREEN_RECEIVER,
				filter);

		// Set at class load, before start can create any connection.
		Connection.setReconnectStrategy(ReconnectStrategyImpl.getInstance());
	}

	/**
	 * The shorter overloads fill in the TalkManager context and default ConnectionArgs, and each
	 * ends in the synchronized start(Context, ConnectionArgs).
	 */
	public static void start() {
		start(TalkManager.INSTANCE.getContext(), new ConnectionArgs());
	}

	public static void start(ConnectionArgs args) {
		start(TalkManager.INSTANCE.getContext(), args);
	}

	public static void start(Context context) {
		start(context, new ConnectionArgs());
	}

	/**
	 * 初始化并启动连接器
	 */
	public static synchronized void start(Context context, ConnectionArgs args) {
		// A logged-out session only tears down an existing connection and never opens a new one.
		if (TalkManager.INSTANCE.isLogout()) {
			T
					.v("Connection manager start.  Talkmanager is logout");
			if(sConnection != null){
				sConnection.disconnect(true);
			}
			return;
		}
		if (args == null) {
			args = new ConnectionArgs();
		}
		NetworkInfo mobileInfo = SystemService.getConnectivityManager()
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = SystemService.getConnectivityManager()
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// connType is NONETWORK for no network, HTTP_TYPE for mobile through a system proxy, and
		// SOCKET_TYPE otherwise.
		int connType = getNetworkType(mobileInfo, wifiInfo, context);
		// LOCK is the same monitor stop takes, so replacing or clearing sConnection happens under
		// one lock.
		synchronized (LOCK) {
			// 无网络 直接关闭连接
			if (connType == Connection.NONETWORK) {
				T.v("Connecion manager start. connType(%d) == NONEWORK", connType);
				if (sConnection != null) {
					sConnection.disconnect(true);
				}
				T.v("connType == NONETWORK set ConnectionManager.sConnection = null");
				sConnection = null;
				return;
			}
			if (sConnection != null) {
				int status = 0;
				try{
					// The status is read once into a local, so the switch works on one value.
					status = sConnection.mStatus;
					T.v("sConnection != null (%d, %d, isSocket = %b, isDisconnect = %b)", status, connType, (sConnection.mType == Connection.SOCKET_TYPE), (sConnection.mStatus == Connection.DISCONNECTED));
				}catch(NullPointerException e){
					T.exception(e);
					return;
				}
				switch (status) {
				case Connection.CONNECTING: {
					// If the last packet arrived more than MIN_TIME_OUT ago, the stuck attempt is
					// disconnected and, with no break, control falls into the CONNECTED case. That
					// case checks the network type and the same stale receive time. A recent
					// receive time returns at once and leaves the attempt running.
					long diff = System.currentTimeMillis()
							- SocketConnection.lastRecvTime;
					// 超过最大超时时间则断开，否则直接返回
					if (diff > SocketConnection.MIN_TIME_OUT) {
						sConnection.disconnect(TalkManager.INSTANCE.isLogout());
					} else {
						T.v("connecting direct return");
						return;
					}
				}
					// 超时断开后继续按已连接的情况检查网络类型
				case Connection.CONNECTED:
					// Same network type with a packet received within MIN_TIME_OUT means the link
					// is alive, so it is kept. Otherwise it is disconnected, passing the logout
					// flag, and replaced below. A change of type, such as SOCKET_TYPE to
					// HTTP_TYPE, always disconnects with true.
					if (connType == sConnection.mType) {
						long diff = System.currentTimeMillis()
								- SocketConnection.lastRecvTime;
						// 上次包接收时间
						if (diff <= SocketConnection.MIN_TIME_OUT) {
							T.v("direct return");
							return;
						} else {
							sConnection.disconnect(TalkManager.INSTANCE.isLogout());
						}
					} else {
						sConnection.disconnect(true);
					}
					break;
				default:
					// Any other status, such as DISCONNECTED, is dropped and replaced.
					sConnection.disconnect(true);
					break;
				}
			} else {
				T.v("sConnection is null");
			}

			T.v("begin New Connection. set ConnectionManager.sConnection = null");
			// Every path that reaches here drops the old object before building a new one.
			sConnection = null;
			// new 一个新的connection
			T.v("---------------------------------------------------");
			// Logs the stack of each live thread whose name starts with "connecion", purely as
			// diagnostics; no state changes here.
			for (Map.Entry<Thread, StackTraceElement[]> stackTreeEntry : Thread.getAllStackTraces()
					.entrySet()) {
				if (stackTreeEntry.getKey().getName().startsWith("connecion")) {
					StringBuilder sb = new StringBuilder();
					sb.append(String.format("thread(%d):%s\n", stackTreeEntry.getKey().getId(), stackTreeEntry.getKey().getName()));
					for (StackTraceElement item : stackTreeEntry.getValue()) {
						sb.append(String.format("\t\t%s.%s(%d)\n", item.getClassName(), item.getMethodName(), item.getLineNumber()));
					}
					T.v(sb.toString());
				}
			}
			T.v("---------------------------------------------------");
			T.v("New A Connection Object...");
			if (connType == Connection.HTTP_TYPE) {
				sConnection = new SocketConnection(args);
			} else {
				sConnection = new SocketConnection(args);
			}
			// The new connection is started while LOCK is still held, so stop cannot clear it
			// halfway through creation.
			sConnection.start();
			T.v("sConnection.start()");
		}

	}

	/**
	 * 已废弃 仅输出警告
	 * 
	 * @param msg
	 *            消息
	 */
	@Deprecated
	public static synchronized void sendMessage(IMessage msg) {
		T.v("warnning: method ConnectionManager.sendMessage(IMessage msg) is abandoned!");
	}

	/**
	 * start is tried first, but the message goes to Connection.sendMessage whether or not a
	 * connection came up.
	 */
	public static synchronized void sendMessage(IMessage2 msg) {
		if (!isConnected()) {
			T.v("===============connectionManager sendMessage connection do not connect");
			start();
		}
		Connection.sendMessage(msg);
	}
	
	/*protobuf包*/
	public static synchronized void sendMessage(GeneratedMessage msg){
		if (!isConnected()) {
			T.v("===============connectionManager sendMessage connection do not connect");
			start();
		}
		// Bytes are written only when a SocketConnection exists after start; with no network
		// sConnection is null and the message is skipped. A write failure is only printed.
		if (sConnection != null && sConnection instanceof SocketConnection) {
			try {
				((SocketConnection) sConnection).safeWriteByte(msg.toByteArray());
				T.v("send: other package");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 回到前台后的状态
	 */
	public static void onAppFore() {
		// Does nothing when there is no current connection; read once, as in onScreenOn.
		Connection connection = sConnection;
		if(connection != null){
			connection.onForeground();
		}
	}

	/**
	 * 屏幕打开的状态
	 * 
	 * 通过广播
	 */
	public static void onScreenOn() {
		// Read once: start() on another thread may clear the field meanwhile.
		Connection connection = sConnection;
		if(connection != null){
			connection.onScreenOn();
		}
	}

	/**
	 * 停止连接
	 */
	public static synchronized void stop() {
		synchronized (LOCK) {
			// A connection still connecting is disconnected and cleared too.
			if (sConnection != null) {
				sConnection.disconnect(true);
				T.v("stop ConnectionManager.sConnection = null");
				sConnection = null;
			}
		}
	}

	/**
	 * 获得当前是否是连接的
	 */
	public static synchronized boolean isConnected() {
		// 判断网络
		if (sConnection != null
				&& sConnection.mStatus == Connection.CONNECTED)
			return true;
		// Any status but CONNECTED, CONNECTING included, counts as not connected. Senders then
		// call start, which returns early while a connecting attempt is still fresh.
		return false;
	}

	/**
	 * 获取网络类型
	 * 
	 * @param mobile
	 *            3g
	 * @param wifi
	 *            wifi
	 * @return 网络类型
	 */
	public static int getNetworkType(NetworkInfo mobile, NetworkInfo wifi,
			Context context) {
		// Example: mobile connected and Wi-Fi info null goes on to the proxy check, while both
		// null or both down gives NONETWORK.
		if (isNetworkNullOrDisconnected(mobile)
				&& isNetworkNullOrDisconnected(wifi)) {
			return Connection.NONETWORK;
		}
		if (isNetworkNullOrDisconnected(wifi)) {
			// With Wi-Fi down and mobile up, HTTP_TYPE is returned only when the system reports a
			// proxy. Wi-Fi up always gives SOCKET_TYPE.
			if (HttpProxy.getProxyNetProxy(context) == null) {
				return Connection.SOCKET_TYPE;
			} else {
				return Connection.HTTP_TYPE;
			}
		} else {
			return Connection.SOCKET_TYPE;
		}
	}

	private static boolean isNetworkNullOrDisconnected(NetworkInfo info) {
		// Below Ice Cream Sandwich a network in the CONNECTING state counts as present, so an
		// interface still coming up is not treated as down. From that level on, only isConnected()
		// decides.
		return ((info == null) ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !info.isConnected())
				||
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && info.getState() != NetworkInfo.State.CONNECTING && !info.isConnected())
				);
	}
}
