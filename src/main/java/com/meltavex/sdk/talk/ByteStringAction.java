/*
 * Handler for raw ByteString payloads chosen by an integer type. An action matches only when its
 * type equals the dispatched type exactly.
 */
package com.meltavex.sdk.talk;

import com.google.protobuf.ByteString;

public abstract class ByteStringAction {

    private int mType = -1;

    public ByteStringAction(int type) {
        mType = type;
    }

    public boolean checkActionType(int type) {
        return mType == type;
    }

    /** 处理节点的逻辑 **/
    public abstract void onRecvNode(ByteString message);

}
