/*
 * Passes a non-null object to XMLFactory.createXML, returns its result, and rethrows any
 * XMLInfoException as a TransformerException.
 */
package org.dralevik.backbeat.transformer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.monk.XMLFactory;
import org.dralevik.monk.XMLInfoException;

/**
 * Convert an object to XML using XMLFactory.
 */
public class MapToXMLTransformer implements Transformer {
  private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
  
  
  public Object transform(Object original) throws TransformerException {
    // A null input returns null without calling XMLFactory.
    if (original == null) {
      return null;
    }

    try {
      return XMLFactory.createXML(original);
    } catch (XMLInfoException ex) {
      String err = "XMLInfoException when processing object of type " + original.getClass().getName();
      log.log(Level.SEVERE, err, ex);
      throw new TransformerException(err, ex);
    }
  }
}
