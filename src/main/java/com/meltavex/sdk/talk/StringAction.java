package com.meltavex.sdk.talk;

/**
 * Receives the text of every "json" packet; register it in StringActionEvent.ACTIONS.
 */
public abstract class StringAction {

    /** 处理节点的逻辑 **/
    public abstract void onRecvNode(String message);

}
