package org.dralevik.backbeat.composition;

import java.util.logging.Logger;

import org.dralevik.backbeat.bandstand.Bandstand;
import org.dralevik.monk.Attribute;

/**
 * Inject initial state into a passage.
 * 
 */
public abstract class Injection extends Attribute {
    // The actual object that will be injected.

    private Object actualManifestation;

    /**
     * Starts null; nothing in this class derives it from stringManifestation.
     */
    public Object getActualManifestation() {
        return actualManifestation;
    }

    public void setActualManifestation(Object theActualManifestation) {
        actualManifestation = theActualManifestation;
    }
    // the name of the setter...

    private String setterName;

    /**
     * Overrides Attribute's accessor, backed by this class's own field.
     */
    @Override
    public String getSetterName() {
        return setterName;
    }

    @Override
    public void setSetterName(String theSetterName) {
        setterName = theSetterName;
    }
    // An unresolved string-based  representation of the value of the injection.

    private String stringManifestation;

    public String getStringManifestation() {
        return stringManifestation;
    }

    public void setStringManifestation(String theStringManifestation) {
        stringManifestation = theStringManifestation;
    }

    /**
     * Logging instance shared by all Injections.
     */
    protected static Logger log = Logger.getLogger("org.dralevik.backbeat.composition");

    public static Logger getLog() {
        return log;
    }

    abstract public void injectInto(Object target, Bandstand bandstand);

    /**
     * Stores only the setter name and the unresolved string; actualManifestation must be set
     * separately before injectInto.
     */
    public Injection(String inSetterName, String inValue) {
        super();
        setterName = inSetterName;
        stringManifestation = inValue;
    }
}
