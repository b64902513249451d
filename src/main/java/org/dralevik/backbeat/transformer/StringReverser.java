/*
 * Returns the stored prefix followed by the input's characters in reverse order.
 */
package org.dralevik.backbeat.transformer;

public class StringReverser {

	private String prefix;

	/**
	 * Returns the prefix.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Sets the prefix (a String).
	 */
	public void setPrefix(String newValue) {
		prefix = newValue;
	}

	public Object play(String context) {
		// A null prefix counts as empty, so prefix "x" with input "abc" gives "xcba".
		StringBuffer answer = new StringBuffer(java.util.Objects.toString(getPrefix(), ""));
		String raw = context;
		for (int idx = raw.length() - 1; idx >= 0; idx--) {
			answer.append(raw.charAt(idx));
		}
		return answer.toString();
	}
}
