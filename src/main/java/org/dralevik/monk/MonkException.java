/*
 * Carries the context of a mapping failure alongside its message and cause: the attribute and
 * class names involved, the ClassMetaData in use, and the offending XML as text. Each field is
 * null until its setter is called. A DOM node passed in is serialized to a string when it is set.
 */
package org.dralevik.monk;

import org.dralevik.DralevikException;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class MonkException extends DralevikException {

  private String errantAttributeName = null;  
  
  private String errantClassName = null;    
  
  /**
   * Holds the metadata object itself, which keeps its attribute list and builder reachable from
   * the exception.
   */
  private ClassMetaData classMetaData = null;
  
  private String errantNode = null;

  public MonkException( String pMessage ) {
    super( pMessage );
  } // Constructor

  public MonkException( String pMessage, Throwable pPreviousException ) {
    super( pMessage, pPreviousException );
  } // Constructor
  
  public MonkException() {
    super();
  } // Constructor

  public String getErrantAttributeName() {
    return errantAttributeName;
  }

  public void setErrantAttributeName( String aErrantAttributeName ) {
    errantAttributeName = aErrantAttributeName;
  }

  public String getErrantClassName() {
    return errantClassName;
  }

  public void setErrantClassName( String aErrantClassName ) {
    errantClassName = aErrantClassName;
  }

  public ClassMetaData getClassMetaData() {
    return classMetaData;
  }
  
  public String getErrantNode() {
    return errantNode;
  }

  /**
   * Keeps the node's XML text, without an XML declaration. A null node throws
   * NullPointerException.
   */
  public void setErrantNode(Node inValue) {
    // The node's DOM implementation must support Load and Save, or this cast fails. A Document
    // node has no owner document, so passing one throws NullPointerException.
    LSSerializer serializer = ((DOMImplementationLS) inValue.getOwnerDocument().getImplementation()).createLSSerializer();
    // Dropping the declaration keeps the text to the node's own markup.
    serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
    this.errantNode = serializer.writeToString(inValue);
  }
  
  public void setErrantNode(String inValue) {
    this.errantNode = inValue;
  }
  
  public void setClassMetaData( ClassMetaData inValue ) {
    classMetaData = inValue;
  } // setClassMetaData
  
} // MonkException
