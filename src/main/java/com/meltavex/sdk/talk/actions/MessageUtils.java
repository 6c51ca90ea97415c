/*
 * Links UI requests to local storage and the chat server for single-chat messages.
 * getHistoryMessage queues a database request that reads local history through SingleDao first. It
 * asks the server for history only when too few rows exist or the last message is not valid.
 * Server replies are stored, and then the same local query runs again, so successful results are
 * always read from the database. deleteMessage and buildMessageHistory change history rows
 * directly and keep the contact's maximum message key in step. sendByteString wraps raw protobuf
 * bytes into a packet for the connection manager.
 */
package com.meltavex.sdk.talk.actions;

import client.net.Protocol;
import client.net.ProtocolFactory;
import client.net.chat.Chat;

import com.google.protobuf.ByteString;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.actions.action.responsable.ObtainHistoryMessage;
import com.meltavex.sdk.talk.actions.action.responsable.ReqHistoryNodeMessage;
import com.meltavex.sdk.talk.db.BaseTalkDao;
import com.meltavex.sdk.talk.db.MessageDirection;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.MessageStatus;
import com.meltavex.sdk.talk.db.MessageType;
import com.meltavex.sdk.talk.db.SingleDao;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.module.MessageHistory;
import com.meltavex.sdk.talk.db.module.Session;
import com.meltavex.sdk.talk.db.orm.Model;
import com.meltavex.sdk.talk.db.orm.query.Update;
import com.meltavex.sdk.talk.eventhandler.SampleDBUIRequest;
import com.meltavex.sdk.talk.eventhandler.actions.DBEvent;
import com.meltavex.sdk.talk.messagecenter.ConnectionManager;
import com.meltavex.sdk.talk.models.MessageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理消息业务功能，进行UI层与服务层的关联
 */
public enum MessageUtils {
    INSTANCE;
    /**
     * Decimal string of Long.MAX_VALUE. It is used as the anchor key of a server history request
     * when the last message key is "0", so the request is anchored at the largest possible key
     * instead of zero.
     */
    public static final String MAX_MSG_ID = Long.MAX_VALUE + "";

    /**
     * 获取session聊天历史记录，当本地没有历史记录时，则向服务端进行请求。
     */
    public void getHistoryMessage(final IObtainHistory lastMessage, final int count, final IGetHistoryMessage iGetMessage, final int offset) {
        // 对Local数据库的操作，执行不在UI线程
        SampleDBUIRequest request = new SampleDBUIRequest() {
            @Override
            public void onDbOperationFinishInUI() {
                // nothing to do
            }

            @Override
            public void dbOperation() {
                // Only single chat is read locally. Other sources give an empty list, which forces
                // the server path below unless count is zero or less.
                List<MessageModel> messageModels;
                switch (lastMessage.getSource()) {
                    case SINGLE:
                        messageModels = SingleDao.getLastMessageByUid(Long.parseLong(lastMessage.getSessionId
                                ()), count, offset);
                        break;
                    default:
                        // NOTE : 暂不支持
                        messageModels = new ArrayList<MessageModel>();
                        break;
                }
                // 当本地存在历史记录时，则返回量多余需要的量，并且消息可靠，那么就直接查询本地历史记录
                if (messageModels.size() >= count && lastMessage.isValid()) {
                    // The callback is called directly inside dbOperation, not through
                    // onDbOperationFinishInUI, so it does not run on the UI thread and receivers
                    // must switch threads before touching views.
                    if (iGetMessage != null) {
                        iGetMessage.onGetMessageHistory(messageModels);
                    }
                } else {
                    // 使用可靠消息，向服务端请求历史消息
                    Chat.ReqHistory reqHistory = ObtainHistoryMessage.createNode(Long.parseLong(lastMessage
                                    .getSessionId()),
                            Long.parseLong(lastMessage.getMsgkey().equals("0") ? MAX_MSG_ID : lastMessage
                                    .getMsgkey())
                    );
                    // The session id and the anchor key are both parsed as longs, so a non-numeric
                    // value throws NumberFormatException. Replies arrive in onRecvMessages and
                    // status changes arrive in onStatusChanged, and both are overridden here.
                    new ReqHistoryNodeMessage(reqHistory, new ObtainHistoryMessage() {
                        @Override
                        public void onRecvMessages(List<Chat.Msg> messageList) {
                            // An empty reply skips storage but still re-reads local history below,
                            // so the caller gets whatever rows already exist.
                            if (!messageList.isEmpty()) {
                                ArrayList<MessageHistory> messageHistories = new ArrayList<MessageHistory>
                                        (messageList.size());
                                // One server node can expand into several history rows; null nodes
                                // are skipped.
                                for (Chat.Msg msgNode : messageList) {
                                    if (msgNode != null) {
                                        messageHistories.addAll(MessageHistory.getModulesFromNode(msgNode));
                                    }

                                }
                                // The source and session id are taken from the first converted row
                                // and applied to the whole batch.
                                MessageSource source = messageHistories.get(0).source;
                                String sessionId = messageHistories.get(0).sessionId;
                                // 计算最新消息id
                                long lastMsgId = messageHistories.get(0).msgKey;
                                // Picks the largest key in the batch; for example, keys 105, 110
                                // and 108 give 110.
                                for (MessageHistory msgHistory : messageHistories) {
                                    if (msgHistory.msgKey > lastMsgId) {
                                        lastMsgId = msgHistory.msgKey;
                                    }
                                }
                                // The batch is saved in one transaction. Then this session's
                                // failed outgoing rows that are still keyed 0 are given the
                                // batch's maximum key.
                                Model.transactionSave(messageHistories);
                                // 更新之前没有成功更新的消息
                                new Update(MessageHistory.class).set("msg_key = ?", lastMsgId).where("to_id =" +
                                        " ? and msg_source = ? and msg_key = ? and status = ?", sessionId, source,
                                        0, MessageStatus.SEND_FAILED).execute();
                                // Only single chat keeps the highest known key on the contact. It
                                // is set when still null and otherwise only raised, never lowered.
                                if (source == MessageSource.SINGLE) {
                                    // 单聊需要更新联系人的最大消息id
                                    Contact contact = Model.load(Contact.class, "userid = ?", sessionId);
                                    if (null != contact) {
                                        if (null == contact.maxMsgId || contact.maxMsgId < lastMsgId) {
                                            contact.maxMsgId = lastMsgId;
                                            contact.save();
                                        }
                                    }
                                }
                            }
                            // Repeats the local query from above, so the delivered list comes from
                            // storage and includes the rows just saved.
                            List<MessageModel> messageModels;
                            switch (lastMessage.getSource()) {
                                case SINGLE:
                                    messageModels = SingleDao.getLastMessageByUid(Long.parseLong(lastMessage
                                            .getSessionId()), count, offset);
                                    break;
                                default:
                                    // NOTE : 暂不支持
                                    messageModels = new ArrayList<MessageModel>();
                                    break;
                            }
                            if (iGetMessage != null) {
                                iGetMessage.onGetMessageHistory(messageModels);
                            }
                        }
                    }) {
                        @Override
                        public void onStatusChanged(int status) {
                            super.onStatusChanged(status);
                            // Statuses 3 and 5 are reported to the caller as a failure with the
                            // requested count; every other status goes only to the base handler.
                            switch (status) {
                                case 3:
                                case 5:
                                    if (iGetMessage != null) {
                                        iGetMessage.onGetFailed(count);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }.send();
                }
            }
        };
        // Both the local read and any server request happen inside this request's dbOperation.
        DBEvent.sendDbRequest(request);
    }

    /**
     * Unwraps the model's stored row and delegates to the private overload; a null model throws
     * when getMessageHistory is called.
     */
    public static void deleteMessage(MessageModel messageModel) {
        deleteMessage(messageModel.getMessageHistory());
    }

    private static void deleteMessage(MessageHistory messageHistory) {
        messageHistory.delete();
        // Runs after the row is deleted. It recomputes the session's highest key over received
        // messages and successfully sent ones, so rows still sending or failed are ignored.
        long newLocalMaxMsgId = BaseTalkDao.queryLong("select MAX(msg_key) from history where to_id = ? " +
                        "and (direction = ? or (direction = ? and status = ?))",
                new String[]{messageHistory.sessionId, MessageDirection.RECV_FROM_SERVER.name(),
                        MessageDirection.SEND_TO_SERVER.name(), MessageStatus.SEND_SUCCESS.name()});
        switch (messageHistory.source) {
            case SINGLE: {
                // 单聊需要更新联系人的最大消息id
                Contact contact = Model.load(Contact.class, "userid = ?", messageHistory.sessionId);
                // The null checks come first because comparing the long key with the boxed
                // maxMsgId unboxes it. Only deleting the contact's top message changes anything:
                // maxMsgId falls back to the deleted row's lastMsgKey, and rows keyed at or above
                // the deleted key are rekeyed to the new local maximum.
                if (null != contact && null != contact.maxMsgId && messageHistory.msgKey == contact.maxMsgId) {
                    contact.maxMsgId = messageHistory.lastMsgKey;
                    contact.save();
                    new Update(MessageHistory.class).set("msg_key = ?", newLocalMaxMsgId).where("msg_key >= ? and to_id = ?", messageHistory.msgKey, messageHistory.sessionId).execute();
                }
                // Sessions are reloaded whether or not the contact changed.
                Session.reloadAll();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 插入MessageHistory
     *
     * @param toUserId 对方(或群)的id
     * @param text     发送消息的内容
     * @return 插入到数据库中的MessageModel模型
     */
    public static MessageModel buildMessageHistory(long toUserId, String text, MessageType type) {
        // The sender contact is built from the logged-in user's id, name and head URL held by
        // TalkManager.
        Contact fromContact = Contact.getContact(String.valueOf(TalkManager.INSTANCE.getUserId()),
                TalkManager.INSTANCE.getUserName(), TalkManager.INSTANCE.getUserHeadUrl());
        // 写入数据库
        MessageHistory messageHistory = new MessageHistory();
        messageHistory.type = type;
        // The row is always marked single chat, SEND_ING and outgoing; no message key is assigned
        // here.
        messageHistory.source = MessageSource.SINGLE;
        messageHistory.status = MessageStatus.SEND_ING;
        messageHistory.direction = MessageDirection.SEND_TO_SERVER;
        messageHistory.sessionId = String.valueOf(toUserId);
        messageHistory.text = text;
        messageHistory.fname = fromContact.userName;
        messageHistory.speaker = fromContact;
        // The row is saved before returning, so the returned model wraps a stored row.
        messageHistory.save();

        return new MessageModel(messageHistory);
    }

    public static void sendByteString(ByteString data, int type) {
        // The factory frames the bytes with the given type, and the connection manager then sends
        // the packet.
        Protocol.Packet packet = ProtocolFactory.getInstance().buildPacket(data, type);
        ConnectionManager.sendMessage(packet);
    }

}
