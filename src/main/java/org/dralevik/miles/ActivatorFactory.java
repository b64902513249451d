/*
 * Builds an Activator from a class name: it loads the class, makes an instance through its
 * no-argument constructor, then binds it to a subject class. Each failure is logged and rethrown
 * as IllegalStateException with its cause.
 */
package org.dralevik.miles;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivatorFactory {
    private static final Logger log = Logger.getLogger("org.dralevik.miles");

    /**
     * A null name is rejected before any loading; a null inSubject makes setSubject throw
     * IllegalStateException, which passes straight out.
     */
    public static Activator create(String activatorClassName, Class inSubject) throws IllegalStateException {
        if (null == activatorClassName) {
            String ixnay = "you must supply a non-null activator class name";
            log.log(Level.WARNING, ixnay);
            throw new IllegalStateException(ixnay);
        }

        Activator answer = null;
        Class answerClass = null;

        try {
            // Loads and initializes the class through this class's loader.
            answerClass = Class.forName(activatorClassName);
        } catch (ClassNotFoundException ex) {
            String err = "ClassNotFoundException from Class.forName(\"" + activatorClassName + "\")";
            log.log(Level.SEVERE, err, ex);
            throw new IllegalStateException(err, ex);
        }
        try {
            // The class needs an accessible no-argument constructor. setSubject then reflects over
            // inSubject, filling the activator's dnAnnotations map keyed by each annotated
            // method's dnName.
            answer = (Activator)answerClass.newInstance();
            answer.setSubject(inSubject);
        } catch (IllegalAccessException illegalAccess) {
            String err = "IllegalAccessException when invoking '" + answerClass.getName() + ".newInstance()'";
            log.log(Level.SEVERE, err, illegalAccess);
            throw new IllegalStateException(err, illegalAccess);
        } catch (InstantiationException instantiation) {
            String err = "InstantiationException when invoking '" + answerClass.getName() + ".newInstance()'";
            log.log(Level.SEVERE, err, instantiation);
            throw new IllegalStateException(err, instantiation);
        }

        if (!(answer instanceof Activator)) {
            String no = "Expected an Activator subclass, but you supplied a '" + answer.getClass().getName() + "'";
            log.log(Level.WARNING, no);
            throw new IllegalStateException(no);
        }

        return answer;
    }
}
