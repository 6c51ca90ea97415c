package com.meltavex.memeda2;

/**
 * An Alipay pay answer of the form resultStatus={9000};memo={..};result={..}.
 */
public class AliPayResult {
	private static final String[] KEYS = { "resultStatus", "memo", "result" };

	private final String mResultStatus;

	public AliPayResult(String rawResult) {
		mResultStatus = getValue(rawResult, "resultStatus");
	}

	/**
	 * @return the status code text, e.g. "9000" paid, "8000" in progress, "4000" failed, "6001"
	 *         cancelled, "6002" network error; null when the answer holds none
	 */
	public String getResultStatus() {
		return mResultStatus;
	}

	/**
	 * The value between "key={" and the '}' that closes it: the one before the next
	 * ";otherKey={" or the last one, so values may hold ';' and braces.
	 */
	private static String getValue(String content, String key) {
		if (content == null) {
			return null;
		}
		String prefix = key + "={";
		int start = content.startsWith(prefix) ? 0 : content.indexOf(";" + prefix);
		if (start < 0) {
			return null;
		}
		start = content.indexOf(prefix, start) + prefix.length();
		int end = -1;
		for (String other : KEYS) {
			int next = content.indexOf("};" + other + "={", start);
			if (next >= start && (end < 0 || next < end)) {
				end = next;
			}
		}
		if (end < 0) {
			end = content.lastIndexOf('}');
		}
		return end < start ? null : content.substring(start, end);
	}
}
