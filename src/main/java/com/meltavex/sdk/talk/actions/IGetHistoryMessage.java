/*
 * Callback contract for history loading: the loaded message models, or a failure carrying the
 * requested count.
 */
package com.meltavex.sdk.talk.actions;

import com.meltavex.sdk.talk.models.MessageModel;

import java.util.List;

public interface IGetHistoryMessage {
    public void onGetFailed(int count);

    public void onGetMessageHistory(List<MessageModel> messageModels);
}
