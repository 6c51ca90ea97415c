/*
 * Base handler for one XMPPNode subclass: the class given to the constructor lets a dispatcher
 * test a node's type, and handleXMPPNode casts the node to that class before calling onRecvNode.
 * needTransaction and isDeleteActionAfterRecv both return false unless a subclass overrides them.
 */
package com.meltavex.sdk.talk;

import com.meltavex.sdk.talk.xmpp.XMPPNode;

public abstract class Action <T extends XMPPNode> {

    /** 处理的节点的类型 **/
    protected Class<T> mClazz = null;

    public Action(Class<T> clazz) {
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
    public abstract boolean checkActionType(T node) throws Exception;

    /** 处理节点的种类 **/
    public final Class<T> getNodeClass() { return mClazz; }

    /** 处理节点的逻辑 **/
    public abstract void onRecvNode(T node);

    /** 处理在服务器出错情况下, 返回的错误信息 **/
    public interface ICheckErrorCode<T extends XMPPNode> {
        public boolean isErrorNode(T node);
    }

    /**
     * Class.cast throws ClassCastException for a node of another type and passes null through
     * unchanged.
     */
    public final void handleXMPPNode(XMPPNode node) {
        onRecvNode(mClazz.cast(node));
    }
}
