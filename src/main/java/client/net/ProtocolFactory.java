/*
 * Builds the protobuf Packet frames that the client sends to the server. Each frame nests a
 * DataPacket whose header carries the business type, session id, user id and a packet-type code.
 * That DataPacket's content is a serialized login, auth or chat payload, or nothing for a
 * heartbeat. getInstance copies the user id, from id and app id from TalkManager into the shared
 * instance and rebuilds the outer header on every call. Chat payloads go through wrapMessage,
 * which nests ChatMsg inside BusinessPacket inside DataPacket inside Packet. The session id, token
 * and pusher id are mutable fields that are read when each packet is built.
 */
package client.net;

import client.net.Protocol.DataPacket;
import client.net.Protocol.DataPacket.AuthPacket;
import client.net.Protocol.DataPacket.DataHeader;
import client.net.Protocol.DataPacket.LoginPacket;
import client.net.Protocol.Packet;
import client.net.Protocol.Packet.PacketHeader;
import client.net.chat.Chat.BusinessPacket;
import client.net.chat.Chat.BusinessPacket.BusinessHeader;
import client.net.chat.Chat.ChatMsg;
import client.net.chat.Chat.ContentType;
import client.net.chat.Chat.DR;
import client.net.chat.Chat.Msg;
import client.net.chat.Chat.MsgType;
import client.net.chat.Chat.RR;
import client.net.chat.Chat.ReqHistory;
import client.net.chat.Chat.ReqLatest;
import client.net.chat.Chat.SubType;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.utils.Md5;
import com.meltavex.sdk.talk.utils.T;

public class ProtocolFactory {
    /**
     * Packet-type codes that are written into DataHeader.ptype by getDataHeader and by the
     * builders that call it.
     */
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_LOGIN_ACK = 1;
    public static final int TYPE_AUTH = 2;
    public static final int TYPE_AUTH_ACK = 3;
    public static final int TYPE_HEART_BEAT = 4;
    public static final int TYPE_HEART_BEAT_RESPONSE = 5;
    public static final int TYPE_MESSAGE = 6;
    public static final int TYPE_RECONNECT = 7;
    
    /**
     * Encoding labels; only TYPE_PROTOBUF is used here, written as UTF-8 bytes into the outer
     * header's encoding field.
     */
    public static final String TYPE_PROTOBUF = "protobuf";
    public static final String TYPE_XML = "xml";
    public static final String TYPE_JSON = "json";
    
    /**
     * Shared instance, created lazily by getInstance while holding the class lock.
     */
    protected static ProtocolFactory INSTANCE = null;

    protected boolean initialized = false;
    
    protected long mHostUserId = 0;
    /**
     * getDataHeader and buildLoginPacket read this on every call, so calling setSid affects every
     * packet built afterwards but not packets already built.
     */
    protected String mSid = "";   //sessionKey
    protected int mFromId = 0;
    /**
     * Chat type written into every read report and delivery report built here.
     */
    public static final int CHAT_TYPE = 1;
    protected String mAppId = "3455";
    protected String mVersion = "1.0.0";
    protected String mMechanism = "SECRET_KEY";
    /**
     * Login token; init or setToken must replace it before buildLoginPacket for the new value to
     * be sent.
     */
    protected String mToken = "";
    protected String mInfo = "info";
    protected String mVTag = "v";
    protected int mPusherId = 42;
    
    protected DataPacket.Builder dataPacketTemplateBuilder = null;
    /**
     * Outer header shared by every Packet built here; it is assigned by
     * initializeProtocolTemplate.
     */
    PacketHeader packetHeader = null;
    
    /**
     * Data type code placed in every DataHeader.
     */
    protected final int DATA_TYPE = 100;
    
    /**
     * Holds the heartbeat most recently built by getHeartBeat.
     */
    public Packet heartBeatPacket = null;
    
    public ProtocolFactory() {
        
    }
    
    public String getSid() {
        return mSid;
    }
    
    public void setSid(String mSid) {
        this.mSid = mSid;
    }
    
    /**
     * Only creation is lazy; the three identity fields and the header are refreshed on each call,
     * so a user change in TalkManager is picked up by the next caller. Packets built before that
     * keep the old route id.
     */
    public synchronized static ProtocolFactory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ProtocolFactory();
        } 
        
        INSTANCE.mHostUserId = TalkManager.INSTANCE.getUserId();
        INSTANCE.mFromId = TalkManager.INSTANCE.getFromId();
        INSTANCE.mAppId = String.valueOf(TalkManager.INSTANCE.getAppId());
        
        INSTANCE.initializeProtocolTemplate();
        
        return INSTANCE;
    }
    
    /**
     * The header has compression and encryption off and routes by the current host user id.
     * Because built protobuf messages are immutable, this one header object is reused by every
     * packet.
     */
    protected void initializeProtocolTemplate() {
        packetHeader = PacketHeader.newBuilder()
                .setCompression(false)
                .setEncryption(false)
                .setRouteid(mHostUserId)
                .setEncoding(ByteString.copyFromUtf8(TYPE_PROTOBUF))
                .build();
    }
    
    protected Packet.Builder getDefaultPacketTemplate() {
        return Packet.newBuilder().setHeader(packetHeader);
    }

    /**
     * Returns a builder so the caller can still set content; the header inside is built fresh with
     * the current session id.
     */
    protected DataPacket.Builder getDataPacketTemplateBuilder(int pType) {
        DataHeader head = getDataHeader(pType);
        return DataPacket.newBuilder().setHeader(head);
    }
    
    /**
     * The business type is fetched from TalkManager each time rather than cached, as are the
     * current sid and host user id fields.
     */
    protected DataHeader getDataHeader(int pType) {
        return DataHeader.newBuilder()
                .setBtype(TalkManager.INSTANCE.getBusinessType())
                .setSid(mSid)
                .setUid(mHostUserId)
                .setDtype(DATA_TYPE)
                .setPtype(pType)
                .build();
    }
    
    /**
     * Every field comes from instance state at call time. The serialized LoginPacket becomes the
     * content of a TYPE_LOGIN DataPacket, and that DataPacket is serialized into the outer Packet.
     */
    public Packet buildLoginPacket() {
        LoginPacket loginPacket = LoginPacket.newBuilder()
                                  .setAppid(mAppId)
                                  .setUserid(mHostUserId)
                                  .setSid(mSid)
                                  .setCFromid(mFromId)
                                  .setVersion(mVersion)
                                  .setMechanism(mMechanism)
                                  .setInfo(mInfo)
                                  .setToken(mToken)
                                  .setV(mVTag)
                                  .setPusherid(mPusherId)
                                  .build();
        
        DataPacket dataPacket = DataPacket.newBuilder().setHeader(getDataHeader(TYPE_LOGIN)).setContent(loginPacket.toByteString()).build();
        return Packet.newBuilder().setHeader(packetHeader).setContent(dataPacket.toByteString()).build();
    }
    
    public Packet buildAuthPacket(String randomStr) {
        // The challenge answer is the MD5 of the server's random string with the user secret
        // appended, e.g. randomStr "abc" hashes "abc" followed by the secret.
        String authStr = Md5.toMD5(randomStr + TalkManager.INSTANCE.getUserSecret());
        
        AuthPacket authPacket = AuthPacket.newBuilder().setAuthStr(authStr).build();
        
        DataPacket dataPacket = DataPacket.newBuilder()
                                .setHeader(getDataHeader(TYPE_AUTH))
                                .setContent(authPacket.toByteString())
                                .build();
        return Packet.newBuilder().setHeader(packetHeader).setContent(dataPacket.toByteString()).build();
    }
    
    /**
     * Text for logging: the outer packet, a newline, then its content parsed as a DataPacket. A
     * null packet gives an empty string. If parsing fails, the stack trace is printed and only the
     * outer part is returned.
     */
    public String getString(Packet packet) {
        if(packet == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(packet.toString());
        result.append("\n");
        if(packet.getContent() != null) {
            try {
                DataPacket data = DataPacket.parseFrom(packet.getContent());
                if(data != null) {
                    result.append(data.toString());
                }
                result.append("\n");
                
                data.getContent();
                
            }  catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }
    
    
    
    //=============================================
    //以下为Chat协议，Begin
    //=============================================
    
    /**
     * 业务消息体包模板
     */
    protected BusinessPacket.Builder getBusinessPacketTemplate(SubType subType) {

        // The business header carries only the subtype; callers attach the ChatMsg to the returned
        // builder.
        BusinessHeader header = BusinessHeader.newBuilder().setSubType(subType).build();
        return BusinessPacket.newBuilder().setBheader(header);
    }
    
    
    
    /**
     * Nesting from inside out: ChatMsg, then BusinessPacket tagged with subType, then DataPacket
     * with ptype TYPE_MESSAGE, then the outer Packet. The subtype must name the same kind as the
     * ChatMsg field that is set, which is the pairing completeMessageBody keeps.
     */
    protected Packet wrapMessage(SubType subType, ChatMsg msg) {
        return getDefaultPacketTemplate().setContent(getDataPacketTemplateBuilder(TYPE_MESSAGE).setContent(getBusinessPacketTemplate(subType).setMsg(msg).build().toByteString()).build().toByteString()).build();
    }
    
    /**
     * 请求最新消息
     */
    public Packet buildReqLatestMessagePacket(long id, long toId, long msgkey, int msgCount) {
        ReqLatest req = ReqLatest.newBuilder().setCount(msgCount).setId(id).setToid(toId).setLmaxMsgid(msgkey).build();
        ChatMsg msg = ChatMsg.newBuilder().setReqLatest(req).build();
        return wrapMessage(SubType.TYPE_REQ_LATEST, msg);
    }
    
    public ReqLatest buildReqLatestMessage(long id, long toId, long msgkey, int msgCount) {
        // Returns the bare request for later wrapping by completeMessageBody; the id written is
        // the host user id field.
        return ReqLatest.newBuilder().setCount(msgCount).setId(mHostUserId).setToid(toId).setLmaxMsgid(msgkey).build();
    }
    
    public RR buildReadReport(long toId) {
        // Side effect before building: the contact row for toId is loaded, its unread count is set
        // to zero, and it is saved.
        Contact contact = Model.load(Contact.class, "userid=?", toId);
        contact.unreadCount = 0;
        contact.save();
       
        // Reports up to the newer of the stored and pending max ids, e.g. maxMsgId 120 and
        // pendingMaxMsgId 125 give msgkey 125.
        long msgId = Math.max(contact.maxMsgId, contact.pendingMaxMsgId);
        
        
        return RR.newBuilder().setFrom(mHostUserId).setTo(toId).setMsgkey(msgId).setChatType(CHAT_TYPE).setExtFlag(1).build();
    }
    
    
    //======================================
    //====请求历史消息 
    //======================================
    /**
     * 请求历史信息: the host user asks for the chat with toId, older than msgkey.
     */
    public Packet buildReqHistory(long toId, long msgkey) {
        // The page size is fixed at 15 and the requester is always the host user.
        ReqHistory req = ReqHistory.newBuilder().setLmaxMsgid(msgkey).setCount(15).setId(mHostUserId).setToid(toId).build();
        ChatMsg msg = ChatMsg.newBuilder().setReqHistory(req).build();
        return wrapMessage(SubType.TYPE_REQ_HISTORY, msg);
    }
    
    /**
     * 请求历史消息体
     */
    public ReqHistory buildReqHistoryMessage(long id, long toId, long msgkey, int msgCount) {
        // Unwrapped form for completeMessageBody; the id written is the host user id field.
        return ReqHistory.newBuilder().setCount(msgCount).setId(mHostUserId).setToid(toId).setLmaxMsgid(msgkey).build();
    }
    
    //====请求历史消息  END
    
    
    /**
     *   文本消息
     */
    public Packet buildTextMessage(long toId, long fromId, long time, long localId, String text) {
        // The text is sent as UTF-8 bytes; localId lets the sender match the server's reply to the
        // local copy.
        Msg msg = Msg.newBuilder().setMsgType(MsgType.T_CHAT).setContentType(ContentType.C_TEXT)
                    .setFrom(fromId).setTo(toId).setTime(time).setLocalid(localId).setText(ByteString.copyFromUtf8(text)).build();
        ChatMsg chatMsg = ChatMsg.newBuilder().setMsg(msg).build();
        return wrapMessage(SubType.TYPE_MSG, chatMsg);
        
    }
    
    
    /**
     * Chooses the ChatMsg field and subtype from the runtime type of msg, e.g. a DR becomes setDr
     * with TYPE_DR. Any other type leaves packet null. Exceptions are caught and passed to
     * T.exception, and null is returned.
     */
    public Packet completeMessageBody(GeneratedMessage msg) {
        Packet packet = null;
        try {
            
            if (msg instanceof Msg) {
                Msg m = (Msg) msg;
                ChatMsg chatMsg = ChatMsg.newBuilder().setMsg(m).build();
                packet = wrapMessage(SubType.TYPE_MSG, chatMsg);
            } else if (msg instanceof ReqHistory) {
                ReqHistory m = (ReqHistory) msg;
                ChatMsg chatMsg = ChatMsg.newBuilder().setReqHistory(m).build();
                packet = wrapMessage(SubType.TYPE_REQ_HISTORY, chatMsg);
            } else if (msg instanceof ReqLatest) {
                ReqLatest m = (ReqLatest) msg;
                ChatMsg chatMsg = ChatMsg.newBuilder().setReqLatest(m).build();
            
                packet = wrapMessage(SubType.TYPE_REQ_LATEST, chatMsg);
            } else if (msg instanceof RR) {
                RR rr = (RR)msg;
                ChatMsg chatMsg = ChatMsg.newBuilder().setRr(rr).build();
                packet = wrapMessage(SubType.TYPE_RR, chatMsg);
            } else if (msg instanceof DR) {
                DR dr = (DR)msg;
                ChatMsg chatMsg = ChatMsg.newBuilder().setDr(dr).build();
                packet = wrapMessage(SubType.TYPE_DR, chatMsg);
            }
        } catch (Exception e) {
            T.exception(e);
        }
        return packet;
    }
    
    
    public Packet buildHeartBeat() {
        // A heartbeat is a DataPacket with only a header, ptype TYPE_HEART_BEAT, and no content.
        return getDefaultPacketTemplate().setContent(getDataPacketTemplateBuilder(TYPE_HEART_BEAT).build().toByteString()).build();
    }
    
    public Packet getHeartBeat() {
        // Rebuilt on each call so the current session id is used; the result is also kept in
        // heartBeatPacket.
        heartBeatPacket = buildHeartBeat();
        
        return heartBeatPacket;
    }
    
    public Packet buildDR(Msg node) {
        // The delivery report copies the from, to and msgkey fields of the received Msg.
        DR dr = DR.newBuilder().setChatType(CHAT_TYPE)
                .setFrom(node.getFrom())
                .setTo(node.getTo())
                .setMsgkey(node.getMsgkey())
                .build();
        
        ChatMsg msg = ChatMsg.newBuilder().setDr(dr).build();
        
        return wrapMessage(SubType.TYPE_DR, msg);
    }
    
    //=============================================
    //以上为Chat协议，End
    //=============================================

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    /**
     * @return the mToken
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Sets the push token and pusher id that the next buildLoginPacket sends.
     */
    public void init(String pushToken, int pushId) {
        mToken = pushToken;
        mPusherId = pushId;
    }
    
    public Packet buildPacket(ByteString content, int type) {
        // Generic wrapper for content the caller has already serialized, under any ptype; no
        // business layer is added.
        DataPacket dataPacket = DataPacket.newBuilder()
                .setHeader(getDataHeader(type))
                .setContent(content)
                .build();
        
        return getDefaultPacketTemplate().setContent(dataPacket.toByteString()).build();
    }
}
