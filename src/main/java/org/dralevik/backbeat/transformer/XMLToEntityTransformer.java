/*
 * Turns XML, given as a String or read whole from an InputStream, into an entity object produced
 * by a remote EntityFactory EJB. The constructor does all setup once: it looks up the blueprints
 * file name and the factory home in the JNDI environment, narrows the home and creates the factory
 * with that name, so later transform calls reuse one factory. transform normalizes its input to a
 * String, passes it to convertToFullEntity, and returns the result only when it is Serializable.
 * Lookup, creation and conversion failures are logged at SEVERE and rethrown as
 * TransformerException.
 */
package org.dralevik.backbeat.transformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.dralevik.chambers.EntityException;
import org.dralevik.chambers.EntityFactory;
import org.dralevik.chambers.EntityFactoryHome;

public class XMLToEntityTransformer implements Transformer {

    /**
     * The same logger name is used by the other transformers in this package, so their messages
     * share one log.
     */
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    /**
     * Both JNDI names sit in the component's java:comp/env namespace, so they resolve only inside
     * a container that declares these entries.
     */
    private static final String ENTITY_FACTORY_REF_NAME = "java:comp/env/ejb/entity-factory-ref";

    private static final String ENTITY_BLUEPRINTS_KEY = "java:comp/env/entity-blueprints-file";

    /**
     * Created once by the constructor and used by every transform call; it must be non-null when
     * transform runs.
     */
    private org.dralevik.chambers.EntityFactory entityFactory;

    private org.dralevik.chambers.EntityFactoryHome entityFactoryHome;


    /**
     *	Default Constructor.
     *XMLToEntity reuses an EntityFactory retrieved from the container at construction time.
     */
    public XMLToEntityTransformer() throws TransformerException {

        // These locals start as null so the failure paths below can test them before closing
        // anything.
        InitialContext ic = null;
        InputStream entityBlueprintsStream = null;
        String entityBlueprintsName = null;
        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = ":unable to obtain JNDI InitialContext";
            log.log(Level.SEVERE, err, ne);
            throw new TransformerException(err, ne);
        }

        Object eFactoryHomeObject = null;
        try {
            // The value found here is the blueprints file name, which is later passed to the
            // factory's create method.
            entityBlueprintsName = (String) ic.lookup(ENTITY_BLUEPRINTS_KEY);
        } catch (NamingException ne) {
            String fatal = "Unable to find an environment variable named '" + ENTITY_BLUEPRINTS_KEY + "'";
            log.log(Level.SEVERE, fatal, ne);
            if (ic != null) {
                try {
                    ic.close();
                } catch (Throwable eatIt) { ;}
            }
            throw new TransformerException(fatal, ne);
        }

        try {
            // The context is closed as soon as the home object is found, because the remaining
            // steps need only that object.
            eFactoryHomeObject = ic.lookup(ENTITY_FACTORY_REF_NAME);
            if (ic != null) {
                try {
                    ic.close();
                } catch (Throwable eatIt) { ;}
            }
        } catch (NamingException ne) {
            String err = ":unable to find JNDI entry " + ENTITY_FACTORY_REF_NAME;
            log.log(Level.SEVERE, err, ne);
            if (ic != null) {
                try {
                    ic.close();
                } catch (Throwable eatIt) { ;}
            }
            if (entityBlueprintsStream != null) {
                try {
                    entityBlueprintsStream.close();
                } catch (Throwable eatIt) { ;}
            }
            throw new TransformerException(err, ne);
        }

        try {
            // narrow is the portable way to cast a remote object taken from JNDI to its home
            // interface under RMI-IIOP, where a plain cast of the stub may fail.
            EntityFactoryHome eFactoryHome =
                    (EntityFactoryHome) javax.rmi.PortableRemoteObject.narrow(eFactoryHomeObject, EntityFactoryHome.class);

            // If create throws, entityFactory stays unset and construction aborts, so no
            // half-built transformer is returned.
            entityFactory = eFactoryHome.create(entityBlueprintsName);
        } catch (CreateException ce) {
            String err = ":unable to create EntityFactory";
            log.log(Level.SEVERE, err, ce);
            throw new TransformerException(err, ce);
        } catch (java.rmi.RemoteException re) {
            String err = ":RemoteException";
            log.log(Level.SEVERE, err, re);
            throw new TransformerException(err, re);
        } finally {
            if (entityBlueprintsStream != null) {
                try {
                    entityBlueprintsStream.close();
                } catch (Throwable eatIt) { ;}
            }
        }
    }

    public org.dralevik.chambers.EntityFactory getEntityFactory() {
        return entityFactory;
    }

    /**
     * Replaces the factory that later transform calls use.
     */
    public void setEntityFactory(org.dralevik.chambers.EntityFactory aEntityFactory) {
        this.entityFactory = aEntityFactory;
    }

    public org.dralevik.chambers.EntityFactoryHome getEntityFactoryHome() {
        return entityFactoryHome;
    }

    public void setEntityFactoryHome(org.dralevik.chambers.EntityFactoryHome aEntityFactoryHome) {
        this.entityFactoryHome = aEntityFactoryHome;
    }

    /**
     *	Given a String or an InputStream containing XML representing Entities,
     * returns the Entity created by the EntityFactory, or null if that Entity
     * is not Serializable.
     *@param inRawData   a String or an InputStream containing the external XML.
     */
    public Object transform(Object inRawData) throws TransformerException {

        // Null input is not treated as an error: it is logged at INFO and mapped to null.
        if (inRawData == null) {
            String warn = ":null input, therefore returning null";
            log.info(warn);
            return null;
        }

        String xmlString = null;

        // A String is taken to be the XML itself, whereas XMLToPOJOTransformer treats a String as
        // a file name.
        if (inRawData instanceof String) {
            xmlString = (String) inRawData;
        } else if (inRawData instanceof java.io.InputStream) {
            log.info("Received an inputstream, loading its contents into a String");
            // The stream is read to its end but not closed here; the caller still owns it.
            xmlString = getStringFromInputStream((InputStream) inRawData);
        } else {
            String err = ":expected a String or InputStream, received a " + inRawData.getClass().getName();
            log.log(Level.SEVERE, err);
            throw new TransformerException(err);
        }

        Object answer = null;
        try {
            answer = entityFactory.convertToFullEntity(xmlString);
            // A non-Serializable result becomes null rather than an error, so callers can tell it
            // apart from null input only through the log.
            if (answer instanceof java.io.Serializable) {
                return (answer);
            } else {
                log.warning("Object returned from EntityFactory is not Serializable, therefore returning null to caller");
                return null;
            }
        } catch (EntityException ee) {
            String err = ":EntityException";
            log.log(Level.SEVERE, err, ee);
            /* Return the original exception thrown within the Entity EJB.
               When no original exception is available then the EntityException is embedded. */
            Throwable original = ee.getOriginalException();
            if (original != null) {
                log.log(Level.SEVERE, err + ":original exception is ", original);
                throw new TransformerException(err, original);
            } else {
                throw new TransformerException(err, ee);
            }
        } catch (java.rmi.RemoteException re) {
            String err = ":RemoteException";
            log.log(Level.SEVERE, err, re);
            throw new org.dralevik.backbeat.transformer.TransformerException(err, re);
        } catch (Throwable t) {
            String err = t.getClass().getName() + "when trying to convert XML to an Entity";
            log.log(Level.SEVERE, err, t);
            throw new TransformerException(err, t);
        }
    }

    /**
     * Decodes the whole stream into one String with the platform default charset, chunk by chunk,
     * and leaves the stream open.
     */
    private String getStringFromInputStream(InputStream is) throws TransformerException {
        StringBuffer answer = new StringBuffer();
        //use 16 bit chars to be similar to standard Java Strings.
        InputStreamReader isr = null;
        int numBytes = 0;
        try {
            isr = new InputStreamReader(is);
        } catch (Throwable ex) {
            String err = "\"UTF-8\" is an unsupported encoding";
            log.log(Level.SEVERE, err, ex);
            throw new TransformerException(err, ex);
        }
        try {
            // available() only sizes the buffer: 0 available bytes gives a 1024-char buffer, while
            // 5000 gives a 5000-char buffer.
            numBytes = is.available();
        } catch (IOException ioe) {
            String err = "IOException when invoking is.available()";
            log.log(Level.SEVERE, err, ioe);
            throw new TransformerException(err, ioe);
        }
        try {
            // available() is only what can be read now, so reading goes on to the end of the stream
            char[] contents = new char[Math.max(numBytes, 1024)];
            int numChars;
            // read returns -1 only at end of stream; each pass appends just the numChars actually
            // filled, since the rest of the buffer still holds chars from earlier passes.
            while ((numChars = isr.read(contents)) != -1) {
                answer.append(contents, 0, numChars);
            }
            return (answer.toString());
        } catch (IOException ioe) {
            String err = "IOException when invoking isr.read(char[])";
            log.log(Level.SEVERE, err, ioe);
            throw new TransformerException(err, ioe);
        }
    }
}
