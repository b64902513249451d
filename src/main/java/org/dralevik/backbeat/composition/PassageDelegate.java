package org.dralevik.backbeat.composition;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.backbeat.bandstand.Bandstand;

/**
 * A Passage is a way of sequencing some arbitrary action into a composition.
 * <p>
 * It is implemented by having a simple POJO play-able instance that can be exercised.
 * This object is injected with some instances and a BandStand that allows it to have an execution context.
 *
 */
public class PassageDelegate implements Passage {

    // The wrapped object that will actually play the roll.
    private Object wrapped;

    public Object getWrapped() {
        return wrapped;
    }

    public void setWrapped(Object theWrapped) {
        wrapped = theWrapped;
    }

    /**
     * Logging instance shared by all PassageDelegates.
     */
    private static Logger log = Logger.getLogger("org.dralevik.backbeat.composition");

    public static Logger getLog() {
        return log;
    }
    private Bandstand bandstand;

    public Bandstand getBandstand() {
        return bandstand;
    }

    public void setBandstand(Bandstand theBandstand) {
        bandstand = theBandstand;
    }
    private Collection<Injection> resources;

    public Collection<Injection> getResources() {
        return resources;
    }

    public void setResources(Collection<Injection> theResources) {
        resources = theResources;
    }
    // The method to invoke when "playing" the roll....

    private String methodName;

    public String getMethodName() {
        return methodName;
    }

    /**
     * Not checked here; an unknown name fails only when play runs.
     */
    public void setMethodName(String theMethodName) {
        methodName = theMethodName;
    }

    private String methodArgTypeName;

    public String getMethodArgTypeName() {
        return methodArgTypeName;
    }

    public void setMethodArgTypeName(String theMethodArgTypeName) {
        methodArgTypeName = theMethodArgTypeName;
        try {
            // Resolves immediately; an unknown name throws IllegalStateException and leaves
            // methodArgType unchanged, though methodArgTypeName already holds the new value.
            setMethodArgType(Class.forName(methodArgTypeName));
        } catch (Throwable t) {
            String err = "Unable to create a class named \"" + methodArgTypeName + "\"";
            log.log(Level.SEVERE, err, t);
            throw new IllegalStateException(err, t);
        }
    }

    /**
     * Always answers 0; setOrder stores nothing.
     */
    public int getOrder() {
        return 0;
    }

    public void setOrder(int newValue) {
    }
    private Class methodArgType;

    public Class getMethodArgType() {
        return methodArgType;
    }

    public void setMethodArgType(Class theMethodArgType) {
        methodArgType = theMethodArgType;
    }

    public PassageDelegate(Object inWrapped) {
        setWrapped(inWrapped);
    }

    /**
     * Builds the wrapped instance by reflection, so the class needs an accessible no-argument
     * constructor; any failure, including one from that constructor, becomes
     * IllegalStateException.
     */
    public PassageDelegate(String inName, String inOrder, String inPassageClassName) {
        Class passageClass = null;
        try {
            passageClass = Class.forName(inPassageClassName);
            Object instance = passageClass.newInstance();
            setWrapped(instance);
        } catch (Throwable t) {
            String err = t.getClass().getName() + "when trying to create class \"" +
                    inPassageClassName + "\"";
            log.log(Level.SEVERE, err, t);
            throw new IllegalStateException(err, t);
        }

    }

    /**
     * Inject each injection into this delegate, in the order of the collection.
     * @param injections The injections to apply, each using the current Bandstand.
     */
    public void setInjections(Collection<Injection> injections) {
        // Each injection targets this delegate, not the wrapped object, so setters are looked up
        // on PassageDelegate; a null collection throws NullPointerException.
        for (Injection injection : injections) {
            injection.injectInto(this, getBandstand());
        }
    }

    /**
     * Play the role. :)
     * @param history the lyrics to use as the basis of the note(s) played.
     */
    public Object play(Object history) {
        Method player = null;
        // Without an argument type the method must declare an Object parameter; e.g. play(String)
        // is found only after setMethodArgTypeName("java.lang.String").
        Class argType = getMethodArgType();
        if (argType == null) {
            argType = Object.class;
        }
        try {
            // getMethod finds only public methods, matched by exact parameter type.
            player = getWrapped().getClass().getMethod(getMethodName(), new Class[]{argType});
            return player.invoke(getWrapped(), new Object[]{history});
        } catch (Throwable t) {
            String err = new StringBuilder().append(t.getClass().getName()).append(" when invoking method \"").append(
                    getMethodName()).append("\" ").append("on object of class \"").append(getWrapped().getClass()).append("\" ").append(
                    "with argument of type \"").append(history.getClass().getName()).append("\"").toString();
            log.log(Level.SEVERE, err, t);
            throw new IllegalStateException(err, t);
        }
    }

    public Object getImplementation() {
        // Answer the wrapped instance, or this when nothing is wrapped.
        Object impl = getWrapped();
        if (impl == null) {
            return this;
        }
        return impl;
    }
}
