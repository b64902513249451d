/*
 * Declares an empty class with no fields or methods.
 */
package org.dralevik.backbeat.bandstand;

public class GladHand {
}
