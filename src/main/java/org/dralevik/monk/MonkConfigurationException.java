/*
 * Marks configuration failures as a MonkException subtype, so handlers for MonkException also
 * catch it; each constructor passes straight to the parent.
 */
package org.dralevik.monk;

public class MonkConfigurationException extends MonkException {
  
  public MonkConfigurationException( String pMessage ) {
    super( pMessage );        
  } // Constructor
  
  public MonkConfigurationException( String pMessage, Exception pPreviousException ) {
    super( pMessage, pPreviousException );
  } // Constructor 
  
  public MonkConfigurationException() {
    super();
  } // Constructor
  
} // MonkConfigurationException
