/*
 * Wraps an outgoing protobuf request together with the handler for its reply, as an ACTION event.
 * The constructor binds itself to the handler, which takes the request node from this message, and
 * it records when the message was queued. Status changes and retries are ignored here.
 */
package com.meltavex.sdk.talk;

import com.google.protobuf.GeneratedMessage;
import com.meltavex.sdk.talk.eventhandler.EventType;
import com.meltavex.sdk.talk.eventhandler.IMessage2;

/**
 * 可以 response 的消息
 *
 * @param <Req>  请求消息
 * @param <Resp> 返回消息
 */
public class ResponsableNodeMessage2 <Req extends GeneratedMessage, Resp extends GeneratedMessage> extends IMessage2<Req> {

    /**
     * 处理 response 消息的 Action
     */
    final ResponseActionHandler2<Req, Resp> kRespAction;
    /**
     * 加入队列的时间
     */
    final long kAddQueueTime;

    /**
     * respAction must be non-null and not yet bound to another message, because setMessage asserts
     * that no message was set before.
     */
    public ResponsableNodeMessage2(Req node, ResponseActionHandler2<Req, Resp> respAction, boolean needRetry) {
        super(node, EventType.ACTION, needRetry);
        kRespAction = respAction;
        kRespAction.setMessage(this);
        // Wall-clock milliseconds, so a change to the system clock also shifts the age computed
        // from this value.
        kAddQueueTime = System.currentTimeMillis();
    }

    @Override
    public void onStatusChanged(int status) {
        /* do nothing */
    }

    @Override
    public void onRetry(int retryTime) {
        /* do nothing */
    }

    public final ResponseActionHandler2<Req, Resp> getAction() {
        return kRespAction;
    }

    public final long getAddQueueTime() {
        return kAddQueueTime;
    }
}
