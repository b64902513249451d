/*
 * Turns XML documents into entity objects through a Monk built from blueprints, and hands callers
 * a Serializable result, usually the entity's primary key. An ejbCreate variant reads blueprints
 * from a stream or file, records a JMS error queue for each blueprint entry, then builds the Monk,
 * while setSessionContext separately looks up the queue connection factory in JNDI. Each convert
 * method parses the string into a DOM with external entities disabled, passes it to Monk and
 * converts the result. Parse and configuration failures become EntityException, while a
 * MonkException carrying an errant node sends that node's XML to its entry's queue and yields
 * null.
 */
package org.dralevik.chambers;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.dralevik.monk.ClassMetaData;
import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkErrorHandler;
import org.dralevik.monk.MonkException;

/**
 * The converters depend on fields filled during container set-up: monk and exceptionDestinations
 * by ejbCreate, and the connection factory by setSessionContext.
 */
public class EntityFactoryBean implements SessionBean {

    static final long serialVersionUID = 200501001L;
    public void reset() throws javax.ejb.EJBException {
    }
    private Monk monk = null;
    private final static String BLUEPRINTS_URL_KEY = "java:comp/env/blueprints-url";
    private static final Logger log = Logger.getLogger("org.dralevik.chambers");
    /**
     * JNDI name looked up once in setSessionContext; the factory found there opens a fresh
     * connection for every error-queue send.
     */
    private static final String QUEUE_CONNECTION_FACTORY_NAME = "java:comp/env/jms/exception-queue-connection-factory";
    /**
     * Set by setSessionContext or by the setter, and read on every error-queue send; it stays null
     * if the JNDI lookup failed and nothing else set it.
     */
    private QueueConnectionFactory exceptionQueueConnectionFactory;
    /**
     * Maps the ClassMetaData of an entity to the Queue its errant nodes
     * are sent to.
     */
    private Map exceptionDestinations = new HashMap();
    /**
     * Closed by closeResources whenever it has been set; the per-send sessions in
     * sendExceptionToQueue are separate objects closed there.
     */
    private QueueSession exceptionSession;
    /**
     * Built by readBlueprints; recordExceptionDestinations casts every value to ClassMetaData, and
     * getBlueprints exposes it as a Map for Monk.createMonk.
     */
    private EBlueprints blueprints = null;
    private SessionContext context;

    /**
     * Closes the given naming context and the shared exceptionSession, swallowing any failure so
     * cleanup never replaces the caller's result; the convert methods pass null, so only the
     * session is touched.
     */
    private void closeResources(InitialContext ic) {
        if (ic != null) {
            try {
                ic.close();
            } catch (Throwable eatIt) {
            }
        }
        if (exceptionSession != null) {
            try {
                exceptionSession.close();
            } catch (Throwable eatIt) {
            }
        }
    }

    /** Getter for property exceptionQueueConnectionFactory.
     * @return Value of property exceptionQueueConnectionFactory.
     */
    public QueueConnectionFactory getExceptionQueueConnectionFactory() {
        return exceptionQueueConnectionFactory;
    }

    /** Setter for property exceptionQueueConnectionFactory.
     * @param aExceptionQueueConnectionFactory New value of property exceptionQueueConnectionFactory.
     */
    public void setExceptionQueueConnectionFactory(
            QueueConnectionFactory aExceptionQueueConnectionFactory) {
        exceptionQueueConnectionFactory = aExceptionQueueConnectionFactory;
    }

    /** Getter for property exceptionDestinations.
     * @return Value of property exceptionDestinations.
     */
    public Map getExceptionDestinations() {
        return exceptionDestinations;
    }

    /**
     * Setter for Map- maps the ClassMetaData of entities to the queues
     * their errant nodes are sent to.
     *
     * @param aExceptionDestinations New value of property exceptionDestinations.
     */
    public void setExceptionDestinations(Map aExceptionDestinations) {
        // Replaces the whole map, including queues recorded by ejbCreate; values must be Queue
        // objects, since the convert methods cast what they look up to Queue.
        exceptionDestinations = aExceptionDestinations;
    }

    /** Getter for property exceptionSession.
     * @return QueueSession.
     */
    public javax.jms.QueueSession getExceptionSession() {
        return exceptionSession;
    }

    /** Setter for property exceptionSession.
     * @param aExceptionSession QueueSession.
     */
    public void setExceptionSession(javax.jms.QueueSession aExceptionSession) {
        exceptionSession = aExceptionSession;
    }

    /**
     * Returns null until readBlueprints has run; ejbCreate relies on that order when passing it to
     * Monk.createMonk.
     */
    public Map getBlueprints() {
        return blueprints;
    }

    public void setBlueprints(EBlueprints aBlueprints) {
        blueprints = aBlueprints;
    }

    /**
     * Converts an XML document to an entity and returns the fully populated
     * entity itself, if it is Serializable.
     */
    public java.io.Serializable convertToFullEntity(String inXMLString) throws EntityException {

        // Unlike convertToEntity, the result is the created object itself when it is Serializable,
        // with no primary-key conversion and no rebuilding of collections; a non-Serializable
        // result is logged and null is returned.
        java.io.ByteArrayInputStream bs = null;

        try {
            javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the incoming document
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // setFeature throws ParserConfigurationException when the parser does not recognize a
            // feature, and that is caught below and rethrown as EntityException, so a parser
            // lacking this implementation-specific feature makes every call fail.
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Trimming removes whitespace ahead of any XML declaration, which the parser would
            // otherwise reject as a fatal error; the text is then handed over as UTF-8 bytes.
            bs = new java.io.ByteArrayInputStream(inXMLString.trim().getBytes("UTF-8"));
            javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setErrorHandler(new MonkErrorHandler());
            org.w3c.dom.Document doc = docBuilder.parse(bs);
            if (bs != null) {
                try {
                    bs.close();
                } catch (Throwable eatIt) {
                }
            }
            // Normalizing merges adjacent text nodes and drops empty ones, so Monk sees each
            // element's text as a single node.
            doc.getDocumentElement().normalize();
            // MonkException and MonkConfigurationException thrown while Monk builds the object are
            // sorted out by the catch clauses below; if ejbCreate has not run, monk is null here
            // and the NullPointerException reaches the final catch as a logged null.
            Object answer = monk.create(doc);

            try {
                java.io.Serializable serializableAnswer = null;
                if (answer instanceof java.io.Serializable) {
                    serializableAnswer = (java.io.Serializable) answer;
                    // closeResources is called on each exit path so a session set through
                    // setExceptionSession is released after every conversion.
                    closeResources(null);
                    return serializableAnswer;
                } else {
                    String err = answer.getClass().getName() + " is not serializable, therefore" +
                            " cannot return it.";
                    log.log(Level.SEVERE, err);
                    return null;
                }
            } catch (Throwable somethingAwful) {
                String err = somethingAwful.getClass().getName() + "when converting to an entity";
                log.log(Level.SEVERE, err, somethingAwful);
                closeResources(null);
                return null;
            }
        } catch (javax.xml.parsers.ParserConfigurationException PCE) {
            String err = "ParserConfigurationException when converting to an entity";
            log.log(Level.SEVERE, err, PCE);
            closeResources(null);
            // Parse and configuration failures are the only cases rethrown to the caller; every
            // other failure below ends in a logged null return.
            throw new EntityException(err, PCE);
        } catch (org.xml.sax.SAXException saxE) {
            String err = "SAXException when converting to an entity";
            log.log(Level.SEVERE, err, saxE);
            closeResources(null);
            throw new EntityException(err, saxE);
        } catch (java.io.IOException ioe) {
            String err = "IOException when converting to an entity";
            log.log(Level.SEVERE, err, ioe);
            closeResources(null);
            throw new EntityException(err, ioe);
        } catch (org.dralevik.monk.MonkConfigurationException ofce) {
            // Being listed ahead of MonkException, this clause takes any
            // MonkConfigurationException first, so those are rethrown rather than routed to an
            // error queue.
            String err = "MonkConfigurationException when converting to an entity";
            log.log(Level.SEVERE, err, ofce);
            closeResources(null);
            throw new EntityException(err, ofce);
        } catch (MonkException OFE) {
            //we caught a MonkException because there was a problem with the
            //document we received- send the errant node to an error queue and move on
            log.log(Level.SEVERE, "caught a MonkException, analyzing it for useful info ", OFE);
            // Routing needs three things: metadata on the exception, the errant node's text and a
            // queue recorded for that metadata; if the node or the queue is missing nothing is
            // sent, and null is returned in every branch.
            ClassMetaData offendingMetaData = OFE.getClassMetaData();
            if (offendingMetaData != null) {
                String errantNode = OFE.getErrantNode();
                if (errantNode != null) {
                    //first, get our error queue
                    Queue exceptionDestination = (Queue) exceptionDestinations.get(
                            offendingMetaData);
                    if (exceptionDestination != null) {
                        // A JMS failure here throws EntityException out of this catch clause; the
                        // later catch (Throwable) clause does not cover code inside a sibling
                        // catch, so that exception reaches the caller.
                        sendExceptionToQueue(errantNode, exceptionDestination);
                    }
                }
                closeResources(null);
                return null;
            } else {
                String err = "MonkException, and no error queue was defined";
                log.log(Level.SEVERE, err, OFE);
                closeResources(null);
                return null;
            }
        } catch (Throwable ultimate) {
            // Anything else, including runtime exceptions from Monk, is logged with its class name
            // and converted to a null return rather than thrown.
            String err = ultimate.getClass().getName() + "when trying to convert to an entity";
            log.log(Level.SEVERE, err, ultimate);
            closeResources(null);
            return null;
        } finally {
            if (bs != null) {
                try {
                    bs.close();
                } catch (Throwable eatIt) {
                }
            }

        }
    }

    /**
     * expects an XML document presumed to contain a complete
     * representation of data to construct an entity object, converts
     * it to an entity, and hands back a Serializable form of it
     * (the primary key for entities).
     *
     * @throw EntityException if we trip up on something known and potentially
     * recoverable, and therefore logged
     */
    public java.io.Serializable convertToEntity(String inXMLString) throws EntityException {
        // Follows the same parse and error routing as convertToFullEntity, but reads the string
        // untrimmed through a StringReader, so whitespace before an XML declaration ends as
        // EntityException, and Monk's result goes through convertReturnValue to yield keys instead
        // of objects.
        java.io.StringReader is = null;
        try {
            javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the incoming document
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            is = new java.io.StringReader(inXMLString);
            javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            docBuilder.setErrorHandler(new MonkErrorHandler());
            org.w3c.dom.Document doc = docBuilder.parse(new org.xml.sax.InputSource(is));
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable eatIt) {
                }
            }
            doc.getDocumentElement().normalize();
            Object answer = monk.create(doc);
            try {
                // NotSerializableException is the only conversion failure reported here; an EJB 3
                // entity whose key cannot be read already comes back as null.
                java.io.Serializable serializableAnswer = convertReturnValue(answer);
                closeResources(null);
                return serializableAnswer;
            } catch (java.io.NotSerializableException notSerializable) {
                String err = "Created an non-Serializable object, returning null";
                log.log(Level.SEVERE, err, notSerializable);
                closeResources(null);
                return null;
            }
        } catch (javax.xml.parsers.ParserConfigurationException PCE) {
            String err = "ParserConfigurationException when converting to an entity";
            log.log(Level.SEVERE, err, PCE);
            closeResources(null);
            throw new EntityException(err, PCE);
        } catch (org.xml.sax.SAXException saxE) {
            String err = "SAXException when converting to an entity";
            log.log(Level.SEVERE, err, saxE);
            closeResources(null);
            throw new EntityException(err, saxE);
        } catch (java.io.IOException ioe) {
            String err = "IOException when converting to an entity";
            log.log(Level.SEVERE, err, ioe);
            closeResources(null);
            throw new EntityException(err, ioe);
        } catch (org.dralevik.monk.MonkConfigurationException ofce) {
            String err = "MonkConfigurationException when converting to an entity";
            log.log(Level.SEVERE, err, ofce);
            closeResources(null);
            throw new EntityException(err, ofce);
        } catch (MonkException OFE) {
            //we caught a MonkException because there was a problem with the
            //document we received- send the errant node to an error queue and move on
            log.log(Level.SEVERE, "MonkException when trying to create an entity," +
                    "analyzing exception for useful data",
                    OFE);
            // The queue lookup treats ClassMetaData as a HashMap key, so a queue is found only
            // when the exception's metadata matches a recorded key under that type's equals and
            // hashCode.
            ClassMetaData offendingMetaData = OFE.getClassMetaData();
            if (offendingMetaData != null) {
                String errantNode = OFE.getErrantNode();
                if (errantNode != null) {
                    //first, get our error queue
                    Queue exceptionDestination = (Queue) exceptionDestinations.get(
                            offendingMetaData);
                    if (exceptionDestination != null) {
                        sendExceptionToQueue(errantNode, exceptionDestination);
                    }
                }
                closeResources(null);
                return null;
            } else {
                String err = "MonkException, and no error queue was defined";
                log.log(Level.SEVERE, err, OFE);
                closeResources(null);
                return null;
            }
        } catch (Throwable ultimate) {
            String err = ultimate.getClass().getName() + "when trying to create an entity";
            log.log(Level.SEVERE, err, ultimate);
            closeResources(null);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable eatIt) {
                }
            }

        }
    }

    public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
        log.log(Level.INFO, "in EntityFactoryBean.ejbActivate");
    }

    public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
        log.log(Level.INFO, "in EntityFactoryBean.ejbPassivate");
    }

    public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
        log.log(Level.INFO, "in EntityFactoryBean.ejbRemove");
    }

    /**
     * Looks up the exception queue connection factory.
     */
    public void setSessionContext(SessionContext sessioncontext) throws javax.ejb.EJBException,
            java.rmi.RemoteException {
        // The SessionContext argument is not kept; the method only fills the connection factory. A
        // missing initial context aborts with EJBException, while a failed factory lookup is only
        // logged and leaves the factory as it was, null unless set through the setter.
        InitialContext ic = null;
        QueueConnectionFactory qFactory = null;
        try {
            ic = new javax.naming.InitialContext();
        } catch (NamingException ne) {
            String err = "NamingException when trying to get an initial context";
            log.log(Level.SEVERE, err, ne);
            throw new javax.ejb.EJBException(
                    "EntityFactory:setSessionContext:caught a NamingException in initialization:  " +
                    ne);
        }
        try {
            qFactory = (QueueConnectionFactory) ic.lookup(QUEUE_CONNECTION_FACTORY_NAME);
            setExceptionQueueConnectionFactory(qFactory);
        } catch (NamingException ex) {
            String warn = "Unable to obtain queue connection factory";
            log.log(Level.SEVERE, warn, ex);
        } finally {
            if (ic != null) {
                try {
                    ic.close();
                } catch (Throwable eatIt) {
                }
            }
        }
        closeResources(ic);

    }

    /**
     * Order matters: exception destinations are recorded from the blueprints just built, so
     * buildEBlueprints must finish first; a MonkException from building skips the queue lookups
     * and propagates to ejbCreate.
     */
    private void readBlueprints(java.io.InputStream inputSource) throws MonkException {
        blueprints = org.dralevik.chambers.EBlueprints.buildEBlueprints(inputSource);
        recordExceptionDestinations();
    }

    /**
     * Looks up the exception queue that each blueprint entry names (its exception-destination-name,
     * a Queue reference in java:comp/env) and records it under the entry's ClassMetaData. A queue
     * that cannot be found is logged, and that entry's errant nodes are not queued.
     */
    private void recordExceptionDestinations() {
        // One InitialContext serves all lookups; a failed lookup for one entry does not stop the
        // loop, entries with no destination name are skipped, and failing to create the context
        // skips every entry.
        InitialContext ic = null;
        try {
            ic = new InitialContext();
            for (Object entry : blueprints.values()) {
                ClassMetaData metaData = (ClassMetaData) entry;
                String queueName = metaData.getExceptionDestinationName();
                if (queueName != null) {
                    try {
                        // The name is resolved under java:comp/env, so an entry naming
                        // jms/orderErrors is looked up as java:comp/env/jms/orderErrors; an entry
                        // equal to an earlier one replaces that entry's queue.
                        exceptionDestinations.put(metaData, (Queue) ic.lookup("java:comp/env/" + queueName));
                    } catch (NamingException ex) {
                        String warn = "Unable to obtain exception queue java:comp/env/" + queueName;
                        log.log(Level.SEVERE, warn, ex);
                    }
                }
            }
        } catch (NamingException ne) {
            String err = "NamingException when trying to get an initial context";
            log.log(Level.SEVERE, err, ne);
        } finally {
            if (ic != null) {
                try {
                    ic.close();
                } catch (Throwable eatIt) {
                }
            }
        }
    }

    /**
     * Blueprints must be read before the Monk is built because createMonk receives
     * getBlueprints(); a MonkException from either step is logged and becomes CreateException, so
     * the create call fails.
     */
    public void ejbCreate(java.io.InputStream blueprintsStream)
            throws javax.ejb.CreateException {

        try {
            readBlueprints(blueprintsStream);
            monk = Monk.createMonk(getBlueprints());
        } catch (MonkException ex) {
            String fatal = "MonkException when configuring blueprints";
            log.log(Level.SEVERE, fatal, ex);
            throw new javax.ejb.CreateException(fatal + ":" + ex);
        }
    }

    /**
     * Treats the argument as a file system path for FileInputStream; a file that cannot be opened,
     * including a missing one, becomes CreateException naming that path.
     */
    public void ejbCreate(String blueprintsURL) throws javax.ejb.CreateException {


        java.io.InputStream entityBlueprintsStream = null;
        try {
            entityBlueprintsStream = new java.io.FileInputStream(blueprintsURL);
            readBlueprints(entityBlueprintsStream);
            monk = Monk.createMonk(getBlueprints());
        } catch (java.io.IOException ioe) {
            String fatal = "Unable to open a file named " + blueprintsURL;
            log.log(Level.SEVERE, fatal, ioe);
            throw new javax.ejb.CreateException(fatal);
        } catch (MonkException ex) {
            String fatal = "MonkException when configuring blueprints";
            log.log(Level.SEVERE, fatal, ex);
            throw new javax.ejb.CreateException(fatal + ":" + ex);
        }
    }

    /**
     * Sends the errant node as something that is Serializable- in other
     * words, an xml string.
     */
    private void sendExceptionToQueue(String inErrantNode, Queue inExceptionQueue)
            throws EntityException {
        // Opens a new connection and session for each message, and the finally block closes
        // sender, session and connection in reverse order of creation, ignoring close failures so
        // they cannot replace the JMSException being reported.
        QueueConnection qConn = null;
        QueueSession qSession = null;
        ObjectMessage msg = null;
        QueueSender sender = null;
        try {
            qConn = getExceptionQueueConnectionFactory().createQueueConnection();
            // The first argument requests a transacted session; JMS ignores the acknowledge mode
            // argument for transacted sessions.
            qSession = qConn.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
            // The errant node travels as an ObjectMessage whose body is the XML string itself.
            msg = qSession.createObjectMessage(inErrantNode);
            sender = qSession.createSender(inExceptionQueue);
            sender.send(msg);
        } catch (javax.jms.JMSException ex) {
            String err = "JMSException when trying to forward to error queue";
            log.log(Level.SEVERE, err, ex);
            throw new EntityException(
                    "EntityFactory:sendExceptionToQueue:JMSException:" + ex, ex);
        } finally {
            if (null != sender) {
                try {
                    sender.close();
                } catch (Throwable eatIt) {
                }
            }
            if (null != qSession) {
                try {
                    qSession.close();
                } catch (Throwable eatIt) {
                }
            }
            if (null != qConn) {
                try {
                    qConn.close();
                } catch (Throwable eatIt) {
                }
            }
        }
    }

    private java.io.Serializable convertReturnValue(Object inObject)
            throws java.io.NotSerializableException {
        if (inObject == null) {
            return null;
        } else if (inObject instanceof javax.ejb.EJBLocalObject) {
            EJBLocalObject ejbLocal = (EJBLocalObject) inObject;
            Object pk = ejbLocal.getPrimaryKey();
            if (pk instanceof java.io.Serializable) {
                return (java.io.Serializable) pk;
            } else {
                throw new java.io.NotSerializableException(
                        "EntityFactory:convertReturnValue:" + inObject.getClass().getName() +
                        "'s PK is not Serializable");
            }
        } else if (inObject instanceof javax.ejb.EJBObject) {
            // getPrimaryKey on a remote object can throw RemoteException, which is reported as
            // NotSerializableException so callers handle a single exception type.
            EJBObject ejbObject = (EJBObject) inObject;
            try {
                Object pk = ejbObject.getPrimaryKey();
                if (pk instanceof java.io.Serializable) {
                    return (java.io.Serializable) pk;
                } else {
                    throw new java.io.NotSerializableException(inObject.getClass().getName() +
                            "'s PK is not Serializable");
                }

            } catch (java.rmi.RemoteException ex) {
                throw new java.io.NotSerializableException(
                        "EntityFactory:convertReturnValue:" + inObject.getClass().getName() +
                        ":RemoteException trying to access PK");
            }
        // EJB 3 entity- hand back its primary key
        } else if (inObject.getClass().isAnnotationPresent(Entity.class)) {
            // The result is null both when the key value is null and when reading it fails; the
            // cast sits inside this try, so a key that is not Serializable also ends here as a
            // logged null.
            try {
                return (java.io.Serializable) getPKValue(inObject);


            } catch (Throwable t) {

                String err = new StringBuilder().append(t.getClass().getName()).append(
                        " when trying to ").append(
                        "get primary key for an EJB 3 entity").toString();

                log.log(Level.SEVERE, err, t);
                return null;
            }

        } else if (!(inObject instanceof Collection) && (inObject instanceof
                java.io.Serializable)) {
            // Collections are excluded here even when Serializable so that their elements still
            // get converted by the next branch.
            return (java.io.Serializable) inObject;
        } else if (inObject instanceof Collection) {
            Collection rawCollection = (Collection) inObject;
            // A collection of two EJBLocalObjects with keys 7 and 9 becomes an ArrayList holding 7
            // and 9 in iteration order; a null element stays null, and a single element that
            // cannot be converted makes the whole call throw NotSerializableException.
            Collection serializableCollection = new ArrayList(rawCollection.size());
            Iterator rawIter = rawCollection.iterator();
            while (rawIter.hasNext()) {
                Object rawOne = rawIter.next();
                Serializable serializableVersion = convertReturnValue(rawOne);
                serializableCollection.add(serializableVersion);
            }
            // The rebuilt collection is an ArrayList, which is Serializable, so this cast always
            // succeeds.
            return (Serializable) serializableCollection;
        } else {
            throw new java.io.NotSerializableException(
                    "EntityFactory:convertReturnValue:" + inObject.getClass().getName() +
                    " is not serializable");
        }
    }

    /**
     * Given an entity, find it's PK.  Assumes the PK is a single property
     * that is annotated with "javax.persistence.Id"
     *
     * @param obj
     *            The entity bean that has a PK with the annotation
     */
    private static Object getPKValue(final Object obj) {
        // The outer loop walks from the runtime class up to, but not including, Object; break
        // leaves only the inner loop, so the search continues into superclasses and an @Id field
        // found higher up replaces one found lower. For Order extends BaseEntity with @Id fields
        // in both, the BaseEntity field is used. Only fields are checked, not annotated methods.
        Field pkField = null;

        Class clazz = obj.getClass();
        while (clazz != Object.class) {
            for (Field f : clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(Id.class)) {
                    pkField = f;
                    break;
                }
            }
            clazz = clazz.getSuperclass();
        }

        Object pkVal = null;
        // Without any @Id field the result is null; the field is read through its getter rather
        // than directly.
        if (pkField != null) {
            try {
                // Read the PK through its bean getter
                pkVal = getFieldValueFromGetter(obj, pkField);
            } catch (Throwable e) {
                // Should never be here, but want to know if an exception
                // occurs
                String err = e.getClass().getName() + "when trying to get EJB 3 PK Value";

                log.log(Level.SEVERE, err, e);
                return null;


            }
        }
        return pkVal;
    }

    /**
     * Upper-cases the first character of the given string.
     */
    public static String capitalize(String orig) {
        // For example orderId becomes OrderId. An empty string makes charAt(0) throw
        // StringIndexOutOfBoundsException and null throws NullPointerException; Java field names
        // are never empty, so the getter lookup never reaches the first case.
        StringBuilder capStr = new StringBuilder();
        capStr.append(Character.toUpperCase(orig.charAt(0)));
        capStr.append(orig.substring(1));
        return capStr.toString();
    }

    /**
     * Find a getter using the specified fields name. To do this we need to
     * capitalize the field name then prepend the word get.
     */
    private static Object getFieldValueFromGetter(Object obj, Field field) {
        // Only a no-argument method named get plus the capitalized field name matches, so field id
        // gives getId and boolean is-getters are not found. The loop keeps going after a match, so
        // the declaration in the highest superclass wins; when no class declares it, the result is
        // null.
        Method getterMethod = null;

        String methodName = "get" + capitalize(field.getName());
        Class clazz = obj.getClass();
        while (clazz != Object.class) {
            try {
                getterMethod = clazz.getDeclaredMethod(methodName);
            } catch (Exception e) {
                // Quietly ignore classes that don't declare the getter
            }
            clazz = clazz.getSuperclass();
        }

        if (getterMethod != null) {
            try {
                // No setAccessible call is made, so a getter that is not accessible from here ends
                // in IllegalAccessException, handled by the generic clause below as a logged null.
                return getterMethod.invoke(obj);
            } catch (InvocationTargetException e) {
                // The getter's own exception is unwrapped for the log, falling back to the wrapper
                // when it has no cause.
                Throwable cause = e.getCause() == null ? e : e.getCause();
                String err = cause.getClass().getName() + " from method " + getterMethod.getName();

                log.log(Level.SEVERE, err, cause);
                return null;

            } catch (Throwable e) {
                String err = e.getClass().getName() + " from method " +
                        getterMethod.getName();

                log.log(Level.SEVERE, err, e);
                return null;
            }
        }
        return null;
    }

    /**
     * May be called- if it is, you can assume that the code will complete
     * with a successsful return
     */
    public boolean ping() {
        // Returns true unconditionally; the value carries no state, only the fact that the bean
        // answered the call.
        return true;
    }
}
