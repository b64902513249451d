package org.dralevik.backbeat.transformer;

/**
 * Transformer for exceptions; currently returns null for any input.
 */
public class BackBeatExceptionToXML implements Transformer {
	
	/**
	 * Null input and every other input both yield null here.
	 */
	public Object transform(Object inRawData) throws TransformerException {
		if (null == inRawData) {
			return null;
		}
		
		return null;
	}
}
