/*
 * Wraps one MessageHistory chat record and drives the sending of outgoing messages. The text
 * constructor creates and saves a new record, from the current user to the given user, in the
 * sending state. send then adds the model to a static map of in-flight messages keyed by local id
 * and hands the record's message node to ChatResponsableMessage2. Its callbacks save the final
 * status, remove the map entry and notify the optional StatusListener. Most other members read or
 * write fields of the wrapped record.
 */
package com.meltavex.sdk.talk.models;

import android.content.Intent;
import android.util.Pair;

import com.meltavex.sdk.talk.TalkIntentAction;
import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.actions.IObtainHistory;
import com.meltavex.sdk.talk.actions.action.message.BaseSendAction2;
import com.meltavex.sdk.talk.actions.action.message.ChatResponsableMessage2;
import com.meltavex.sdk.talk.db.MessageDirection;
import com.meltavex.sdk.talk.db.MessageSource;
import com.meltavex.sdk.talk.db.MessageStatus;
import com.meltavex.sdk.talk.db.MessageType;
import com.meltavex.sdk.talk.db.module.Contact;
import com.meltavex.sdk.talk.db.module.MessageHistory;

import java.io.Serializable;
import java.util.HashMap;

public class MessageModel implements Serializable,IObtainHistory {

	public interface StatusListener{
		void onStatusChange();
	}
	private MessageHistory mMessageHistory;
	/**
	 * Shared by every instance: send adds the model under its local id, and the success or failure
	 * callback removes it, so the map holds messages still in flight. A second send with the same
	 * local id replaces the earlier entry.
	 */
	private static final HashMap<String,MessageModel> mSendingHashMap = new HashMap<String,MessageModel>();
	/**
	 * Only updateStatus notifies it, and a retrying send clears it.
	 */
	private StatusListener mStatusListener = null;
	
	/**
	 * The record is saved at once, so the message is already stored in the sending state before
	 * send is called.
	 */
	public MessageModel(long toUserId, String messageStr,MessageType type){
		buildMessageHistory(toUserId,messageStr,type);
	}
	
	public MessageModel(MessageHistory messageHistory){
		mMessageHistory = messageHistory;
	}
	
	private void buildMessageHistory(long toUserId, String messageStr,MessageType type){
		
		MessageHistory message = new MessageHistory();
		
		// The speaker is always the signed-in user from TalkManager, because this builder only
		// makes outgoing messages.
		Contact contact = Contact.getContact(String.valueOf(TalkManager.INSTANCE.getUserId()), 
				TalkManager.INSTANCE.getUserName(), 
				TalkManager.INSTANCE.getUserHeadUrl());
		message.type = type;
		message.source = MessageSource.SINGLE;
		message.status = MessageStatus.SEND_ING;
		message.direction = MessageDirection.SEND_TO_SERVER;
		// The session of a one-to-one message is the recipient's user id as text, e.g. 42 becomes
		// "42".
		message.sessionId = String.valueOf(toUserId);
		message.text = messageStr;
		message.fname = contact.userName;
		message.speaker = contact;
		message.save();
		
		mMessageHistory = message;
	}
	
	public void send(final boolean isRetry){
		// A retry restamps the message with the current time, puts it back into the sending state
		// and saves it before resending. Any listener set for the earlier attempt is dropped and
		// must be set again.
		if (isRetry){
			mMessageHistory.timeStamp = System.currentTimeMillis();
			mMessageHistory.status = MessageStatus.SEND_ING;
			mStatusListener = null;
			save();
		}
		// The model is registered before sending starts, so it is tracked while the request is
		// open.
		mSendingHashMap.put(getLocalId(), this);
		final MessageModel model = this;
		// Success and failure both save the status and notify the listener before removing the
		// model from the map; the networkError flag is not used here.
		send(isRetry,new BaseSendAction2(this){
					@Override
					public void onSendSuccess() {
						model.updateStatus(MessageStatus.SEND_SUCCESS);
						mSendingHashMap.remove(model.getLocalId());
					}

					@Override
					public void onSendFailed(boolean networkError) {
						model.updateStatus(MessageStatus.SEND_FAILED);
						mSendingHashMap.remove(model.getLocalId());
					}

					@Override
					public void onUpdate() {
						// Asks receivers of the reload action to refresh the conversation named by
						// this message's session id.
						Intent intent = new Intent(TalkIntentAction.TALK_RELOAD_MESSAGE_ACTION);
						intent.putExtra("reload_session_id", model.getSessionId());
						TalkManager.INSTANCE.getContext().sendBroadcast(intent);
					}
				});
	}
	
	/**
	 * Status changes go to the base handler first, and the listed codes are also reported to
	 * sendAction as network failures.
	 */
	public void send(boolean retry, final BaseSendAction2 sendAction){
		(new ChatResponsableMessage2(mMessageHistory.getMessageNode(retry),
				sendAction){

			@Override
			public void onStatusChanged(int status) {
				super.onStatusChanged(status);
				switch(status){
				// statuses treated as a failed send
				case 3:
				case 5:
					sendAction.onSendFailed(true);
					break;
				default:
					break;
				}
			}
		}).send();
	}
	
	public void update(String imgUrl, String thumbImgUrl, String imgLocal, int imgWidth, int imgHeight){
		mMessageHistory.imgUrl = imgUrl;
		mMessageHistory.thumbImageUrl = thumbImgUrl;
		mMessageHistory.localImageUrl = imgLocal;
		mMessageHistory.imgWidth = imgWidth;
		mMessageHistory.imgHeight = imgHeight;
		mMessageHistory.save();
	}
	
	public Long getId(){
		return mMessageHistory.getId();
	}
	
	public MessageHistory getMessageHistory() {
		return mMessageHistory;
	}

	public String getText(){
		return mMessageHistory.text;
	}
	
	public Pair<Long,Long> getFromAndToUid(){
		return mMessageHistory.getFromAndToUid();
	}
	
	public String getFromName(){
		return mMessageHistory.fname;
	}
	
	public long getPublishTime(){
		return mMessageHistory.timeStamp;
	}
	
	public MessageDirection getDirection(){
		return mMessageHistory.direction;
	}
	
	public MessageStatus getStatus(){
		return mMessageHistory.status;
	}
	
	@Override
	public String getSessionId(){
		return mMessageHistory.getSessionId();
	}
	
	public long getMsgKey(){
		return mMessageHistory.msgKey;
	}
	
	public String getLocalId(){
		return mMessageHistory.localId;
	}
	
	public MessageType getType(){
		return mMessageHistory.type;
	}
	
	/**
	 * Changes the status in memory only; unlike updateStatus, it neither saves nor notifies the
	 * listener.
	 */
	public void setStatus(MessageStatus status){
		mMessageHistory.status = status;
	}
	
	/**
	 * The record is saved before the listener is called, so the listener sees the stored status.
	 */
	public void updateStatus(MessageStatus status){
		mMessageHistory.status = status;
		mMessageHistory.save();
		if (mStatusListener != null){
			mStatusListener.onStatusChange();
		}
	}
	
	public void updateVoiceInfo(String localUrl, int duration){
		mMessageHistory.localVoiceUrl = localUrl;
		mMessageHistory.voiceDuration = duration;
		mMessageHistory.save();
	}
	
	public void setVoiceUrl(String url){
		mMessageHistory.voiceUrl = url;
		mMessageHistory.save();
	}
	
	public void setLocalVoiceUrl(String url){
		mMessageHistory.localVoiceUrl = url;
		mMessageHistory.save();
	}
	
	public void setVoicePlayedState(){
		mMessageHistory.voiceState = MessageHistory.VOICE_PLAYED;
		mMessageHistory.save();
	}
	
	public boolean hasVoicePlayed(){
		// Comparing from the constant side makes a null voice state count as not played.
		return MessageHistory.VOICE_PLAYED.equals(mMessageHistory.voiceState);
	}
	
	public String getLocalVoiceUrl(){
		return mMessageHistory.localVoiceUrl;
	}
	
	public String getVoiceUrl(){
		return mMessageHistory.voiceUrl;
	}
	
	public int getVoiceDuration(){
		return mMessageHistory.voiceDuration;
	}
	
	public void save(){
		mMessageHistory.save();
	}
	
	/**
	 * These image setters change memory only and return this for chaining; call save to store the
	 * changes.
	 */
	public MessageModel setThumbImageUrl(String url){
		mMessageHistory.thumbImageUrl = url;
		return this;
	}
	
	public MessageModel setImageUrl(String url){
		mMessageHistory.imgUrl = url;
		return this;
	}
	
	public MessageModel setLocalImageUrl(String url){
		mMessageHistory.localImageUrl = url;
		return this;
	}
	
	public String getImageUrl(){
		return mMessageHistory.imgUrl;
	}
	
	public String getThumbImageUrl(){
		return mMessageHistory.thumbImageUrl;
	}
	
	public String getLocalImageUrl(){
		return mMessageHistory.localImageUrl;
	}
	
	public int getImgHeight(){
		return mMessageHistory.imgHeight;
	}
	
	public int getImgWidth(){
		return mMessageHistory.imgWidth;
	}
	
	public MessageModel setImgHeight(int height){
		mMessageHistory.imgHeight = height;
		return this;
	}
	
	public MessageModel setImgWidth(int width){
		mMessageHistory.imgWidth = width;
		return this;
	}

	@Override
	public MessageSource getSource() {
		return mMessageHistory.getSource();
	}

	@Override
	public String getMsgkey() {
		return mMessageHistory.getMsgkey();
	}

	@Override
	public boolean isValid() {
		return mMessageHistory.isValid();
	}

	public MessageModel reload() {
		mMessageHistory.reload();
		return this;
	}
	
	public Contact getSpeaker(){
		return mMessageHistory.speaker;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality depends on the local id alone, so two models wrapping separate record objects
		// for the same message are equal.
		return (o instanceof MessageModel) && getLocalId().equals(((MessageModel)o).getLocalId());
	}
	
	public void setStatusListener(StatusListener lis){
		mStatusListener = lis;
	}
	
	public static void clearSendingHashMap(){
		mSendingHashMap.clear();
	}
	
	/**
	 * Returns the live map, not a copy; changes made through it affect the tracking done by send.
	 */
	public static HashMap<String, MessageModel> getSendingHashMap(){
		return mSendingHashMap;
	}
	public String getRichText() {
		return mMessageHistory.richText;
	}
	
	/**
	 * Unlike the image setters, this one saves at once.
	 */
	public void setRichText(String richText) {
		mMessageHistory.richText = richText;
		mMessageHistory.save();
	}
}
