/*
 * Builds wrapper objects around raw data by reflection, with the wrapper class, the setter's
 * argument class and the setter name read from the java:comp/env JNDI environment. The constructor
 * performs the three lookups in that order, because finding the setter needs both classes, and
 * closes the InitialContext on every exit path, whether it fails or succeeds. Each configuration
 * failure is logged and rethrown as IllegalStateException. transform checks that the input fits
 * the argument class, creates a fresh wrapper through its no-argument constructor, passes the
 * input to the setter and returns the new wrapper. For example, configuring ObjectWrapper with
 * setContents and java.lang.String makes transform turn a String into an ObjectWrapper holding it.
 */
package org.dralevik.backbeat.transformer;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Wraps raw data in an instance of a wrapper class configured through JNDI.
 */
public class ObjectWrapperTransformer implements Transformer {
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    /**
     * Set during construction through the public setters; transform reads all three through the
     * getters.
     */
    private Class   wrapperClass          = null;
    private Method  wrapperClassSetter    = null;
    private Class   wrapperSetterArgClass = null;

    // utility method
    public void closeResources(InitialContext ic) {
        // Tolerates null so every handler can call it, and swallows failures from close so they
        // never replace the exception being thrown.
        if (ic != null) {
            try {
                ic.close();
            } catch (Throwable t) {}    // whatever -- at this point, there's not much we can do
        }
    }

    public ObjectWrapperTransformer() {
        InitialContext ic = null;
        try {
            // Without a context no configuration can be read, so construction fails at once; there
            // is nothing to close yet.
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain a JNDI InitialContext -- "
                       + "either the app server is down or you are using this "
                       + "class outside a J2EE app server's JVM.  This class "
                       + "is only usable withing a J2EE app server.";
            log.log(Level.SEVERE, err, ne);
            throw new IllegalStateException(err, ne);
        }

        String wrapperClassNameEntry = "java:comp/env/wrapper-class-name";
        String wrapperClassName = null;
        try {
            // A missing entry raises NamingException; the value is cast to String, so the entry
            // must hold a class name.
            wrapperClassName = (String)ic.lookup( wrapperClassNameEntry );
            setWrapperClass( Class.forName( wrapperClassName ) );

        } catch (NamingException ne) {
            String err = "Unable to find \""
                       + wrapperClassNameEntry
                       + "\" in JNDI.  Please check the deployment descriptor.";
            log.log( Level.SEVERE, err, ne );
            // Each failure path closes the context before throwing, so it is released even when
            // construction aborts.
            closeResources(ic);
            throw new IllegalStateException(err, ne);

        } catch (ClassNotFoundException cnfe) {
            String err = "Unable to load a classs named \""
                       + wrapperClassName
                       + "\".  Please check your build script to make sure the class is "
                       + "being included in the application's JAR/WAR/EAR.";
            log.log( Level.SEVERE, err, cnfe );
            closeResources(ic);
            throw new IllegalStateException(err, cnfe);
        }

        // This argument class is what transform checks input against, and the setter takes it.
        String wrapperSetterArgClassNameEntry = "java:comp/env/wrapper-class-setter-arg-class-name";
        String setterArgClassName = null;
        try {
            setterArgClassName = (String)ic.lookup( wrapperSetterArgClassNameEntry );
            // Must run before the setter lookup below, which passes this class as the parameter
            // type.
            setWrapperSetterArgClass( Class.forName(setterArgClassName) );

        } catch (NamingException ne) {
            String err = "Unable to find \""
                       + wrapperSetterArgClassNameEntry
                       + "\" in JNDI.  Please check the deployment descriptor.";
            log.log( Level.SEVERE, err, ne );
            closeResources(ic);
            throw new IllegalStateException(err, ne);

        } catch (ClassNotFoundException cnfe) {
            String err = "Unable to load a classs named \""
                       + setterArgClassName
                       + "\".  Please check your build script to make sure the class is "
                       + "being included in the application's JAR/WAR/EAR.";
            log.log( Level.SEVERE, err, cnfe );
            closeResources(ic);
            throw new IllegalStateException(err, cnfe);
        }

        String wrapperSetterMethodNameEntry = "java:comp/env/wrapper-class-setter-method-name";
        String setterName = null;
        try {
            // Runs last because it needs both wrapperClass and the setter argument class resolved
            // above.
            setterName = (String)ic.lookup( wrapperSetterMethodNameEntry );
            // getMethod matches parameter types exactly, so the wrapper class needs a public
            // one-argument setter whose parameter is declared as the configured argument class.
            Method setter = wrapperClass.getMethod( setterName, getWrapperSetterArgClass() );
            setWrapperClassSetter( setter );

        } catch (NamingException ne) {
            String err = "Unable to find \""
                       + wrapperSetterMethodNameEntry
                       + "\" in JNDI.  Please check the deployment descriptor.";
            log.log( Level.SEVERE, err, ne );
            closeResources(ic);
            throw new IllegalStateException(err, ne);

        } catch (NoSuchMethodException cnfe) {
            // Raised when wrapperClass has no public method of this name taking exactly the
            // configured argument class.
            String err = "Unable to load a method named \""
                       + wrapperClass.getName()
                       + "."
                       + setterName
                       + "\".  Please check your build script to make sure the class is "
                       + "being included in the application's JAR/WAR/EAR.";
            log.log( Level.SEVERE, err, cnfe );
            closeResources(ic);
            throw new IllegalStateException(err, cnfe);
        }

        // Success path: the context is needed only for configuration, so it is closed before the
        // constructor returns.
        closeResources(ic);
    }

    public Object transform(Object inRawData) throws TransformerException {
        // Null input yields null with a warning rather than an exception.
        if (inRawData == null) {
            String err = "Precondition 1 failed -- inRawData IS NULL";
            log.log(Level.WARNING, err);
            return null;
        }

        Class rawDataClass = inRawData.getClass();
        // Accepts the argument class itself or any subtype: with java.lang.CharSequence
        // configured, a String passes while an Integer causes a TransformerException.
        if (!getWrapperSetterArgClass().isAssignableFrom(rawDataClass)) {
            String err = "Precondition 2 failed -- expected a class that is assignable from "
                       + getWrapperSetterArgClass().getName()
                       + ", found a "
                       + rawDataClass.getName();
            log.log(Level.WARNING, err);
            throw new TransformerException(err);
        }

        Object wrapper = null;
        try {
            // A new wrapper is created on every call, so no two results share one; this needs an
            // accessible no-argument constructor, and any failure becomes a TransformerException.
            wrapper = getWrapperClass().newInstance();

        } catch (Exception ex) {
            String err = ex.getClass().getName()
                       + " from "
                       + getWrapperClass().getName()
                       + "::"
                       + getWrapperClass()
                       + "()";
            log.log( Level.SEVERE, err, ex );
            throw new TransformerException(err, ex);
        }

        try {
            // Passes the raw data as the single argument; an exception thrown by the setter
            // arrives wrapped in InvocationTargetException and is reported under that wrapper's
            // class name.
            getWrapperClassSetter().invoke(wrapper, inRawData);

        } catch (Exception ex) {
            String err = ex.getClass().getName()
                       + " from "
                       + getWrapperClass().getName()
                       + "::"
                       + getWrapperClassSetter().getName()
                       + "()";
            log.log( Level.SEVERE, err, ex );
            throw new TransformerException(err, ex);
        }

        return wrapper;
    }

    /**
     * These public setters let callers replace the configuration after construction; transform
     * uses whatever values they hold at the time of the call.
     */
    public void setWrapperClass(Class wrapperClass) { this.wrapperClass = wrapperClass; }
    public void setWrapperClassSetter(Method wrapperClassSetter) { this.wrapperClassSetter = wrapperClassSetter; }
    public void setWrapperSetterArgClass(Class wrapperSetterArgClass) { this.wrapperSetterArgClass = wrapperSetterArgClass; }

    public Class   getWrapperClass() { return  wrapperClass; }
    public Method  getWrapperClassSetter() { return  wrapperClassSetter; }
    public Class   getWrapperSetterArgClass() { return wrapperSetterArgClass; }
}
