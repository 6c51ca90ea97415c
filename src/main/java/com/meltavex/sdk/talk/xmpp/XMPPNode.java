package com.meltavex.sdk.talk.xmpp;

import com.meltavex.sdk.talk.messagecenter.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a name, attributes in insertion order, a text value and child nodes.
 * toXMLString writes it back as XML with Utils.escape applied to values and attributes;
 * messagecenter.XMLParser reads that form back.
 */
public class XMPPNode {

	private String mNodeName;
	private String mValue;
	private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
	private final ArrayList<XMPPNode> mChildren = new ArrayList<XMPPNode>();

	public XMPPNode(String name) {
		mNodeName = name;
	}

	/**
	 * For subclasses with a fixed name: they override getNodeName().
	 */
	protected XMPPNode() {
	}

	public String getNodeName() {
		return mNodeName;
	}

	/** The text of the node, null when it has none. */
	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	/** A null value removes the attribute. */
	public void setAttribute(String name, String value) {
		if (value == null) {
			mAttributes.remove(name);
		} else {
			mAttributes.put(name, value);
		}
	}

	public void addChild(XMPPNode child) {
		mChildren.add(child);
	}

	/** The children in document order (read-only). */
	public List<XMPPNode> getChildren() {
		return Collections.unmodifiableList(mChildren);
	}

	/** The first child with that name, or null. */
	public XMPPNode getChild(String name) {
		for (XMPPNode child : mChildren) {
			if (name.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Called when the parser closes this node (its value and children are set by then) and
	 * before the node is written out. Subclasses pick their fields from the tree here.
	 */
	public void finishSetValues() {
	}

	/**
	 * The node as XML: {@code <name a="v">value<child/></name>}, or {@code <name a="v"/>} when it
	 * has neither value nor children.
	 */
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		appendXML(sb);
		return sb.toString();
	}

	private void appendXML(StringBuilder sb) {
		String name = getNodeName();
		sb.append('<').append(name);
		for (Map.Entry<String, String> attr : mAttributes.entrySet()) {
			sb.append(' ').append(attr.getKey()).append("=\"")
					.append(Utils.escape(attr.getValue())).append('"');
		}
		if (mValue == null && mChildren.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (mValue != null) {
			sb.append(Utils.escape(mValue));
		}
		for (XMPPNode child : mChildren) {
			child.appendXML(sb);
		}
		sb.append("</").append(name).append('>');
	}
}
