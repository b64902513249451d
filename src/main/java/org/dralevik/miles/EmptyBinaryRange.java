/*
 * Declares a BinaryRange subtype that adds no state or behavior of its own.
 */
package org.dralevik.miles;

public class EmptyBinaryRange extends BinaryRange {
	
	/**
	 * The constructor only runs BinaryRange's no-argument constructor.
	 */
	public EmptyBinaryRange() {
		super();
	}
	
}
