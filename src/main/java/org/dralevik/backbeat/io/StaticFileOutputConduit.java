package org.dralevik.backbeat.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * <p>
 * This class is nearly identical to the StaticFileInputConduit class, 
 * it's just watching a different key from the Deployment 
 * Descriptor.
 * </p>
 * <p>
 * This class requires the following entries
 * in the Deployment Descriptor:
 * <ul>
 * <li>      &lt;env-entry&gt;</li>
 * <li>        &lt;env-entry-name&gt;output-file-path&lt;/env-entry-name&gt;</li>
 * <li>        &lt;env-entry-type&gt;java.lang.String&lt;/env-entry-type&gt;</li>
 * <li>        &lt;env-entry-value&gt;/tmp/out_file.dat&lt;/env-entry-value&gt;</li>
 * <li>      &lt;/env-entry&gt;</li>
 * </ul>
 * This conduit works within a J2EE environment ONLY.
 * </p>
 */
public class StaticFileOutputConduit extends FileOutputConduit
{
  private static final Logger log = Logger.getLogger( "org.dralevik.backbeat" );
  
  /**
   * Opens the configured file once for writing. FileOutputStream(String) creates the file, or
   * truncates it if it exists.
   */
  public StaticFileOutputConduit()
  {
    log.log( Level.FINEST, "ctor" );
    final String outputFilePathKey = "java:comp/env/output-file-path";
    InitialContext ic = null;
    String outputFileName = null;
    FileOutputStream fos = null;
    PrintWriter pw = null;
    try {
      ic = new InitialContext();
    } catch (NamingException ne) {
      final String err = "Unable to obtain a JNDI InitialContext -- either the App Server is down or (more likely) you are trying to use this class outside of an App Server.  This class ONLY WORKS WITHIN a J2EE App Server.";
      log.log( Level.SEVERE, err, ne );
      throw new IllegalStateException( err, ne );
    }
    try {
      outputFileName = (String)ic.lookup( outputFilePathKey );
      fos = new FileOutputStream( outputFileName );
      // This PrintWriter has no autoflush, so output reaches the file only when it is flushed or
      // closed.
      pw = new PrintWriter( fos );
      this.setOutput( pw );
      // the conduit now owns the stream; keep it open
      pw = null;
      fos = null;
    } catch (NamingException ne) {
      final String err = "Unable to find \"" + outputFilePathKey + "\" within JNDI.  Please check your deployment descriptor.";
      log.log( Level.SEVERE, err, ne );
      throw new IllegalStateException( err, ne );
    } catch (IOException ioe) {
      // A missing directory or an unwritable path also arrives here, as FileNotFoundException.
      final String err = "IOException when opening file \"" + outputFileName + "\".";
      throw new IllegalStateException( err, ioe );
    } finally {
      // The context is closed on every path, success included.
      if (ic != null) {
        try {
          ic.close();
        } catch (Throwable e) {
        }
      }
      // pw and fos are still non-null only when an exception came before the handoff, so the file
      // is closed only on failure.
      if (pw != null) {
        try {
          pw.close();
        } catch (Throwable e) {
        }
      }
      // Needed on its own when the failure came before pw existed; closing fos after pw does no
      // harm.
      if (fos != null) {
        try {
          fos.close();
        } catch (Throwable e) {
        }
      }
    }
  }
}
