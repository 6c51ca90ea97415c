package com.meltavex.memeda2;

/**
 * An Alipay pay answer of the form resultStatus={9000};memo={..};result={..}.
 */
public class AliPayResult {
	private static final String STATUS = "resultStatus={";

	private String mResultStatus;

	public AliPayResult(String rawResult) {
		for (String part : rawResult.split(";")) {
			if (part.startsWith(STATUS) && part.endsWith("}")) {
				mResultStatus = part.substring(STATUS.length(), part.length() - 1);
			}
		}
	}

	/**
	 * @return the status code text, e.g. "9000" paid, "8000" in progress, "4000" failed, "6001"
	 *         cancelled, "6002" network error; null when the answer holds none
	 */
	public String getResultStatus() {
		return mResultStatus;
	}
}
