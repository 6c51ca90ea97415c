/*
 * Same contract as Action, but for protobuf GeneratedMessage types. ActionDispatcher2 filters
 * messages with the stored class and checkActionType, and handleMessage casts a message to that
 * class before calling onRecvNode. ResponseActionHandler2 extends this class to handle replies to
 * sent requests.
 */
package com.meltavex.sdk.talk;

import com.google.protobuf.GeneratedMessage;

public abstract class Action2 <T extends GeneratedMessage> {

    /** 处理的节点的类型 **/
    protected Class<T> mClazz = null;

    public Action2(Class<T> clazz) {
        mClazz = clazz;
    }

    /** 此节点的处理逻辑需要在事务中进行或者不 **/
    public boolean needTransaction() {
        return false;
    }

    /** 是否在处理完此节点后删除此 Action, 默认为 false **/
    public boolean isDeleteActionAfterRecv() {
        return false;
    }

    /** 检查此节点的处理逻辑 **/
    public abstract boolean checkActionType(T message) throws Exception;

    /** 处理节点的种类 **/
    public final Class<T> getNodeClass() { return mClazz; }

    /** 处理节点的逻辑 **/
    public abstract void onRecvNode(T message);

    /** 处理在服务器出错情况下, 返回的错误信息 **/
    public interface ICheckErrorCode <T extends GeneratedMessage> {
        public boolean isErrorNode(T message);
    }

    /**
     * Shared checker that reports no message as an error, whatever its content.
     */
    public static final ICheckErrorCode<GeneratedMessage> MESSAGE_CHECK_ERROR_CODE = new ICheckErrorCode<GeneratedMessage>() {

        @Override
        public boolean isErrorNode(GeneratedMessage message) {
            return false;
        }
    };

    /**
     * Class.cast throws ClassCastException for a message of another type and passes null through.
     */
    public final void handleMessage(GeneratedMessage message) {
        onRecvNode(mClazz.cast(message));
    }
}
