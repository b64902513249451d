package org.dralevik.backbeat.composition;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.dralevik.backbeat.bandstand.Bandstand;

/**
 * Inject an initial value into a target's state through its setter.
 * 
 */
public abstract class EnvVarInjection extends Injection {

    /**
     * Inject the actual manifestation into the target through the named setter.
     * @param target The target of the injection.
     * @param bandstand The Bandstand being used.
     */
    @Override
    public void injectInto(Object target, Bandstand bandstand) {
        Method setter = null;
        // Requires actualManifestation to be non-null before this call.
        Class injectionClass = getActualManifestation().getClass();
        try {
            // getMethod matches only public setters whose parameter is exactly the value's runtime
            // class; a supertype or primitive parameter is not found.
            setter = target.getClass().getMethod(getSetterName(), new Class[]{injectionClass});
            setter.invoke(target, new Object[]{getActualManifestation()});
        } catch (Throwable t) {
            String err = t.getClass().getName() + " when trying to inject a " +
                    injectionClass.getName() + " into an object of type " + target.getClass().getName();
            log.log(Level.SEVERE, err, t);
        }

    }

    public EnvVarInjection(String inSetterName, String inStringManifestation) {
        super(inSetterName, inStringManifestation);
    }
}
