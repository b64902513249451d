package org.dralevik.backbeat.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * <p>
 * This class takes a known filename from the deployment descriptor 
 * and opens that file to read from.
 * </p>
 * <p>
 * The deployment descriptor must have the following lines:
 * <ul>
 * <li>      &lt;env-entry&gt;</li>
 * <li>        &lt;env-entry-name&gt;input-file-name&lt;/env-entry-name&gt;</li>
 * <li>        &lt;env-entry-type&gt;java.lang.String&lt;/env-entry-type&gt;</li>
 * <li>        &lt;env-entry-value&gt;/tmp/myfile.dat&lt;/env-entry-value&gt;</li>
 * <li>      &lt;/env-entry&gt;</li>
 * </ul>
 * This conduit works within a J2EE environment ONLY.
 * </p>
 */
public class StaticFileInputConduit extends FileInputConduit
{
  private static final Logger log = Logger.getLogger( "org.dralevik.backbeat" );
  
  /**
   * Opens the configured file once, at construction. Every failure becomes an
   * IllegalStateException, so no conduit is built without an input.
   */
  public StaticFileInputConduit()
  {
    InitialContext ic = null;
    BufferedReader br = null;
    FileReader fr = null;
    String inputFileName = null;
    final String inputFileNameKey = "java:comp/env/input-file-name";
    try {
      ic = new InitialContext();
    } catch (NamingException ne) {
      final String err = "Unable to obtain a JNDI InitialContext -- either the App Server is down or (more likely) you are trying to use this class outside of an App Server.  This class ONLY WORKS WITHIN a J2EE App Server.";
      log.log( Level.SEVERE, err, ne );
      throw new IllegalStateException( err, ne );
    }
    try {
      inputFileName = (String)ic.lookup( inputFileNameKey );
      // FileReader(String) decodes with the platform default charset.
      fr = new FileReader( inputFileName );
      br = new BufferedReader( fr );
      // The reader is not closed here; it stays open for later reads.
      this.setInput( br );
    } catch (NamingException ne) {
      final String err = "Unable to find \"java:comp/env/input-file-name\" within JNDI.  Please check the deployment descriptor.";
      log.log( Level.SEVERE, err, ne );
      throw new IllegalStateException( err, ne );
    } catch (IOException ioe) {
      final String err = "IOException when opening/reading \"" + inputFileName + "\"";
      log.log( Level.SEVERE, err, ioe );
      throw new IllegalStateException( err, ioe );
    }
  }
}
