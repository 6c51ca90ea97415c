/*
 * Runs a socket chat connection: it connects, sends a login packet, answers the login ack with an
 * auth packet and, once the auth ack arrives, starts an alarm-driven heartbeat. A listener thread
 * copies raw socket bytes into the static buffer, while the thread running onBeginConnection reads
 * framed packets back out of it and dispatches them by encoding and packet type. mCurrentState
 * moves BUILD to AUTH to RESP, and every login-stage step checks it. Sends from the connecting
 * thread, the alarm receiver and onSendMessageToNet all go through the synchronized safeWriteByte.
 */
package com.meltavex.sdk.talk.messagecenter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import client.net.Protocol.DataPacket;
import client.net.Protocol.DataPacket.AuthAck;
import client.net.Protocol.DataPacket.LoignAck;
import client.net.Protocol.Packet;
import client.net.Protocol.Packet.PacketHeader;
import client.net.ProtocolFactory;
import client.net.chat.Chat.BusinessPacket;
import client.net.chat.Chat.Msg;
import client.net.chat.Chat.SubType;

import com.google.protobuf.InvalidProtocolBufferException;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.eventhandler.IMessage2;
import com.meltavex.sdk.talk.utils.Config;
import com.meltavex.sdk.talk.utils.ProtobufUtils;
import com.meltavex.sdk.talk.utils.SystemService;
import com.meltavex.sdk.talk.utils.T;
import com.meltavex.sdk.talk.xmpp.node.MessageNotify;
import com.meltavex.sdk.talk.xmpp.node.PushMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SocketConnection extends Connection {
	/**
	 * Delay in milliseconds given to login plus auth: 30 s.
	 */
	public static final long MIN_LOGIN_AND_AUTH_TIME_OUT = 30000;
	/**
	 * 300000 ms, the same five minutes beginKeepConnection allows with no packet
	 * received.
	 */
	public static final long MIN_TIME_OUT = 300000;
	/**
	 * Values held in mCurrentState; they also index STATE_LIST, which gives the next state.
	 */
	private static final int AUTH_STATUS = 1;
	private static final int BUILD_STATUS = 0;
	private static final int CLOSE_STATUS = 4;
	private static final int COMM_STATUS = 3;
	/**
	 * These static initializers read TalkManager.INSTANCE.getContext() when the class loads, so
	 * that context must exist first. The alarm's PendingIntent and the receiver's filter share
	 * this action, so each alarm tick reaches mKeepConnectionReciver.
	 */
	private static final String ACTION_NAME = TalkManager.INSTANCE
			.getContext().getPackageName()
			+ ".keepconnection";
	private static final PendingIntent PENDING_INTENT = PendingIntent
			.getBroadcast(TalkManager.INSTANCE.getContext(), 0,
					new Intent(ACTION_NAME), 0);
	private static final IntentFilter FILTER = new IntentFilter(ACTION_NAME);
	/**
	 * Static, so it is shared by every instance: the listener thread inserts bytes, the connect
	 * loop reads frames, and endKeepConnection clears it.
	 */
	public static SocketByteBuffer buffer = new SocketByteBuffer();
	private int mCurrentState;
	private static final int RESP_STATUS = 2;

	// 标记状态之间的变化
	private static final int[] STATE_LIST = { AUTH_STATUS, RESP_STATUS,
			COMM_STATUS, COMM_STATUS, BUILD_STATUS, CLOSE_STATUS };
	/**
	 * Reset in the constructor and on every processed packet; beginKeepConnection reports the
	 * connection lost when it is more than MIN_TIME_OUT old.
	 */
	public static long lastRecvTime = 0;
	public static long lastSendTime = 0;
	private Socket mSocket = null;
	private OutputStream mOutputStream = null;
	private ConnectionArgs.SocketArgs mSocketArgs;
	private Thread listenerThread;
	/**
	 * Assigned on the connecting thread and read by TalkListenerThread, which starts only after
	 * the assignment.
	 */
	private volatile InputStream mInputStream = null;
	private KeepConnectionReciver mKeepConnectionReciver = new KeepConnectionReciver();

	public SocketConnection(ConnectionArgs arg) {
		super(arg);
		// Both stamps start at now, so a new connection is not at once judged silent for more than
		// five minutes.
		lastRecvTime = System.currentTimeMillis();
		lastSendTime = System.currentTimeMillis();
	}

	@Override
	protected void onBeginConnection() {
		mCurrentState = BUILD_STATUS;
		HandlerThread loginHandlerThread = null;
		try {
			T.v("========new Socket(%s:%d) begin======",
					Config.SOCKET_URL, Config.SOCKET_DEFAULT_PORT);
			InetAddress serverAddr = InetAddress.getByName(Config.SOCKET_URL);
			T.v("========get server addr, %s ======", Config.SOCKET_URL);
			mSocket = new Socket(serverAddr, Config.SOCKET_DEFAULT_PORT);
			// getValue(0) is the read timeout; mSocketArgs must already be set by
			// initConnectionArgs.
			mSocket.setSoTimeout(mSocketArgs.getValue(0));
			T.v("========new Socket finish======");
			mOutputStream = mSocket.getOutputStream();
			mInputStream = mSocket.getInputStream();
			// The listener starts before the login is written, so the ack's bytes are already
			// being captured when they arrive.
			listenerThread = new Thread(new TalkListenerThread(),
					"TalkListenerThread");
			listenerThread.start();
			safeWriteByte(ProtocolFactory.getInstance().buildLoginPacket()
					.toByteArray());
			T.v("send: login packet");
			loginHandlerThread = new HandlerThread(
					"loginHandlerThread");
			loginHandlerThread.start();
			Handler loginHandler = new Handler(loginHandlerThread.getLooper());
			// If the state is still BUILD or AUTH after 30 s, the connection is reported lost.
			// After the auth ack the state is RESP, so this does nothing. The timer's thread ends
			// with this connection.
			loginHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if ((mCurrentState == BUILD_STATUS)
							|| (mCurrentState == AUTH_STATUS)) {
						onConnectionLost(new Exception(
								"socket login&auth timeout"));
					}
				}

			}, MIN_LOGIN_AND_AUTH_TIME_OUT);
			// Packets are processed only by the loop below on this same thread, so no ack can have
			// moved the state yet.
			mCurrentState = BUILD_STATUS;
			// Ends only by exception. A zero length is skipped, and a null packet is dropped.
			while (true) {
				buffer.readMagicWord();
				int length = buffer.readDataSize();
				if (length != 0) {
					Packet packet = buffer.readProtocol(length);
					if (packet != null) {
						processPacket(packet);
					}
				}
			}

		} catch (InterruptedException e) {
			// An interrupt ends the loop without reporting the connection lost.
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure is reported as lost. The finally block then closes everything, and
			// quitting the login looper drops the pending 30 s check.
			onConnectionLost(e);
		} finally {
			closeAllStreamAndSocket();
			if (loginHandlerThread != null) {
				loginHandlerThread.quit();
			}
		}
		T.v("stop thread!!!!!!!!!!");
	}

	/**
	 * Stamped before dispatch, so a packet of unknown encoding still counts as traffic, though it
	 * is otherwise dropped.
	 */
	public void processPacket(Packet packet) {
		lastRecvTime = System.currentTimeMillis();
		PacketHeader header = packet.getHeader();
		String encodingType = header.getEncoding().toStringUtf8();
		if (ProtocolFactory.TYPE_PROTOBUF.equals(encodingType)) {
			processPacketProtobuf(packet);
		} else if (ProtocolFactory.TYPE_XML.equals(encodingType)) {
			processPacketXML(packet);
		} else if (ProtocolFactory.TYPE_JSON.equals(encodingType)) {
			processPacketJson(packet);
		}
	}

	/**
	 * Handler errors are printed, not rethrown, so the read loop keeps going.
	 */
	private void processPacketJson(Packet packet) {
		String outmsg = packet.getContent().toStringUtf8();
		T.v("Recv Json :%s", outmsg);
		try {
			onRecvMessages(outmsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A packet that fails to parse is logged and dropped; the connection stays up.
	 */
	public void processPacketProtobuf(Packet packet) {
		DataPacket dataPacket;
		try {
			dataPacket = DataPacket.parseFrom(packet.getContent());
			switch (dataPacket.getHeader().getPtype()) {
			case ProtocolFactory.TYPE_LOGIN_ACK: {
				// Only accepted in BUILD, so a duplicate or late login ack is ignored.
				if (mCurrentState == BUILD_STATUS) {
					LoignAck loginAck = LoignAck.parseFrom(dataPacket.getContent());
					// The sid is stored on the factory first; the server's random string then goes
					// into the auth packet.
					ProtocolFactory.getInstance().setSid(loginAck.getSid());
					T.v("Recv :%s",
							ProtocolFactory.getInstance().getString(packet));
					safeWriteByte(ProtocolFactory.getInstance()
							.buildAuthPacket(loginAck.getRandomStr())
							.toByteArray());
					T.v("send: auth packet");
					// STATE_LIST[0] is AUTH_STATUS, so the auth ack is accepted next.
					mCurrentState = STATE_LIST[mCurrentState];
				}
				break;
			}
			case ProtocolFactory.TYPE_AUTH_ACK: {
				// Ready is signalled for any auth ack received in AUTH; the result only goes to
				// the log.
				if (mCurrentState == AUTH_STATUS) {
					AuthAck authAck = AuthAck.parseFrom(dataPacket.getContent());
					T.v("Recv :%s",
							ProtocolFactory.getInstance().getString(packet));
					T.v("authentication %s!", authAck.getAuthResult());
					onConnectReady();
					// STATE_LIST[1] is RESP_STATUS, which also makes the 30 s login timer do
					// nothing.
					mCurrentState = STATE_LIST[mCurrentState];
					beginKeepConnection();
				}
				break;
			}
			// The new sid is taken from the header before the loss is reported, so the next
			// connection logs in with it.
			case ProtocolFactory.TYPE_RECONNECT: {
				ProtocolFactory.getInstance().setSid(
						dataPacket.getHeader().getSid());
				onConnectionLost(new Exception(
						"talk sid error, reconnect socket"));
				break;
			}
			case ProtocolFactory.TYPE_HEART_BEAT_RESPONSE: {
				T.v("Recv heart beat!");
				break;
			}
			case ProtocolFactory.TYPE_MESSAGE: {

				BusinessPacket businessPacket = BusinessPacket
						.parseFrom(dataPacket.getContent());
				if (businessPacket.getBheader().getSubType()
						.equals(SubType.TYPE_UNREAD_MSG)) {
					// After each unread message is handed on, history is requested for the chat
					// with the sender of the largest msgkey seen. No request is sent for an empty
					// list or when every key is 0 or below.
					long maxMsgId = 0;
					// Example: keys 5 (from 11) and 9 (from 12) give buildReqHistory(12, 9).
					long maxMsgFrom = 0;
					for (Msg unReadMsg : businessPacket.getMsg().getUnreadMsg()
							.getMsgList()) {
						onRecvMessages(unReadMsg);
						if (unReadMsg.getMsgkey() > maxMsgId) {
							maxMsgId = unReadMsg.getMsgkey();
							maxMsgFrom = unReadMsg.getFrom();
						}
					}
					if (maxMsgId > 0) {
						safeWriteByte(ProtocolFactory.getInstance()
								.buildReqHistory(maxMsgFrom, maxMsgId).toByteArray());
						T.v("send: req history packet");
					}
				}

				// TYPE_UNREAD_MSG matches no case here, so those messages are handed on only by
				// the loop above. Subtypes not listed are only logged.
				switch (businessPacket.getBheader().getSubType().getNumber()) {
				case SubType.TYPE_HISTORY_RESULT_VALUE: {
					onRecvMessages(businessPacket.getMsg().getHistoryResult());
					break;
				}
				case SubType.TYPE_LATEST_RESULT_VALUE: {
					onRecvMessages(businessPacket.getMsg().getLatestResult());
					break;
				}
				case SubType.TYPE_SN_VALUE: {
					onRecvMessages(businessPacket.getMsg().getSn());
					break;
				}
				case SubType.TYPE_MSG_VALUE: {
					onRecvMessages(businessPacket.getMsg().getMsg());
					break;
				}
				case SubType.TYPE_SR_VALUE: {
					onRecvMessages(businessPacket.getMsg().getSr());
					break;
				}

				}
				T.v("Recv :%s", businessPacket.toString());

				break;
			}
			// Any other packet type goes on as raw content together with its ptype.
			default: {
				onRecvMessages(dataPacket.getContent(), dataPacket.getHeader()
						.getPtype());
			}
			}
		} catch (InvalidProtocolBufferException e) {
			T.w("Incorrect packet!!!");
		} catch (IOException e) {
			// Writing the auth or the history request failed: the socket is broken.
			onConnectionLost(e);
		}
	}

	/**
	 * The same XML is tried as MessageNotify and as PushMessage, each in its own try, so one
	 * failing does not block the other. Empty text parses to null and is still handed on.
	 */
	public void processPacketXML(Packet packet) {
		String xml = packet.getContent().toStringUtf8();
		T.v("Recv :%s", xml);
		try {
			MessageNotify result = Utils.parseString(xml,
					MessageNotify.class);
			onRecvMessages(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			PushMessage pushResult = Utils.parseString(xml,
					PushMessage.class);
			onRecvMessages(pushResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each close step has its own try, so one failure does not skip the rest. It runs both from
	 * onBeginConnection's finally and from onDisconnect.
	 */
	private void closeAllStreamAndSocket() {
		T.v("close all stream and socket");
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mInputStream != null)
				mInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (mSocket != null)
				mSocket.shutdownInput();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (mSocket != null)
				mSocket.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		T.v("close All stream and socket has finished");
	}

	/**
	 * Retryable messages wait 500 ms before their write. On the first failed write, that message
	 * and every one after it are marked with status 3, and those needing a retry go into
	 * sPacketBuffer. The loss is then reported once.
	 */
	@Override
	protected void onSendMessageToNet(List<IMessage2> packetList) {
		for (Iterator<IMessage2> iterator = packetList.iterator(); iterator
				.hasNext();) {
			IMessage2 msg = iterator.next();
			if (msg.needRetry()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				safeWriteByte(msg.getContent());
				T.v("send: packet");
				msg.sendWithStatus(4);
			} catch (IOException e) {
				msg.sendWithStatus(3);
				if (msg.needRetry()) {
					sPacketBuffer.add(msg);
				}
				while (iterator.hasNext()) {
					msg = iterator.next();
					msg.sendWithStatus(3);
					if (msg.needRetry()) {
						sPacketBuffer.add(msg);
					}
				}
				onConnectionLost(e);
				break;
			}
		}
	}

	/**
	 * Synchronized so frames from different threads cannot interleave on the stream. Null or empty
	 * input is only logged; a null stream throws, so callers treat it as a lost connection.
	 */
	protected synchronized void safeWriteByte(byte[] packet) throws IOException {
		if (packet != null && packet.length != 0) {
			if (mOutputStream != null) {
				mOutputStream.write(ProtobufUtils.wrap(packet));
				mOutputStream.flush();
				T.v("send: success length: " + packet.length);
				lastSendTime = System.currentTimeMillis();
			} else {
				throw new IOException("mOutputStream is null!!!");
			}
		} else {
			T.d("Nothing sent to server!");
		}
	}

	@Override
	public synchronized void onDisconnect(boolean remoteInvoke) {
		T.v("===============socket onDisconnect");
		// The keep-alive stops first, so no alarm tick writes to a closing stream.
		endKeepConnection();
		closeAllStreamAndSocket();
	}

	@Override
	protected void initConnectionArgs(ConnectionArgs arg) {
		mType = SOCKET_TYPE;
		mSocketArgs = arg.mSocketArgs;
	}

	/**
	 * The repeating alarm fires first at once, then every getValue(1) ms. Failures to register or
	 * to send the first heartbeat are swallowed. Called right after the auth ack, whose processing
	 * has just stamped lastRecvTime.
	 */
	public synchronized void beginKeepConnection() {

		Context context = TalkManager.INSTANCE.getContext();

		SystemService.getAlarmManager().setRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				mSocketArgs.getValue(1), PENDING_INTENT);
		T.v("end set AlermManager repeating(time:%d)",
				mSocketArgs.getValue(1));
		try {
			context.registerReceiver(mKeepConnectionReciver, FILTER);
			safeWriteByte(ProtocolFactory.getInstance().getHeartBeat()
					.toByteArray());
			T.v("send : heart beat!");
		} catch (Exception e) {
		}
		if ((System.currentTimeMillis() - lastRecvTime) > MIN_TIME_OUT) {
			onConnectionLost(new Exception("heart beat time out"));
		}
	}

	public class KeepConnectionReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A heartbeat is sent only while CONNECTED; any other status stops the alarm and
			// receiver. A write failure is reported as lost.
			if (mStatus == CONNECTED) {
				try {
					safeWriteByte(ProtocolFactory.getInstance().getHeartBeat()
							.toByteArray());
					T.v("send : heart beat!");
				} catch (Exception e) {
					onConnectionLost(e);
				}
			} else {
				endKeepConnection();
			}

		}

	}

	public synchronized void endKeepConnection() {
		if (listenerThread != null) {
			listenerThread.interrupt();
		}
		this.interrupt();
		// Bytes left from a dead connection are dropped, so they cannot corrupt the framing of the
		// next one.
		SocketConnection.buffer.clearBuffer();
		try {
			SystemService.getAlarmManager().cancel(PENDING_INTENT);
			T.v("cancel AlermManager");
			Context context = TalkManager.INSTANCE.getContext();
			if (mKeepConnectionReciver != null) {
				// unregisterReceiver throws IllegalArgumentException when the receiver was never
				// registered, for example when auth never completed.
				try {
					context.unregisterReceiver(mKeepConnectionReciver);
				} catch (IllegalArgumentException e) {
				}
			}
			T.v("unregisterReceiver");

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reads what is available, at least one byte, every 200 ms. With nothing available the
	 * read waits up to the socket's read timeout, so the end of the stream is seen: a server close
	 * reports the connection lost. Only the bytes actually read are copied into the buffer. The
	 * thread ends on IOException (the socket closed here), interrupt or the end of the stream.
	 */
	private class TalkListenerThread implements Runnable {
		public TalkListenerThread() throws IOException {
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Asks for at least one byte so that read can block and detect the end of the
					// stream.
					int len = Math.max(mInputStream.available(), 1);
					byte[] buff = new byte[len];
					int result;
					try {
						result = mInputStream.read(buff, 0, len);
					} catch (SocketTimeoutException e) {
						result = 0;
					}
					if (result < 0) {
						onConnectionLost(new IOException("socket closed by server"));
						return;
					}
					if (result > 0) {
						buffer.insertByte(Arrays.copyOf(buff, result));
					}
					// An interrupt during this sleep ends the thread.
					Thread.sleep(200);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
