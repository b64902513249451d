/*
 * Builds plain Java objects from XML with a Monk configured by a blueprints file. The constructor
 * looks up the file name in the JNDI environment and creates the Monk once, and each transform
 * call then reuses it. transform accepts either a file name, which it opens and closes itself, or
 * an InputStream, which it reads but leaves open for the caller. Setup failures surface as
 * IllegalStateException and transform failures as TransformerException.
 */
package org.dralevik.backbeat.transformer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;

/**
 *	Transforms XML into Plain Old Java Objects using a Monk created from the
 * blueprints file named in the JNDI environment.
 */
public class XMLToPOJOTransformer implements Transformer {

    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
    private static final String ENTITY_BLUEPRINTS_KEY = "java:comp/env/entity-blueprints-file";
    /**
     * Created once in the constructor and shared by all transform calls; there is no setter, so it
     * cannot be replaced.
     */
    private Monk monk = null;

    /**
     *	The Constructor.
     */
    public XMLToPOJOTransformer() {

        InitialContext ic = null;
        String blueprintsFileName = null;
        try {
            // Unlike the other transformers, construction failures here are unchecked, so the
            // constructor declares no exceptions.
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain a JNDI InitialContext.  Either the App Server is down or (more likely) you are trying to use XMLToPOJOTransformer outside the App Server, which is not possible.  If you wish to transform XML into POJO instances outside an App server then just use Monk (org.dralevik.monk.Monk) directly.";
            log.log(Level.SEVERE, err, ne);
            throw new IllegalStateException(err, ne);
        }
        try {
            // This is the same environment key that XMLToEntityTransformer reads for its
            // blueprints file name.
            blueprintsFileName = (String) ic.lookup(ENTITY_BLUEPRINTS_KEY);
        } catch (NamingException ne) {
            String err = "Unable to find an env-ref named '" + ENTITY_BLUEPRINTS_KEY + " in my JNDI context.  Please check the deployment descriptor.";
            log.log(Level.SEVERE, err, ne);
            throw new IllegalStateException(err, ne);
        } finally {
            // The context is closed whether or not the lookup succeeded, since only the looked-up
            // name is needed afterwards.
            if (ic != null) {
                try {
                    ic.close();
                } catch (Throwable eatIt) { ;}
            }
        }
        try {
            monk = Monk.createMonk(blueprintsFileName);
        } catch (MonkException me) {
            String err = "Unable to create a Monk via Monk.createMonk(\"" + blueprintsFileName + "\")";
            log.log(Level.SEVERE, err, me);
            throw new IllegalStateException(err, me);
        }
    }

    /**
     *	Given a File Name holding XML or an InputStream of XML,
     * returns the object created by Monk from that XML.
     *@param inRawData   a String containing the file name holding the external XML,
     * or an InputStream of the external XML.
     */
    public Object transform(Object inRawData)
            throws TransformerException {

        if (inRawData == null) {
            String warn = ":null input, therefore returning null";
            log.info(warn);
            return null;
        }

        String xmlFileString = null;
        InputStream xmlStream = null;
        boolean iShouldCloseIt = false;

        // A String here is a file path, not XML text; a relative name such as "orders.xml" is
        // opened against the working directory.
        if (inRawData instanceof String) {
            xmlFileString = (String) inRawData;
            // The flag records ownership: a stream opened here must be closed here, while a
            // caller's stream must stay open for the caller.
            iShouldCloseIt = true;
            try {
                xmlStream = new FileInputStream(xmlFileString);
            } catch (IOException ioe) {
                String err = "Unable to create a FileInputStream from the file name \"" + inRawData + "\".  Returning Null to the caller.";
                log.log(Level.WARNING, err, ioe);
                throw new TransformerException(err, ioe);
            }
        } else if (inRawData instanceof java.io.InputStream) {
            xmlStream = (InputStream) inRawData;
            iShouldCloseIt = false;
        } else {
            String err = ":expected an InputStream or a String containing a file name, received a " + inRawData.getClass().getName();
            log.log(Level.SEVERE, err);
            throw new TransformerException(err);
        }
        Object answer = null;
        try {
            // The Monk's result is returned without a Serializable check, unlike in
            // XMLToEntityTransformer. Only MonkException is wrapped, so unchecked exceptions from
            // create pass through as they are.
            answer = monk.create(xmlStream);
            return (answer);
        } catch (MonkException me) {
            String err = "MonkException when transcribing XML to POJO";
            log.log(Level.WARNING, err, me);
            throw new TransformerException(err, me);
        } finally {
            // Runs after a return or an exception alike; a failure to close is ignored so that it
            // cannot replace the result or the MonkException.
            if (iShouldCloseIt && xmlStream != null) {
                try {
                    xmlStream.close();
                } catch (IOException eatIt) { ;}
            }
        }
    }
}
