package org.dralevik.backbeat.bandstand;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runtime Services
 *
 */
abstract public class Bandstand {

    /**
     * Logging instance shared by all Bandstands
     */
    protected static Logger log = Logger.getLogger("org.dralevik.backbeat.bandstand");

    public static Logger getLog() {
        return log;
    }

    /**
     * Replaces the logger for every Bandstand subclass, since they all share this static field.
     */
    public static void setLog(Logger theLog) {
        log = theLog;
    }

    abstract public Object lookup(String name);

    abstract public void looky();

    /**
     * Create a Bandstand for the designated environment type.
     */
    public static Bandstand create(String envName) throws InstantiationException {
        Class bandstandClass;
        // For envName "J2EE" this gives org.dralevik.backbeat.bandstand.J2EEBandstand; case must
        // match exactly.
        String fullName = Bandstand.class.getPackage().getName() + "." + envName + "Bandstand";
        try {
            bandstandClass = Class.forName(fullName);
            // The class needs a public no-argument constructor.
            return (Bandstand) bandstandClass.newInstance();
        } catch (ClassNotFoundException cnfe) {
            String err = "Unable to find Bandstand class \"" + fullName + "\"";
            log.log(Level.SEVERE, err, cnfe);
            throw new InstantiationException(err);
        } catch (Throwable t) {
            String err = t.getClass().getName() + " when trying to construct a \"" + fullName + "\"";
            log.log(Level.SEVERE, err, t);
            throw new InstantiationException(err);
        }
    }

    /**
     * This is a very simple mechanism where we count up looking for stuff...
     * e.g. a lookup of "passage" will try to return "passage-1", "passage-2" ...
     * until we have no more objects to return.... they come back as an ordered Collection.
     */
    abstract public Collection<String> orderedLookup(String baseName);
}
