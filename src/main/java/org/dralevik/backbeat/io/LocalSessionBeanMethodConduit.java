/*
 * Forwards each data object to one method of a local session bean chosen by JNDI configuration.
 * The constructor looks up the bean's local home in the component environment and reflectively
 * calls its no-argument create to obtain the bean. It then reads the method name from a second
 * environment entry and resolves a public method taking one Object on create's declared return
 * type. writeData and forwardData both invoke that method on the bean and return its result, and
 * any setup failure is logged and rethrown as BackBeatException after the naming context is
 * closed.
 */
package org.dralevik.backbeat.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

public class LocalSessionBeanMethodConduit implements OutputConduit,ForwardConduit {
    private static Logger log = Logger.getLogger("org.dralevik.backbeat.io");
    private static String HOME_INTERFACE_ENV_ENTRY = "java:comp/env/ejb/home-interface-ref";
    private static String METHOD_ENV_ENTRY = "java:comp/env/method-name";
    private EJBLocalHome homeInterface=null;
    private Object target = null;
    Method conduitMethod = null;
    Method createMethod = null;

    /**
     * Swallows any Throwable from close so that a failed close never hides the exception the
     * constructor is about to throw; a null context is simply skipped.
     */
    public void closeResources(InitialContext ic) {
        if (ic != null)
            try {
            ic.close();
        } catch (Throwable eatIt) {
                // do nothing
        }
    }
    
    public LocalSessionBeanMethodConduit() throws BackBeatException {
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
            homeInterface = (EJBLocalHome) homeInterfaceObj;
        } catch (NamingException ne) {
            String err = ":unable to find " + HOME_INTERFACE_ENV_ENTRY + " in JNDI:" + ne;
            log.log(Level.SEVERE, err, ne);
            
            closeResources(ic);
            throw new BackBeatException(err, ne);
        }

        // create is looked up on the runtime class of the object the container returned, so it
        // must be a public method of that class.
        Class homeInterfaceClass = homeInterface.getClass(); 
        
        try {
            // A null parameter-type array is treated as an empty one, so this matches only the
            // no-argument create.
            createMethod = homeInterfaceClass.getMethod("create", (Class[])null);
            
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

        // The conduit method is resolved on create's declared return type rather than the bean
        // instance's own class, so the configured method must be declared on that interface.
        Class targetClass = createMethod.getReturnType();
        String conduitMethodName;
        
        try {
            target = createMethod.invoke(homeInterface, (Object[])null);
            conduitMethodName = null;
        } catch (InvocationTargetException ex) {
            String err = ":InvocationTargetException:" + ex;
            // The cause thrown inside create is logged, while the whole wrapper is chained into
            // the BackBeatException.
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
        
        try {
            Object methodObj = ic.lookup(METHOD_ENV_ENTRY);
            conduitMethodName = (String) methodObj;
        } catch (NamingException ex) {
                String err = ":unable to find JNDI entry "+METHOD_ENV_ENTRY;
                log.log(Level.SEVERE,err,ex);
                closeResources(ic);
                throw new BackBeatException(err, ex);
        }

        try {
            // Only a public method with exactly one Object parameter matches; an overload taking a
            // narrower type such as String is not found and ends in NoSuchMethodException.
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
        // The context is needed only while constructing; the bean and the resolved Method stay in
        // fields for every later call.
        closeResources(ic);

    }

    /**
     * The output path behaves exactly like the forward path.
     */
    public Object writeData(Object pk) throws BackBeatException {
        return forwardData(pk);
    }

    public Object forwardData(Object pk) throws BackBeatException {
        try {
            // Returns whatever the bean method returns; a void method gives null.
            return conduitMethod.invoke(target, pk);
        } catch (InvocationTargetException ite) {
            Throwable orig = ite.getCause();
            // getCause may be null, so the wrapper itself is used, which keeps the message naming
            // a real exception class.
            if ( orig == null) {
                orig = ite;
            }
            String err ="InvocationTargetException (wrapper around " 
                + orig.getClass().getName() + ")";
            log.log(Level.SEVERE,err,orig);
            throw new BackBeatException(err,orig);
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            throw new BackBeatException("LocalSessionBeanMethodConduit:forwardData:IllegalAccessException:" + iae, iae);
        }

    }

}
