package com.meltavex.sdk.talk.db.module;

import com.meltavex.sdk.talk.db.orm.serializer.TypeSerializer;
import com.meltavex.sdk.talk.messagecenter.Utils;
import com.meltavex.sdk.talk.xmpp.XMPPNode;

/**
 * 使用XML对XMPPNode进行序列化以及反序列化
 */
public class XMPPNodeSerializer extends TypeSerializer<String, XMPPNode> {

    @Override
    public Class<XMPPNode> getDeserializedType() {
        return XMPPNode.class;
    }

    @Override
    public Class<String> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(XMPPNode data) {
        // Stored as "className|xml"; the class name is used to pick the parse target on read.
        data.finishSetValues();
        return data.getClass().getName() + "|" + data.toXMLString();
    }

    @Override
    public XMPPNode deserialize(String data) {
        XMPPNode node = null;
        try {
            // Splits at the first '|', so the XML part may contain '|'. Any failure, including a
            // missing '|', yields null.
            String className = data.substring(0, data.indexOf("|"));
            Class<? extends XMPPNode> cls = Class.forName(className).asSubclass(XMPPNode.class);
            String xmlStr = data.substring(data.indexOf("|") + 1);
            xmlStr = Utils.saxParserEscape(xmlStr);
            node = Utils.parseString(xmlStr, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return node;
    }
}
