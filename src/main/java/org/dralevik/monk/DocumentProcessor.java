package org.dralevik.monk;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class DocumentProcessor
{  
    
    /**
     * Parses the stream into a DOM, normalizes it, and hands it to a new Monk to build the
     * resulting object.
     */
    public Object process( InputStream inObjectStream ) throws MonkException { 
    
      try {          
          
          // Step 1: create a DocumentBuilderFactory
          DocumentBuilderFactory docBuilderFactory = 
            DocumentBuilderFactory.newInstance();

          // Refuse external entities
          docBuilderFactory.setFeature(
            "http://xml.org/sax/features/external-general-entities", false );
          // If the parser does not support one of these features, setFeature throws
          // ParserConfigurationException. The generic catch below wraps it as a MonkException.
          docBuilderFactory.setFeature(
            "http://xml.org/sax/features/external-parameter-entities", false );
          // and external DTDs
          docBuilderFactory.setFeature(
            "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );

          // Step 2: create a DocumentBuilder
          DocumentBuilder docBuilder = 
            docBuilderFactory.newDocumentBuilder();

          // Step 3: parse the input file to get a Document object
          Document doc = docBuilder.parse( inObjectStream );

          // Let's normalize it!
          doc.getDocumentElement().normalize();

          // Step 4:  Create the factory ...
          Monk factory = Monk.createMonk(); 

          // Step 5:  .. And create the object
          return factory.create( doc );
      } // try
      catch (org.xml.sax.SAXParseException SPE) { 
        
        // The parse error becomes both the cause and the original exception, and no stack trace is
        // printed.
        MonkException x = new MonkException(
                "caught an error parsing input:", SPE );
        x.setOriginalException( SPE );
        throw x;
      } // catch
      catch (Exception SE) {         
        // Any other Exception, including one raised while building the object, is printed and
        // wrapped the same way.
        MonkException x = new MonkException(
                "caught an error parsing input:", SE );

        SE.printStackTrace();
        x.setOriginalException( SE );
        
        throw x;
      } // catch
      
    } // process
    
} // DocumentProcessor
