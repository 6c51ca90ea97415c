/*
 * Reply handler tied to one request. setMessage stores the request message and its node.
 * onRecvNode sends each reply to onRecvErrorNode when checkErrorNode flags it, and to
 * onProcessNode otherwise. isDeleteActionAfterRecv is fixed to true here, unlike the false default
 * in Action2.
 */
package com.meltavex.sdk.talk;

import com.google.protobuf.GeneratedMessage;
import com.meltavex.sdk.talk.eventhandler.IMessage2;

/** 处理 response 消息的 Action **/
public abstract class ResponseActionHandler2 <Req extends GeneratedMessage, Resp extends GeneratedMessage> extends Action2<Resp> {

    /** 发出去的 request **/
    private Req mReqNode;

    private IMessage2<Req> mMsg = null;

    public ResponseActionHandler2(Class<Resp> clazz) {
        super(clazz);
    }

    public Req getRequestNode() { return mReqNode; }

    /**
     * Call this once, before any reply arrives; getRequestNode returns null until then.
     */
    public void setMessage(IMessage2<Req> message) {
        assert mMsg == null;
        mMsg = message;
        mReqNode = mMsg.getNode();
    }

    /** 检查返回的消息是否有错 **/
    public boolean checkErrorNode(Resp respNode) {
        return false;
    }

    /** 处理正常的节点 **/
    public abstract void onProcessNode(Resp node);

    /** 处理错误节点, 不需要时可以不做处理 **/
    public void onRecvErrorNode(Resp node) {
    }

    @Override
    public final void onRecvNode(Resp node) {
        // An exception from either path is printed and swallowed, so it never propagates out of
        // onRecvNode.
        try {
            if (checkErrorNode(node)) {
                onRecvErrorNode(node);
            } else {
                onProcessNode(node);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean isDeleteActionAfterRecv() {
        return true;
    }
}
