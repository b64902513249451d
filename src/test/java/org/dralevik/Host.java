package org.dralevik;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.dralevik.backbeat.supplier.SessionSupplierClient;
import org.dralevik.backbeat.transformer.ObjectWrapper;
import org.dralevik.backbeat.validation.ValidationException;
import org.dralevik.backbeat.validation.Validator;

/**
 * The host of the tests: embedded OpenEJB, with the example client's host settings, running this
 * project's module (target/classes) and the tests' own module (host/META-INF/ejb-jar.xml). It
 * starts once for all tests and stops when the JVM ends. Below it are the caller's beans and
 * classes that the tests' descriptor names.
 */
public final class Host {

    private static EJBContainer container;

    /** The loopback port of the tests' SMTP server, given to the container's mail session. */
    public static final int SMTP_PORT = freePort();

    private static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static synchronized Context context() {
        if (container == null) {
            Properties props = SessionSupplierClient.hostProperties(
                new File[] { new File("target/classes"), new File("target/test-classes/host") });
            props.put("PersonExceptions", "new://Resource?type=javax.jms.Queue");
            props.put("TopicFactory", "new://Resource?type=javax.jms.TopicConnectionFactory");
            props.put("TopicFactory.ResourceAdapter", "JmsRA");
            props.put("NotificationTopic", "new://Resource?type=javax.jms.Topic");
            props.put("Mail", "new://Resource?type=javax.mail.Session");
            props.put("Mail.mail.smtp.host", "127.0.0.1");
            props.put("Mail.mail.smtp.port", String.valueOf(SMTP_PORT));
            props.put("Mail.mail.transport.protocol", "smtp");
            container = EJBContainer.createEJBContainer(props);
            Runtime.getRuntime().addShutdownHook(new Thread(container::close));
        }
        return container.getContext();
    }

    /** A started connection to the container's broker inside this JVM; the caller closes it. */
    public static javax.jms.Connection jms() throws javax.jms.JMSException {
        context();
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://localhost?create=false");
        factory.setTrustAllPackages(true);
        javax.jms.Connection connection = factory.createConnection();
        connection.start();
        return connection;
    }

    public static Object lookup(String inName) throws NamingException {
        return context().lookup(inName);
    }

    /** Runs the work inside the named probe bean, so that java:comp/env is that bean's. */
    public static Object inBean(String inProbe, Callable<Object> inWork) throws Exception {
        return ((Probe) lookup("java:global/host/" + inProbe + "!org.dralevik.Host$Probe")).call(inWork);
    }

    /** Runs the work and answers the simple name and message of what it throws, or null. */
    public static String failure(Callable<Object> inWork) {
        try {
            inWork.call();
            return null;
        } catch (Exception expected) {
            return expected.getClass().getSimpleName() + ": " + expected.getMessage();
        }
    }

    public interface Probe {
        Object call(Callable<Object> inWork) throws Exception;
    }

    public static class ProbeBean implements Probe {
        public Object call(Callable<Object> inWork) throws Exception {
            return inWork.call();
        }
    }

    /** The caller's session bean: answers the text of what it is given, upper-cased, with a "!". */
    public static class Shout implements SessionBean {
        public Object shout(Object inWhat) {
            Object text = (inWhat instanceof ObjectWrapper) ? ((ObjectWrapper) inWhat).getContents() : inWhat;
            return String.valueOf(text).toUpperCase() + "!";
        }
        public Object shout(Object inWhat, String inEnd) {
            return String.valueOf(inWhat).toUpperCase() + inEnd;
        }
        public void ejbCreate() { }
        public void ejbActivate() { }
        public void ejbPassivate() { }
        public void ejbRemove() { }
        public void setSessionContext(SessionContext inContext) { }
    }

    public interface ShoutHome extends EJBHome {
        ShoutRemote create() throws CreateException, java.rmi.RemoteException;
    }

    public interface ShoutRemote extends EJBObject {
        Object shout(Object inWhat) throws java.rmi.RemoteException;
    }

    public interface ShoutLocalHome extends EJBLocalHome {
        ShoutLocal create() throws CreateException;
    }

    public interface ShoutLocal extends EJBLocalObject {
        Object shout(Object inWhat);
    }

    public interface ShoutBusiness {
        Object shout(Object inWhat);
        Object shout(Object inWhat, String inEnd);
    }

    /** The target of MethodOutputConduit: counts the calls it has had. */
    public static class Tally {
        private int calls = 0;
        public Object count(Object inWhat) {
            return ++calls;
        }
    }

    /** An Email that carries its own recipient, for EmailOutputConduit's to-addr-getter-method. */
    public static class Notice extends org.dralevik.backbeat.io.Email {
        public String getRecipient() {
            return "d@example.test";
        }
    }

    /** The caller's EJB 2.x entity bean, persisted by the host. */
    public abstract static class PersonBean implements EntityBean {
        public abstract String getId();
        public abstract void setId(String inId);
        public abstract String getName();
        public abstract void setName(String inName);
        public String ejbCreate(String inId, String inName) throws CreateException {
            setId(inId);
            setName(inName);
            return null;
        }
        public void ejbPostCreate(String inId, String inName) { }
        public void setEntityContext(EntityContext inContext) { }
        public void unsetEntityContext() { }
        public void ejbActivate() { }
        public void ejbPassivate() { }
        public void ejbLoad() { }
        public void ejbStore() { }
        public void ejbRemove() { }
    }

    public interface PersonHome extends EJBLocalHome {
        Person create(String inId, String inName) throws CreateException;
        Person findByPrimaryKey(String inId) throws FinderException;
    }

    public interface Person extends EJBLocalObject {
        String getName();
    }

    /** The caller's JPA entity, in the tests' persistence unit "books". */
    @Entity(name = "Book")
    public static class Book implements java.io.Serializable {
        @Id
        private String isbn;
        private String title;
        public Book() { }
        public Book(String inIsbn, String inTitle) {
            isbn = inIsbn;
            title = inTitle;
        }
        public String getIsbn() { return isbn; }
        public String getTitle() { return title; }
    }

    /** A factory of books, for an entity blueprint's factory entry. */
    public static class Library {
        public Book book(String inIsbn, String inTitle) {
            return new Book(inIsbn, inTitle);
        }
    }

    /** The caller's validator: rejects a wrapped answer that starts with "NO". */
    public static class Rejecter implements Validator {
        public Object validate(Object inObject) throws ValidationException {
            Object answer = ((ObjectWrapper) inObject).getContents();
            if (String.valueOf(answer).startsWith("NO")) {
                throw new ValidationException("rejected " + answer);
            }
            return inObject;
        }
    }
}
