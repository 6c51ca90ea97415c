package com.meltavex.sdk.talk.messagecenter;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.meltavex.sdk.talk.TalkManager;
import com.meltavex.sdk.talk.db.orm.util.ReflectionUtils;
import com.meltavex.sdk.talk.xmpp.XMPPNode;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Static helpers for XML escaping and parsing, network and foreground checks, and account ids.
 */
public final class Utils {
	/**
	 * Class-to-tag cache that getTagFromNodeClass consults before it builds a node.
	 */
	final static HashMap<Class<? extends XMPPNode>, String> NODE_TAG_MAP = new HashMap<Class<? extends XMPPNode>, String>();

	public final static HashMap<String, String> ESCAPE_MAP = new HashMap<String, String>() {
		{
			this.put("<", "&lt;");
			this.put(">", "&gt;");
			this.put("'", "&apos;");
			this.put("\"", "&quot;");
			this.put("\u00AE", "&reg;");
			this.put("\u00A9", "&copy;");
			this.put("\u2122", "&trade;");
		}
	};
	/**
	 * Maps each entity to an &amp; form so a SAX parser returns the entity text rather than the
	 * character.
	 */
	public final static HashMap<String, String> SAX_PARSER_ESCAPE_MAP = new HashMap<String, String>() {
		{
			this.put("&lt;", "&amp;lt;");
			this.put("&gt;", "&amp;gt;");
			this.put("&apos;", "&amp;apos;");
			this.put("&quot;", "&amp;quot;");
			this.put("&reg;", "&amp;reg;");
			this.put("&copy;", "&amp;copy;");
			this.put("&trade;", "&amp;trade;");
		}
	};

	/**
	 * "&" is replaced first so the "&" inside produced entities is not escaped again: "a<b&c"
	 * becomes "a&lt;b&amp;c". No key appears in another key's output, so map order does not change
	 * the result.
	 */
	public static String escape(String str) {
		str = str.replaceAll("&", "&amp;");
		Iterator<Entry<String, String>> iter = ESCAPE_MAP.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> item = iter.next();
			str = str.replaceAll(item.getKey(), item.getValue());
		}
		return str;
	}

	/**
	 * Reverse of escape. "&amp;" is replaced last so "&amp;lt;" comes back as "&lt;", not "<".
	 */
	public static String unescape(String str) {
		Iterator<Entry<String, String>> iter = ESCAPE_MAP.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> item = iter.next();
			str = str.replaceAll(item.getValue(), item.getKey());
		}
		str = str.replaceAll("&amp;", "&");
		return str;
	}

	/**
	 * 
	 * 创建一个http client
	 */
	public static HttpClient createHttpClient(int timeout) {
		final HttpParams params = new BasicHttpParams();
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, timeout); // 设置读取超时
		params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				timeout); // 设置连接超时

		// 设置接受缓存大小
		params.setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, 8 * 1024);
		return new DefaultHttpClient(params);
	}

	/**
	 * parse an xml string into an XMPPNode
	 * 
	 * @param string
	 *            xml string
	 * @param clazz
	 *            parse into what XMPPNode
	 * @return root node, null if string is null or empty
	 * @throws Exception
	 */
	public static <T extends XMPPNode> T parseString(String string, Class<T> clazz)
			throws Exception {
		T root = null;
		// Null, empty or whitespace-only input returns null without parsing, so callers must allow
		// null.
		if (!TextUtils.isEmpty(string) && 0 != string.trim().length()) {
			XMLParser<T> parser = new XMLParser<T>(clazz);
			parser.parse(string);
			root = parser.getRoot();
		}
		return root;
	}

	/**
	 * parse an xml string into an XMPPNode
	 * 
	 * @param inputStream
	 *            input stream
	 * @param clazz
	 *            parse into what type of XMPPNode
	 * @return root node
	 * @throws Exception
	 */
	public static <T extends XMPPNode> T parseStream(InputStream inputStream,
			Class<T> clazz) throws Exception {
		// There is no blank check here; the stream goes straight to the parser.
		XMLParser<T> parser = new XMLParser<T>(clazz);
		parser.parse(inputStream);
		return parser.getRoot();
	}

	/**
	 * wait time without InterruptionException
	 * 
	 * @param interval
	 *            sleep interval in millisecond
	 */
	public static void waitTimeWithoutInterrupt(long interval) {
		// Each interrupted sleep restarts a full interval, so the total wait can approach twice
		// interval, and the interrupt is swallowed.
		long now = System.currentTimeMillis();
		while (true) {
			// call sleep, if sleep is interrupted, continue sleep calling
			// until the interval has passed
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
			}
			if (System.currentTimeMillis() - now > interval) {
				return;
			}
		}
	}

	/**
	 * check if network is alive
	 * 
	 * @return true if network available, false otherwise
	 */
	public static boolean isNetworkWell() {
		ConnectivityManager connectivityManager = (ConnectivityManager) TalkManager.INSTANCE
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Returns false when there is no active network at all.
		return (info == null || !info.isConnected() ? false : true);
	}

	public static boolean isForeground() {
		Context context = TalkManager.INSTANCE.getContext();
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is compared with this package. A null or empty list means not
		// foreground.
		List<RunningTaskInfo> rti = activityManager.getRunningTasks(5);

		assert !TextUtils.isEmpty(packageName);
		return (null != rti && !rti.isEmpty() && rti.get(0).topActivity != null && packageName
				.equals(rti.get(0).topActivity.getPackageName()));
	}

	public static boolean isWifiOn() {
		ConnectivityManager connectivityManager = (ConnectivityManager) TalkManager.INSTANCE
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (wifiNetInfo != null && wifiNetInfo.isConnected() ? true : false);
	}

	/**
	 * get node name from xmpp node class
	 * 
	 * @param nodeClazz
	 *            xmpp node class
	 * @return node name, or an empty string if it can't be found
	 */
	public static String getTagFromNodeClass(Class<?> nodeClazz) {
		String tag = "";
		// Returns "" for null, for XMPPNode itself and for classes outside XMPPNode. On a cache
		// miss a node is built through its no-arg constructor, and that result is not stored here.
		if (nodeClazz != null && XMPPNode.class != nodeClazz
				&& ReflectionUtils.isSubclassOf(nodeClazz, XMPPNode.class)) {
			tag = NODE_TAG_MAP.get(nodeClazz);
			if (TextUtils.isEmpty(tag)) {
				try {
					tag = ((XMPPNode) nodeClazz.newInstance())
							.getNodeName();
				} catch (InstantiationException e) {
					e.printStackTrace();
					tag = "";
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					tag = "";
				}
			}
		}
		return tag;
	}

	/**
	 * get the name of the first node of an XMPP xml string.
	 * 
	 * @param string
	 *            input xml
	 * @return name of the first node
	 */
	public static String getTagFromXMLStr(String string) {
		assert !TextUtils.isEmpty(string);
		assert '<' == string.trim().charAt(0);
		final String originTrim = string.trim();
		int offset;
		int headEnd = offset = 1;
		String result;
		// Asserts may be off, so a string not starting with '<' is still checked here and gives
		// "".
		if ('<' != originTrim.charAt(0)) {
			result = "";
		} else {
			// skip the " <?xml version="1.0" encoding="UTF-8"?> "
			if (originTrim.startsWith("<?")) {
				// find end of first node
				offset = originTrim.indexOf(">");
				// find second node
				offset = originTrim.indexOf("<", offset);
				// forward to first tag of second node
				offset += 1;
			}
			// For example, `<?xml version="1.0"?><message to="a">` skips the declaration and gives
			// "message", `<iq>` gives "iq", and no closing '>' gives "".
			headEnd = originTrim.indexOf(">", offset);
			if (headEnd < 0) {
				result = "";
			} else {
				// When attributes are present, the name is cut at the first space; the '/' of a
				// self-closing tag such as `<ping/>` is not part of the name.
				if (originTrim.substring(offset, headEnd).contains(" ")) {
					headEnd = originTrim.indexOf(" ", offset);
				} else if (originTrim.charAt(headEnd - 1) == '/') {
					headEnd -= 1;
				}
				result = originTrim.substring(offset, headEnd);
			}
		}
		return result;
	}
 

	/**
	 * join string ,include int,long,float,double..
	 */
	public static String join(String delimiter,Object... tokens){
		return TextUtils.join(delimiter,tokens);
	}
 
 

	public static String getXMPPNodeValue(XMPPNode node) {
		String value=null;
		if(node!=null){
			value=node.getValue();
		}
		return value;
	}

	public static boolean isPublicAccount(long uid) {
		// Both bounds are exclusive, so 630000001 through 639999999 qualify.
		return ((uid > 630000000L) && (uid < 640000000L));

	}

	public static boolean isPublicAccount(String uidstr) {
		final long uid;
		// Empty or non-digit strings return false without parsing.
		if ((!TextUtils.isEmpty(uidstr)) && TextUtils.isDigitsOnly(uidstr)
				&& isPublicAccount(uid = Long.parseLong(uidstr))) {
			return true;
		}
		
		return false;
	}

	/**
	 * Entities already in the text are escaped once more: "&lt;" becomes "&amp;lt;". A bare "&" is
	 * left alone.
	 */
	public static String saxParserEscape(String str) {
		Iterator<Entry<String, String> > iter = SAX_PARSER_ESCAPE_MAP.entrySet().iterator();
	    while (iter.hasNext()) {
	            Entry<String, String> item = iter.next();
	            str = str.replaceAll(item.getKey(), item.getValue());
	        }
	    return str;
	}

}
