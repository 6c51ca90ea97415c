package com.meltavex.sdk.talk.messagecenter;

import com.meltavex.sdk.talk.xmpp.XMPPNode;
import com.meltavex.sdk.talk.xmpp.XMPPNodeFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser that builds an XMPPNode tree. The root is a T and must carry T's node name
 * (T = XMPPNode takes any name): XML with another root leaves getRoot() null; every other
 * element is made by XMPPNodeFactory. Entity text
 * round-trips as XMPPNode.toXMLString writes it (Utils.escape): the input first goes through
 * Utils.saxParserEscape (a second pass changes nothing), so the parser hands the entities of
 * Utils.ESCAPE_MAP back as text (&reg; and the like, which XML itself does not define,
 * included), and these are then turned into characters in text and attribute values. A value
 * that itself holds such entity text (a literal "&lt;") comes back as the character.
 * finishSetValues is called on each node as it closes.
 */
public class XMLParser<T extends XMPPNode> {

	private final Class<T> mClazz;
	private T mRoot;
	private final ArrayList<XMPPNode> mNodes = new ArrayList<XMPPNode>();
	private final ArrayList<StringBuilder> mTexts = new ArrayList<StringBuilder>();

	public XMLParser(Class<T> clazz) {
		mClazz = clazz;
	}

	public void parse(String xml) throws Exception {
		mRoot = null;
		mNodes.clear();
		mTexts.clear();
		String tag = Utils.getTagFromNodeClass(mClazz);
		if (tag.length() > 0 && !tag.equals(Utils.getTagFromXMLStr(xml))) {
			return;
		}
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		parser.parse(new InputSource(new StringReader(Utils.saxParserEscape(xml))),
				new NodeHandler());
		if (mRoot == null) {
			throw new SAXException("no root element");
		}
	}

	/** Reads the whole stream as UTF-8 text, then parses it as parse(String) does. */
	public void parse(InputStream inputStream) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len;
		while ((len = inputStream.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		parse(out.toString("UTF-8"));
	}

	/** The parsed root, null before a successful parse. */
	public T getRoot() {
		return mRoot;
	}

	/**
	 * Utils.unescape without its last step: "&" was already decoded by the parser, so a "&amp;"
	 * left in the text is literal.
	 */
	private static String unescapeEntities(String str) {
		for (Map.Entry<String, String> entry : Utils.ESCAPE_MAP.entrySet()) {
			str = str.replace(entry.getValue(), entry.getKey());
		}
		return str;
	}

	private T createRoot(String name) throws SAXException {
		if (mClazz == XMPPNode.class) {
			return mClazz.cast(new XMPPNode(name));
		}
		try {
			Constructor<T> constructor = mClazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new SAXException("cannot create " + mClazz.getName(), e);
		}
	}

	private class NodeHandler extends DefaultHandler {

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			String name = (qName != null && qName.length() > 0) ? qName : localName;
			XMPPNode node;
			if (mRoot == null) {
				mRoot = createRoot(name);
				node = mRoot;
			} else {
				node = XMPPNodeFactory.createXMPPNode(name);
				mNodes.get(mNodes.size() - 1).addChild(node);
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getQName(i);
				if (attrName == null || attrName.length() == 0) {
					attrName = attributes.getLocalName(i);
				}
				node.setAttribute(attrName, unescapeEntities(attributes.getValue(i)));
			}
			mNodes.add(node);
			mTexts.add(new StringBuilder());
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (!mTexts.isEmpty()) {
				mTexts.get(mTexts.size() - 1).append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			XMPPNode node = mNodes.remove(mNodes.size() - 1);
			String text = mTexts.remove(mTexts.size() - 1).toString();
			// Whitespace between child elements is layout, not a value.
			boolean layoutOnly = !node.getChildren().isEmpty() && text.trim().length() == 0;
			if (text.length() > 0 && !layoutOnly) {
				node.setValue(unescapeEntities(text));
			}
			node.finishSetValues();
		}
	}
}
