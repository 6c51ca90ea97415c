package com.meltavex.sdk.talk.actions.action.responsable;

import client.net.chat.Chat;

import com.meltavex.sdk.talk.ResponsableNodeMessage2;

/**
 * Sends a ReqLatest once (no retry); its LatestResult goes to the ObtainMessage2.
 */
public class ReqLatestNodeMessage extends ResponsableNodeMessage2<Chat.ReqLatest, Chat.LatestResult> {

    private final ObtainMessage2 mObtain;

    public ReqLatestNodeMessage(Chat.ReqLatest node, ObtainMessage2 obtain) {
        super(node, obtain, false);
        mObtain = obtain;
    }

    /**
     * Without retry, status 3 (send failed) and 5 (timeout) arrive only as the final outcome.
     */
    @Override
    public void onStatusChanged(int status) {
        if (status == 3 || status == 5) {
            mObtain.onRequestFailed();
        }
    }
}
