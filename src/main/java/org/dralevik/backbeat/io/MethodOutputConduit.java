package org.dralevik.backbeat.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/**
 * This class implements an OutputConduit which attempts to call a (non-static)
 * method of a class in response to data entering the MDP.
 */
public class MethodOutputConduit implements OutputConduit {
    // resource-env-entry keys
    private static final String TARGET_METHOD_NAME_KEY = "java:comp/env/target-method-name";
    private static final String TARGET_CLASS_NAME_KEY = "java:comp/env/target-class-name";
    /**
     * Optional entry. Only a case-insensitive "true" makes the target object transient, so a new
     * instance is built on every writeData call.
     */
    private static final String TARGET_OBJECT_IS_TRANSIENT_KEY = "java:comp/env/target-object-is-transient";
    /**
     * Optional entry. When "true", the incoming data object itself is the receiver of the target
     * method.
     */
    private static final String DATA_OBJECT_IS_TARGET_KEY = "java:comp/env/data-object-is-target";
    private boolean targetObjectIsTransient = false;
    private static Logger log =
        Logger.getLogger("org.dralevik.backbeat");

    /**
     * Closes the given JNDI context, ignoring any failure.
     *
     * @param ic InitialContext, may be null
     */
    public void closeResources(InitialContext ic) {
        if (ic!=null) {
            // Closing is best effort. Any failure is swallowed so it cannot hide the
            // BackBeatException the caller is about to throw.
            try {ic.close();} catch (Throwable eatIt) {}
        }
    }

    private Method output;
    private Object target;
    private boolean dataObjectIsTarget = false;
    private Method targetMethod = null;
    private Class targetClass = null;
    private Object targetObject = null;

    public boolean getTargetObjectIsTransient() {
        return targetObjectIsTransient;
    }

    public void setTargetObjectIsTransient(boolean aTargetObjectIsTransient) {
        this.targetObjectIsTransient = aTargetObjectIsTransient;
    }

    public Method getOutput() {
        return output;
    }

    public void setOutput(Method aOutput) {
        this.output = aOutput;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object aTarget) {
        this.target = aTarget;
    }

    public Method getTargetMethod() {
        return targetMethod;
    }

    public void setTargetMethod(Method aTargetMethod) {
        this.targetMethod = aTargetMethod;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class aTargetClass) {
        this.targetClass = aTargetClass;
    }

    public Object getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(Object aTargetObject) {
        this.targetObject = aTargetObject;
    }

    /**
     * Sets 'targetObject' to <code>inTargetObject</code> and looks up
     * <code>targetMethodName</code> so that at runtime
     * <code>targetMethodName</code> (Object) will be invoked.  Sets 'targetObjectIsTransient'
     * to false since the user presumably already has a valid instance of the target class.
     * @param inTargetObject
     */
    public MethodOutputConduit(Object inTargetObject) throws BackBeatException {
        InitialContext ic = null;
        String targetMethodName = null;

        // set up -- connect to JNDI, etc.
        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain JNDI initial context -- probably means that App Server is down";
            log.log(Level.SEVERE, err, ne);
            throw new BackBeatException(err, ne); // fatal
        }
        // these MUST be defined
        try {
            // Required entry. The bound value must be a String naming the method.
            targetMethodName = (String) ic.lookup(TARGET_METHOD_NAME_KEY);
        } catch (NamingException ne) {
            String err =
                "no " + TARGET_METHOD_NAME_KEY + " found in JNDI context.  " +
                "Please check your deployment descriptor";
            log.log(Level.SEVERE, err, ne);
            closeResources(ic);
            throw new BackBeatException(err, ne);
        }
        // invoke on given parameter
        setTargetObjectIsTransient(false); 
        // inTargetObject must be non-null. Its runtime class, not a declared type, decides where
        // the method is looked up.
        setTargetClass(inTargetObject.getClass());
        setTargetObject(inTargetObject);
        try {
            // getDeclaredMethod sees only methods declared directly on that class, not inherited
            // ones. The single parameter must be exactly Object, so a method taking String or
            // another type is not found.
            setTargetMethod(getTargetClass().getDeclaredMethod(targetMethodName, new Class[] {Object.class}));
        } catch (SecurityException ex1) {
            String err =
                "SecurityException when trying to find method " + targetMethodName + " in class " +
                getTargetClass().getName();
            log.log(Level.SEVERE, err, ex1);
            closeResources(ic);
            throw new BackBeatException(err, ex1);
        } catch (NoSuchMethodException ex1) {
            String err =
                "no method " + targetMethodName + "(java.lang.Object) found in class " +
                getTargetClass().getName();
            log.log(Level.SEVERE, err, ex1);
            closeResources(ic);
            throw new BackBeatException(err, ex1);
        }
        // clean up
        closeResources(ic);
    }

    /**
     * default ctor -- upon instantiation a user expects Backbeat to create just about whatever is needed
     * for fulfilling the conduit's contract with the MDP.
     */
    public MethodOutputConduit() throws BackBeatException {
        InitialContext ic = null;
        String targetMethodName = null;
        String targetClassName = null;
        String dataObjectIsTargetString = null;

        // set up -- connect to JNDI, etc.
        try {
            ic = new InitialContext();
        } catch (NamingException ne) {
            String err = "Unable to obtain JNDI initial context -- probably means that App Server is down";
            log.log(Level.SEVERE, err, ne);
            throw new BackBeatException(err, ne); // fatal
        }
        // these MUST be defined
        try {
            // Both the method name and the class name are required. A missing one closes the
            // context and fails construction.
            targetMethodName = (String) ic.lookup(TARGET_METHOD_NAME_KEY);
        } catch (NamingException ne) {
            String err =
                "no " + TARGET_METHOD_NAME_KEY + " found in JNDI context.  " +
                "Please check your deployment descriptor";
            log.log(Level.SEVERE, err, ne);
            closeResources(ic);
            throw new BackBeatException(err, ne);
        }
        try {
            targetClassName = (String) ic.lookup(TARGET_CLASS_NAME_KEY);
        } catch (NamingException ne) {
            String err =
                "no " + TARGET_CLASS_NAME_KEY + " found in JNDI context.  " +
                "Please check your deployment descriptor.";
            log.log(Level.SEVERE, err, ne);
            closeResources(ic);
            throw new BackBeatException(err, ne);
        }
        // may not be defined
        // check for the 'transient state' entry -- defaults to false if it can't be found
        String transientFlagAsString = null;
        try {
            transientFlagAsString = (String) ic.lookup(TARGET_OBJECT_IS_TRANSIENT_KEY);
        } catch (NamingException ex2) {
            String info = TARGET_OBJECT_IS_TRANSIENT_KEY + " not specified, setting to false";
            log.info(info);
            transientFlagAsString = "false";
        }
        // A missing entry was already turned into "false". Any value other than a case-insensitive
        // "true" also yields false.
        if ("true".equalsIgnoreCase(transientFlagAsString)) {
            setTargetObjectIsTransient(true);
        } else {
            setTargetObjectIsTransient(false);
        }
        // set the 'dataObjectIsTarget' behavior flag
        // if the entry can't be found, default to false
        try {
            dataObjectIsTargetString = (String) ic.lookup(DATA_OBJECT_IS_TARGET_KEY);
        } catch (NamingException ne) {
            String info = "data-object-is-target not found in JNDI, assuming 'false'";
            log.info(info);
            dataObjectIsTargetString = "false";
        }
        // Same rule as the transient flag: only a case-insensitive "true" gives true, and null
        // gives false.
        dataObjectIsTarget = (new Boolean(dataObjectIsTargetString)).booleanValue();
        // get a handle to the class
        try {
            // The class is resolved through this class's own loader, so it must be visible to it.
            setTargetClass(Class.forName(targetClassName));
        } catch (ClassNotFoundException ex) {
            String err =
                "No class named " + targetClassName + " found in CLASSPATH.  " +
                "Please check your CLASSPATH and your deployment descriptor and try again";
            log.log(Level.SEVERE, err, ex);
            closeResources(ic);
            throw new BackBeatException(err, ex);
        }
        // check that target method exists, assume fulfills method signature contract.
        // if target doesn't exist we will raise an exception
        try {
            // Checked before any instance exists, so a bad method name fails construction and
            // never reaches the first message.
            setTargetMethod(getTargetClass().getDeclaredMethod(targetMethodName, new Class[] {Object.class}));
        } catch (SecurityException ex1) {
            String err = "SecurityException when trying to find method " + targetMethodName + " in class " +
                targetClassName;
            log.log(Level.SEVERE, err, ex1);
            closeResources(ic);
            throw new BackBeatException(err, ex1);
        } catch (NoSuchMethodException ex1) {
            String err =
                "no method " + targetMethodName + "(java.lang.Object) found in class " +
                targetClassName;
            log.log(Level.SEVERE, err, ex1);
            closeResources(ic);
            throw new BackBeatException(err, ex1);
        }
        // try to create an instance of the class by using its default ctor only if required
        if ((!targetObjectIsTransient) && (!dataObjectIsTarget)) {
            try {
                // Requires an accessible no-argument constructor. Any exception that constructor
                // throws propagates out of newInstance.
                setTargetObject(getTargetClass().newInstance());
            } catch (IllegalAccessException ex3) {
                String err = "IllegalAccessException when instantiating an object of type " + targetClassName;
                log.log(Level.SEVERE, err, ex3);
                closeResources(ic);
                throw new BackBeatException(err, ex3);
            } catch (InstantiationException ex3) {
                String err = "InstantiationException when instantiating an object of type " + targetClassName;
                log.log(Level.SEVERE, err, ex3);
                closeResources(ic);
                throw new BackBeatException(err, ex3);
            }
        } else {
            setTargetObject(null);
        }
        // clean up
        closeResources(ic);
    }
    

    public Object writeObject(Object data) throws BackBeatException { return null; }
    public void close() { }

    // logic:
    // 1. if targetobjectistransient is true and data_object_is_target is false
    //    instantiate target object using default ctor
    // 2. else if data_object_is_target is true
    //    target object is data object
    // 3. invoke target method on target object passing in object
    //
    // this method always passes an Object parameter to the underlying method
    /**
     * <p>
     * Writes incoming <code>data</code> into first parameter of underlying method
     * which it invokes.
     * </p><p>
     * This method attempts to invoke the target method on the object installed in
     * 'targetObject' member variable passing through <code>data</code>.
     * </p>
     * @param data
     * @return Object
     * @exception BackBeatException
     */
    public Object writeData(Object data) throws BackBeatException {
        Object target;

        // check for nulls
        if (data==null) {
            // Null data is only logged and is still passed on. When the data object is the target,
            // null data leads to the "Target object is null" failure below.
            String info = "MethodOutputConduit.writeData was passed a null data object";
            log.info(info);
        }
        // Rule 1
        if ((targetObjectIsTransient) && (!dataObjectIsTarget)) {
            try {
                // The new instance replaces targetObject and stays there until the next call
                // replaces it.
                setTargetObject(getTargetClass().newInstance());
            } catch (IllegalAccessException ex3) {
                String err = "IllegalAccessException when instantiating an object of type " + getTargetClass().getName();
                log.log(Level.SEVERE, err, ex3);
                throw new BackBeatException(err, ex3);
            } catch (InstantiationException ex3) {
                String err = "InstantiationException when instantiating an object of type " + getTargetClass().getName();
                log.log(Level.SEVERE, err, ex3);
                throw new BackBeatException(err, ex3);
            }
        } else if (dataObjectIsTarget) { // Rule 2
            // target object is data object
            setTargetObject(data);
        }
        // if target object exists, then invoke method on it
        target = getTargetObject();
        // targetObject is null only when the data object is the target and the data is null, or
        // when a setter cleared it.
        if (target!=null) {
            try {
                // The method receives the data as its one argument, even when the data is also the
                // receiver. Its return value is passed back, and a void method yields null.
                return getTargetMethod().invoke(target, new Object[] {data});
            } catch (IllegalAccessException iae) {
                String err = "IllegalAccessException when invoking method " + getTargetMethod().getName() + " of class " +
                    getTargetClass().getName();
                log.log(Level.SEVERE, err, iae);
                throw new BackBeatException(err, iae);
            } catch (InvocationTargetException ite) {
                // The cause is the exception the target method threw. It is logged directly, while
                // the wrapper is kept as the cause of the BackBeatException.
                Throwable orig = ite.getCause();
                String err = "method " + getTargetMethod().getName() + " of class " + getTargetClass().getName() +
                    " threw an exception: " + orig.toString();
                log.log(Level.SEVERE, err, orig);
                throw new BackBeatException(err, ite);
            }
        } else {
            String err = "Target object is null, cannot fulfill request";
            log.log(Level.SEVERE, err);
            throw new BackBeatException(err);
        }
    }
}
