/*
 * Holds a composition's name, description and environment name, the Bandstand built for that
 * environment, and an ordered list of Passages. The constructor checks the environment name
 * against Environments and then creates the Bandstand through Bandstand.create, so construction
 * fails for an unsupported environment. Playing threads one context object through every passage
 * in list order.
 */
package org.dralevik.backbeat.composition;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.backbeat.bandstand.Bandstand;
import org.dralevik.backbeat.bandstand.Environments;

/**
 * This class represents a composition
 *
 */
public class Composition {

    private List<Passage> passages;

    public List<Passage> getPassages() {
        // Created on first access and again after setPassages(null), so getPassages never returns
        // null.
        if (passages == null) {
            passages = new ArrayList<Passage>();
        }
        return passages;
    }

    public void setPassages(List<Passage> thePassages) {
        passages = thePassages;
    }

    /**
     * Logging instance shared by all Compositions.
     */
    protected static final Logger log = Logger.getLogger("org.dralevik.backbeat.composition");

    public static final Logger getLog() {
        return log;
    }
    public Bandstand bandstand;

    public Bandstand getBandstand() {
        return bandstand;
    }

    public void setBandstand(Bandstand theBandstand) {
        bandstand = theBandstand;
    }
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String theName) {
        name = theName;
    }
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String theDescription) {
        description = theDescription;
    }
    private String envName;

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String theEnvName) {
        envName = theEnvName;
    }

    public Object play(Object context) {
        // With no passages the call logs at SEVERE and hands back the input context unchanged.
        if (getPassages() == null || getPassages().size() == 0) {
            String err = "Precondition 1 failed -- passages is NULL of passages.size() == 0";
            log.log(Level.SEVERE, err);
            return context;
        }
        for (Passage passage : getPassages()) {
            // Each passage's result becomes the next one's input, so with passages A then B,
            // play(x) returns B.play(A.play(x)).
            context = passage.play(context);
        }
        return context;
    }

    public static Composition arrange(Bandstand bandstand, String compositionName) throws BackBeatException {
        return null;
    }

    public Composition(String inName, String inDescription, String inEnvName) throws BackBeatException {
        // valueOf throws IllegalArgumentException for any name other than exactly J2EE, J2SE or
        // SPRING, and NullPointerException for null, and both escape the constructor unwrapped.
        Environments env = Environments.valueOf(inEnvName);
        if (env == null) {
            String err = "Unknown environment \"" + inEnvName + "\"";
            log.log(Level.SEVERE, err);
            throw new InstantiationError(err);
        }
        setName(inName);
        setDescription(inDescription);
        setEnvName(inEnvName);
        try {
            // Establish the Environment for the composition.
            bandstand = Bandstand.create(inEnvName);
        } catch (InstantiationException ex) {
            String err = "InstantiationException when trying to create a Bandstand of type \"" + inEnvName + "\"";
            log.log(Level.SEVERE, err, ex);
            // Failures from Bandstand.create, including a missing class named after the
            // environment, reach the caller as a BackBeatException that keeps the original as its
            // cause.
            throw new BackBeatException(err, ex);
        }

    }

    public String getResource(String key) {
        return "";
    }

    public void setResource(String key, String value) {
    }
}
