/*
 * Writes a String, followed by a line separator, to one file whose path is read from the JNDI
 * environment when the transformer is built, and returns null. Each transform call reopens the
 * file from its start, so after a successful call the file holds just the latest input.
 */
package org.dralevik.backbeat.transformer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 *	Writes a String to a File on the File system.
 */
public class XMLToFileTransformer implements Transformer {

    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    private static final String OUTPUT_FILE_PATH_ENV_ENTRY = "java:comp/env/output-file-path";

    /**
     * Set only by the constructor; every transform call writes to this same path.
     */
    private String outputFileName = null;

    /**
     *	The Constructor: reads the name of the file to write from the JNDI entry
     * "output-file-path".
     */
    public XMLToFileTransformer()
            throws TransformerException {
        InitialContext ic = null;
        try {
            // Both steps share one try so that either failure yields the same
            // deployment-descriptor message, and the finally block closes the context in every
            // case.
            ic = new InitialContext();
            outputFileName = (String) ic.lookup(OUTPUT_FILE_PATH_ENV_ENTRY);
        } catch (NamingException ne) {
            String err = "Unable to find \"" + OUTPUT_FILE_PATH_ENV_ENTRY + "\" in JNDI.  Please check the deployment descriptor.";
            log.log(Level.SEVERE, err, ne);
            throw new TransformerException(err, ne);
        } finally {
            if (ic != null) {
                try {
                    ic.close();
                } catch (Throwable eatIt) { ;}
            }
        }
    }

    /**
     *	Writes the given String to the configured file and returns null.
     *@param inRawData a java.lang.String; any other type is rejected.
     */
    public Object transform(Object inRawData)
            throws TransformerException {

        // Null input writes nothing and leaves any existing file untouched.
        if (inRawData == null) {
            return null;
        }

        PrintWriter writer = null;
        FileOutputStream fos = null;
        try {

            if (!(inRawData instanceof String)) {
                throw new TransformerException("Expected a String, got a " + inRawData.getClass().getName());
            }
            // FileOutputStream creates the file or truncates an existing one; failing to open it
            // is the usual source of the IOException handled below.
            fos = new FileOutputStream(outputFileName);
            writer = new PrintWriter(fos);
            // PrintWriter does not throw IOException while writing; it records the error
            // internally instead.
            writer.println((String) inRawData);
            writer.flush();
            writer.close();
            return (null);
        } catch (IOException ioe) {
            throw new TransformerException("XMLToFileTransformer:transform:ERROR:IOException:" + ioe, ioe);
        } finally {
            // These closes run whether or not the write succeeded; closing an already closed
            // PrintWriter or stream has no effect.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable eatIt) { ;}
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable eatIt) { ;}
            }
        }
    }
}
