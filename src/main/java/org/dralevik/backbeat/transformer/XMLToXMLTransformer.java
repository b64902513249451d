/*
 * Applies one XSLT stylesheet, read from a file, to XML given as a system id, File, Reader or
 * InputStream, and returns the result as a String. The constructor reads the stylesheet file name
 * from the JNDI environment and builds one TransformerFactory that is kept for the object's life.
 * Each transform call opens the named file, compiles a fresh Transformer from it into the trans
 * field and writes the output into an in-memory writer. Because the name is read at call time, a
 * later setStyleSheetFileName call takes effect on the next transform.
 */
package org.dralevik.backbeat.transformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms XML using a stylesheet file.  This implementation
 * only handles one style sheet.
 * <br /><br />
 * The following environment entry MUST be defined for this class
 * to work under JEE.
 * <br /><br />
 * java:comp/env/style-sheet-file-name
 * <br /><br />
 * The file must either be an absolute path or a path relative to the current directory.
 */

public class XMLToXMLTransformer implements Transformer {
  private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

  private String styleSheetFileName;
  private String xmlDoc;
  /**
   * Holds the Transformer compiled by the latest transform call; each call sets it and that call's
   * finally block clears it again.
   */
  private javax.xml.transform.Transformer trans;
  private TransformerFactory factory;


  private static final String STYLE_SHEET_ENV_ENTRY =
    "java:comp/env/style-sheet-file-name";

  public XMLToXMLTransformer()
    throws TransformerException {
    try {
      InitialContext ic = new InitialContext();
      // The looked-up value is cast to String, so an entry of another type fails here with a
      // ClassCastException, which is neither caught nor wrapped in TransformerException.
      setStyleSheetFileName((String) ic.lookup(XMLToXMLTransformer.STYLE_SHEET_ENV_ENTRY));
      log.finest("style sheet file is " + getStyleSheetFileName());
      factory = TransformerFactory.newInstance();
      // An empty string for ACCESS_EXTERNAL_DTD allows no protocol, so stylesheets compiled by
      // this factory cannot fetch external DTDs.
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    } catch (NamingException ne) {
      String err = "NamingException when constructing a TransformerFactory" +
        " with JNDI entry \"" +
        XMLToXMLTransformer.STYLE_SHEET_ENV_ENTRY +
        "\" -- check the deployment descriptor.";
      log.log(Level.SEVERE, err, ne);
      throw new TransformerException(err, ne);
    } 
  }

  public void setStyleSheetFileName(String sheet) {
	  styleSheetFileName = sheet;
  }
  
  /**
   * Stores a document string; transform never reads it and works only on its own argument.
   */
  public void setXMLDocument(String doc) {
	  xmlDoc = doc;
  }
  
  public String getStyleSheetFileName() {
    return styleSheetFileName;
  }

  public String getXMLDocument() {
    return xmlDoc;
  }

  /**
   * @param inRawData Should be a String system id, a java.io.File,
   * a java.io.Reader, or a java.io.InputStream.
   *
   * @returns The transformed data as a String, or null if the input is null.
   */

  public Object transform(Object inRawData)
    throws TransformerException {
    // Null input returns before the stylesheet file is opened, so a missing stylesheet goes
    // unreported when the input is null.
    if (inRawData == null) {
      return null;
    }

    java.io.StringWriter stringWriter = new java.io.StringWriter();
    log.log(Level.FINEST, "pk is an instance of " + inRawData.getClass().getName());
    StreamSource   originalFmt    = null;

    FileReader     styleFR        = null;
    BufferedReader styleBR        = null;
    StreamSource   styleSource    = null;
    StreamResult   transformedFmt = null;

    try {
      // A String is taken as a system id, a URI to read the XML from, and not as the XML text
      // itself; any type outside these four is rejected before the stylesheet is touched.
      if (inRawData instanceof String) {
        originalFmt    = new StreamSource ((String)       inRawData);
      } else if (inRawData instanceof File) {
        originalFmt    = new StreamSource ((File)         inRawData);
      } else if (inRawData instanceof Reader) {
        originalFmt    = new StreamSource ((Reader)       inRawData);
      } else if (inRawData instanceof InputStream) {
        originalFmt    = new StreamSource ((InputStream)  inRawData);
      } else {
        // cannot handle the passed type
        String err = "Expected a File, Reader, or InputStream, got a " +
          inRawData.getClass().getName();
        log.log(Level.WARNING, err);
        throw new TransformerException(err);
      }
      
      // The stylesheet is read and compiled anew on each call, so edits to the file show up on the
      // next transform; a missing file raises the FileNotFoundException caught below.
      styleFR         = new FileReader(getStyleSheetFileName());
      styleBR         = new BufferedReader(styleFR);
      styleSource     = new StreamSource(styleBR);
      trans           = factory.newTransformer(styleSource);
      transformedFmt    = new StreamResult (stringWriter);
      trans.transform(originalFmt, transformedFmt);
      // the transformed XML is collected in stringWriter
      StringBuffer answer = stringWriter.getBuffer();
      if (answer == null)
        return null;

      return answer.toString();
    } catch (FileNotFoundException ex) {
      String err = "FileNotFoundException when using style sheet file \"" +
          getStyleSheetFileName() + "\"";
      log.log(Level.SEVERE, err, ex);
      throw new TransformerException(err, ex);
    } catch (javax.xml.transform.TransformerException te) {
      String err =
          "javax.xml.transform.TransformerException when transforming object via stylesheet \"" +
            getStyleSheetFileName() + "\"";
      log.log(Level.SEVERE, err, te);
      throw new TransformerException(err, te);
    } finally {
      // clean up all resources on the way out
      if (stringWriter != null)
        try { stringWriter.close(); stringWriter = null; } catch (IOException e) {}
      if (transformedFmt != null)
        try { 
          OutputStream os = transformedFmt.getOutputStream();
          if (os != null) {
             os.close();
             os = null;
          }
          transformedFmt = null;          
        } catch (IOException e) {}
      if (trans != null)           { trans = null; }
      // styleSource was built on a Reader, so it has no input stream; the stylesheet file is
      // released by closing styleBR and styleFR below.
      if (styleSource != null)   { try { InputStream is = styleSource.getInputStream();
                                                if (is != null) is.close(); } catch (IOException e) {} }
      if (styleBR != null)       { try { styleBR.close();       } catch (IOException e) {} }
      if (styleFR != null)       { try { styleFR.close();       } catch (IOException e) {} }
      // StreamSource returns an InputStream only when it was built from one, so an InputStream
      // argument is closed here, while a Reader argument is not closed and stays with the caller.
      if (originalFmt != null)   { try { InputStream is = originalFmt.getInputStream(); 
                                                if (is != null) is.close(); } catch (IOException e) {} }
    }
  }
}
