/*
 * Sets up a call from this component to a stateless session bean, using names read from the
 * component's JNDI environment. The constructor looks up the home interface, reflectively calls
 * its no-argument create() to get one bean instance, and then resolves the configured method on
 * create()'s return type. forwardData passes each object to that cached method on that same bean,
 * so all lookups and reflection happen once, at construction. Failures the constructor catches
 * close the InitialContext and are rethrown as BackBeatException.
 */
package org.dralevik.backbeat.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/** Forwards data to a session bean method named in JNDI.
 */
public class SessionBeanMethodConduit
    implements ForwardConduit {

    /** Logger -- standard Java logging. */
    private static Logger log = Logger.getLogger("org.dralevik.backbeat");
    /**
     * Both names are relative to the java:comp/env environment, so the deployment descriptor must
     * declare an EJB reference and an env entry under exactly these names.
     */
    private static String HOME_INTERFACE_ENV_ENTRY =
            "java:comp/env/ejb/home-interface-ref"; // Hardcoded.
    private static String METHOD_ENV_ENTRY =
            "java:comp/env/method-name";
    private EJBHome homeInterface = null;
    private Object target = null;
    /**
     * Resolved once in the constructor and reused by every forwardData call.
     */
    Method conduitMethod = null;
    Method createMethod = null;

    /**
     * Ignores a null context and swallows any close error, so cleanup never hides the exception
     * the constructor is about to throw.
     */
    public void closeResources(InitialContext ic) {
        if (ic != null) {
            try {
                ic.close();
            } catch (Throwable eatIt) {
            }
        }
    }

    /** Constructor.
     * Performs the following actions
     * to set up for invoking an arbitrary method on a
     * stateless session EJB.
     * <OL>
     * <LI>Gets the EJB home interface.
     * <LI>Calls create() on the home interface,
     * creating a stateless session bean.
     * <LI>Obtains from JNDI the name of a method
     * that should be called on the stateless session bean,
     * as specified in the deployment descriptor.
     * <LI>Creates a {@link Method} object for this method.
     * This {@link Method} object is stored as an
     * instance variable. The
     * {@link Method#invoke(java.lang.Object, java.lang.Object[])} call
     * is made when
     * {@link #forwardData(java.lang.Object)} is called.
     */
    public SessionBeanMethodConduit()
        throws BackBeatException {
        InitialContext ic = null;
        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "unable to obtain initial context";
            log.log(Level.SEVERE, err, ne);
            throw new BackBeatException(err, ne);
        }
        try {
            Object homeInterfaceObj = ic.lookup(HOME_INTERFACE_ENV_ENTRY);
            // Logs whether the lookup returned a remote or a local home; the cast below only
            // accepts EJBHome.
            log.info("Home Interface instanceof EJBHome?" + (homeInterfaceObj instanceof EJBHome));
            log.info("Home Interface instanceof EJBLocalHome?" + (homeInterfaceObj instanceof EJBLocalHome));
            homeInterface = (EJBHome) homeInterfaceObj;
        } catch (NamingException ne) {
            String err = ":unable to find " + HOME_INTERFACE_ENV_ENTRY
                    + " in JNDI:" + ne;
            log.log(Level.SEVERE, err, ne);
            closeResources(ic);
            throw new BackBeatException(err, ne);
        } 
        // Uses the runtime class of the looked-up object, so create() is found on the container's
        // implementation class.
        Class homeInterfaceClass = homeInterface.getClass();
        try {
            // A null parameter-type array means no parameters, so this finds the no-argument
            // create().
            createMethod = homeInterfaceClass.getMethod("create", (Class[]) null);
        } catch (SecurityException ex) {
            String err = "SecurityException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        } catch (NoSuchMethodException ex) {
            String err = "NoSuchMethodException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }
        // The conduit method is later searched on create()'s declared return type, not on the bean
        // object's runtime class.
        Class targetClass = createMethod.getReturnType();
        try {
            target = createMethod.invoke(homeInterface, (Object[]) null);
        } catch (InvocationTargetException ex) {
            String err = ":InvocationTargetException:" + ex;
            // Logs the exception thrown inside create() itself, while the wrapper is what gets
            // rethrown.
            log.log(Level.SEVERE, err, ex.getCause());
            closeResources(ic);
            throw new BackBeatException(err, ex);
        } catch (IllegalArgumentException ex) {
            String err = ":IllegalArgumentException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        } catch (IllegalAccessException ex) {
            String err = ":IllegalAccessException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }
        String conduitMethodName = null;
        try {
            // The env entry's value is cast to String and used as the method name.
            conduitMethodName = (String) ic.lookup(METHOD_ENV_ENTRY);
        } catch (NamingException ex) {
            String err = ":unable to find JNDI entry " + METHOD_ENV_ENTRY;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }
        try {
            // Matches only a public method with exactly one parameter of type Object; for example,
            // process(String) would not match and would raise NoSuchMethodException.
            conduitMethod = targetClass.getMethod(conduitMethodName, Object.class);
        } catch (SecurityException ex) {
            String err = ":SecurityException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        } catch (NoSuchMethodException ex) {
            String err = ":NoSuchMethodException:" + ex;
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }
        // Closed on success too, since the context is only needed for the lookups above.
        closeResources(ic);
    } // SessionBeanMethodConduit

    public Object forwardData(Object pk) throws BackBeatException {
        try {
            // The argument is passed as the single parameter, and the bean method's return value
            // goes back unchanged, or null if the method is void.
            return conduitMethod.invoke(target, pk);
        } catch (InvocationTargetException ite) {
            // The bean method's own exception is wrapped inside ite and can be reached through
            // getCause().
            ite.printStackTrace();
            throw new BackBeatException("SessionBeanMethodConduit:forwardData:InvocationTargetException:" + ite, ite);
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            throw new BackBeatException("SessionBeanMethodConduit:forwardData:IllegalAccessException:" + iae, iae);
        }
    }
}
