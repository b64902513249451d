/*
 * Declares an empty class with no fields or methods.
 */
package org.dralevik.miles;

public class ConsolidatedRange 
{}
