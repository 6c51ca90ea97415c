/*
 * Provides a base connection thread plus one static outgoing buffer shared by every connection.
 * sendMessage appends to sPacketBuffer and wakes a poll thread started at class load. That thread
 * hands the buffer to ConnectionManager.sConnection when it is CONNECTED, or fails the messages
 * that need no retry when the network is down. Subclasses implement the connect, send and
 * disconnect steps. They call onConnectReady on success, which flushes the buffer and resets
 * reconnect state, and onConnectionLost on failure. Received data enter through the onRecvMessages
 * overloads, which route each kind to its dispatcher.
 */
package com.meltavex.sdk.talk.messagecenter;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.meltavex.sdk.talk.ActionDispatcher2;
import com.meltavex.sdk.talk.ByteStringActionDispatcher;
import com.meltavex.sdk.talk.StringActionDispatcher;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.XMLMessageActionDispatcher;
import com.meltavex.sdk.talk.eventhandler.IMessage2;
import com.meltavex.sdk.talk.eventhandler.actions.ConnectionEvent;
import com.meltavex.sdk.talk.utils.T;
import com.meltavex.sdk.talk.xmpp.XMPPNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

abstract public class Connection extends Thread{

    /**
     * Two separate code sets share the values 0, 1 and 16: mType takes NONETWORK, SOCKET_TYPE or
     * HTTP_TYPE, and mStatus takes DISCONNECTED, CONNECTING or CONNECTED.
     */
    public static final int NONETWORK = 0;
    public static final int HTTP_TYPE = 16;
    public static final int SOCKET_TYPE = 1;
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 16;
    
    /**
     * Guards the compound operations on sPacketBuffer and is the monitor the poll thread waits on.
     */
    public static final Object LOCK = new Object();
    protected static final ConcurrentLinkedQueue<IMessage2> sPacketBuffer = new ConcurrentLinkedQueue<IMessage2>();
    /**
     * One poll thread per process, started when the class is first initialised.
     */
    private static PollMessageTaskThread sPollThread = new PollMessageTaskThread();
    static {
        sPollThread.start();
    }
    public static boolean sIsRecvOfflineMsg = false;
    public static int sReconnectCount = 0;

    /**
     * Must be set before onConnectionLost or onConnectReady runs, since both call it without a
     * null check.
     */
    private static IReconnectStrategy sReconnectStrategy = null;

    
    static final AtomicInteger CONNECTION_COUNT = new AtomicInteger(0);
    
    public volatile boolean mCannotReconnect = false;
    public volatile int mStatus = DISCONNECTED;
    public volatile int mType = 0;
    
    
    public Connection(ConnectionArgs args){
        // Thread names carry a running counter, so the first is "connecion-0", the next
        // "connecion-1".
        super("connecion-"+CONNECTION_COUNT.getAndIncrement());
        mStatus = CONNECTING;
        initConnectionArgs(args);
        // The offline-message flag stays false until this connection reaches onConnectReady.
        sIsRecvOfflineMsg = false;
    }

    /**
     * Copies and clears the buffer under LOCK so each buffered message goes out once. The network
     * send runs outside the lock, so sendMessage callers are not held up by it.
     */
    private static void sendAllMessage(Connection connection){
        assert connection !=null;
        ArrayList<IMessage2> list = new ArrayList<IMessage2>();
        synchronized (LOCK) {
            list.addAll(sPacketBuffer);
            sPacketBuffer.clear();
            }
        connection.onSendMessageToNet(list);
    }

    @Override
    public void run() {
        // Broadcasts the in-progress state (1) before the subclass starts connecting.
        ConnectionEvent.sendConnectionMessage(1);
        onBeginConnection();
    }
    
    public void onScreenOn(){
    };
    
    public void onForeground(){
    };

    
    //把一个packet放入缓冲区中
    public static void sendMessage(IMessage2 msg){
        synchronized (LOCK) {
            sPacketBuffer.add(msg);
            // Wakes the poll thread if it is waiting.
            LOCK.notifyAll();
            }
    }

    
    //把不需要重试的消息全回调失败并移出缓冲区
    public static void cleanMessageQueue(){
        synchronized (LOCK) {
            Iterator<IMessage2> iter = sPacketBuffer.iterator();
            while(iter.hasNext()){
                IMessage2 msg = iter.next();
                // Messages that need a retry stay buffered for the next connection.
                if(msg.needRetry()){
                    continue;
                }
                // Reports them with status 3, the failure code used by the event handlers.
                msg.sendWithStatus(3);
                iter.remove();
            }
            }
    }
    
    public static void removeItem(IMessage2 msg){
        synchronized (LOCK) {
            sPacketBuffer.remove(msg);
            }
    }
    
    public static void setReconnectStrategy(IReconnectStrategy reconnectStrategy){
        sReconnectStrategy = reconnectStrategy;
    }
    
    /**
     * Broadcasts failure (3) first, fails the non-retry messages, then disconnects. A reconnect
     * starts only if no logout is in progress and mCannotReconnect is clear.
     * ConnectionManager.sConnection is cleared only if it still points to this connection, so a
     * newer connection is not dropped.
     */
    protected final synchronized void onConnectionLost(Exception e){            
        T.exception(e);
        ConnectionEvent.sendConnectionMessage(3);
        cleanMessageQueue();
        disconnect(TalkManager.INSTANCE.isLogout());
        if(!mCannotReconnect && !TalkManager.INSTANCE.isLogout()){
            T.v("onConnecionLost beginReconnect");
            sReconnectStrategy.beginReconnect(mType);
            
        }
        T.v("onConnectionLost set ConnectionManager.sConnection = null");
        if(ConnectionManager.sConnection == this){
            ConnectionManager.sConnection = null;
        }
    }
    protected final void onRecvMessage(LinkedList<? extends XMPPNode> nodeList){ 
    }
    
    /**
     * Each overload ignores null input and catches any Throwable from its dispatcher, so the error
     * never reaches the receiving code.
     */
    protected final void onRecvMessages(String command){ 
        if(null!=command){
            try{
                StringActionDispatcher.dispatchAction(command);
            }catch(Throwable t){
            }
        }
    }
    protected final void onRecvMessages(ByteString content,int ptype){ 
        if(null!=content){
            try{
                ByteStringActionDispatcher.dispatchAction(content,ptype);
            }catch(Throwable t){
            }
        }
    }
    protected final void onRecvMessages(GeneratedMessage node){ 
        if(null!=node){
            try{
                ActionDispatcher2.dispatchAction(node);
            }catch(Throwable t){
            }
        }
    }
    protected final void onRecvMessages(XMPPNode node){ 
        if(null!=node){
            try{
                XMLMessageActionDispatcher.dispatchAction(node);
            }catch(Throwable t){
            }
        }
    }
    
    /**
     * A login error is handled exactly like a lost connection.
     */
    protected final void loginErrorNotification(LoginErrorException e){
        onConnectionLost(e);
    }
    
    /**
     * mStatus is set to CONNECTED before notifyAll, so a woken poll thread sees it. The buffer is
     * then flushed directly, pending reconnect tasks are cleared, and the poll thread is
     * interrupted, which also ends its wait.
     */
    protected final synchronized void onConnectReady(){
        mStatus = CONNECTED;
        
        sIsRecvOfflineMsg = true;
        mCannotReconnect = false;
        sReconnectCount = 0;
        synchronized(LOCK){
            LOCK.notifyAll();
        }
        ConnectionEvent.sendConnectionMessage(4);
        sendAllMessage(this);
        sReconnectStrategy.clearReconnectTask();
        TalkManager.sIsManualLogin = false;
        if(sPollThread != null){
            sPollThread.interrupt();
        }
    }
    
    abstract protected void initConnectionArgs(ConnectionArgs args);
    abstract protected void onBeginConnection();
    abstract protected void onDisconnect(boolean cancelAlermTask);
    abstract protected void onSendMessageToNet(List<IMessage2> messageList);
    
    /**
     * Passing true also sets mCannotReconnect, which stops onConnectionLost from starting a
     * reconnect.
     */
    public synchronized void disconnect(boolean cancelAlermTask){
        T.v("Connecion disconnect, isLogout:%b", cancelAlermTask);
        mCannotReconnect = cancelAlermTask;
        mStatus = DISCONNECTED;
        onDisconnect(cancelAlermTask);
    }

    
    /**
     * Waits while the buffer is empty or the network is poor, then checks the buffer again after
     * waking. It sends the batch if the current connection is CONNECTED, and fails the non-retry
     * messages if the network is still poor.
     */
    private static class PollMessageTaskThread extends Thread{
        @Override
        public void run() {
            T.v("PollMessageTaskThread start");
            while(true){
                synchronized (LOCK) {
                    if(sPacketBuffer.isEmpty() || !Utils.isNetworkWell()){
                        // An interrupt from onConnectReady ends the wait the same way a notify
                        // does.
                        try {LOCK.wait();} catch (InterruptedException e) {}
                    }
                }
                if(sPacketBuffer.isEmpty()){
                    continue;
                }
                
                // Read once: the connection may be lost and the field cleared meanwhile.
                Connection connection = ConnectionManager.sConnection;
                if(connection != null && connection.mStatus == CONNECTED){
                    Connection.sendAllMessage(connection);
                }else if(!Utils.isNetworkWell()){
                    // Only the messages that need no retry are failed here; the rest stay
                    // buffered.
                    Connection.cleanMessageQueue();
                }
            }
        }
        
    }

}
