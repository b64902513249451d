package org.dralevik.monk;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates information about one attribute to be read from
 * the search tree config file.<br>
 * In particular, information is available about the XML name of
 * the attribute, its name in the calling Java class (for use in
 * reflection calls), its Java class and the Java classes's name.
 */
public class Attribute {

    /** Global project logger */
    private static final Logger log = Logger.getLogger("org.dralevik.monk");

    /** The name of the attribute in the XML file */
    private String xmlName = null;

	/** The name of the Java attribute */
	private String javaName = null;

    /** The name of the Java class containing this attribute name */
    private String javaClassName = null;

    /** A string representing the name of the setter of this attribute */
    private String setterName = null;

    /**
     * Determine if this attribute references a Java literal or a
     *   leaf value to be fetched by reflection. It is stored internally as
     * a <TT>String</TT> holding "true" or "false".
     */
    private String literal = "false";

    /** The JavaClass object containing this attribute's class */
    private Class javaClass = null;

    /**
     * Returns the XML name of the value for this leaf attribute
     *
     * @return the XML name of the value for this leaf attribute
     */
    public String getXmlName() {
        return this.xmlName;
    }

    /**
     * Sets the XML name of the value for this leaf attribute
     *
     * @param aXmlName the new XML nmae to set
     */
    public void setXmlName(String aXmlName) {
        this.xmlName = aXmlName;
    }

    /**
     * Retrieves the Java name of this attribute.
     *
     * @return the Java name of this attribute, or <TT>null</TT> if not yet set.
     */
    public String getJavaName() {
        return this.javaName;
    }

    /**
     * Sets the Java name of this attribute to the new value provided.<br>
     * After calling this method, getJavaName() will return this new value.
     *
     * @param aJavaName the new value for the Java name of this attribute.
     */
    public void setJavaName(String aJavaName) {
        this.javaName = aJavaName;
    }

    /**
     * Returns the Java class name for the attribute
     *
     * @return the Java class name of this attribute
     */
    public String getJavaClassName() {
        return javaClassName;
    }

    /**
     * Sets the name of the java class for this attribute.
     *
     * @param aJavaClassName the new value for the Java class name of this attribute.
     */
    public void setJavaClassName(String aJavaClassName) {
        // The name is stored before the class lookup. If the lookup fails, the name stays set
        // while javaClass keeps its earlier value, and the caller gets an unchecked
        // IllegalStateException.
        this.javaClassName = aJavaClassName;
        try {
            // Class.forName resolves the fully qualified name given, so a simple name without its
            // package is not found.
            Class foundClass = Class.forName(javaClassName);
            this.setJavaClass(foundClass);
        }
        catch(ClassNotFoundException CNFE) {
            String err = "Class '" + aJavaClassName + "' not found";
            log.log(Level.SEVERE, err);
            throw new IllegalStateException(err);
        }
    }

    /**
     * Returns the name of the setter used to set this attribute
     *
     * @return the name of the setter used to set this attribute
     */
    public String getSetterName() {
        return setterName;
    }

    /**
     * Sets the name of the setter used to set this attribute
     *
     * @param aSetterName the setter name used to set this attribute
     */
    public void setSetterName(String aSetterName) {
        this.setterName = aSetterName;
    }

    /**
     * Returns whether or not this attribute was specified as a
     * literal... In this case, getXMLName contains the entire Java
     * statement for this leaf of the tree...
     *
     * @return flag indicating whether this attribute was a literal
     */
    public String getLiteral() {
        return this.literal;
    }

    /**
     * Sets the literal flag for this attribute (TRUE means this
     * value is not to be fetched by a method call, but is to be used
     * to create the whole search criteria)
     *
     * @param aLiteral flag indicating whether this attribute is a literal value
     */
    public void setLiteral(String aLiteral) {
        // Any call here also sets javaClass to String, whatever the flag's value, replacing a
        // class set by setJavaClassName. Whichever of the two setters runs last decides javaClass.
        this.literal = aLiteral;
        // A null flag throws here, because getClass() is called on the stored value.
        setJavaClass(literal.getClass());
    }

    /**
     * Returns the Java class of the current attribute
     *
     * @return the Java class of the current attribute
     */
    public Class getJavaClass() {
        return this.javaClass;
    }

    /**
     * Sets the Java class for this attribute
     *
     * @param aJavaClass the new Java class for this attribute
     */
    public void setJavaClass(Class aJavaClass) {
        this.javaClass = aJavaClass;
    }

    /**
     * Tell if the attribute is a literal or not
     *
     * @return true if the attribute is a literal value, false if not
     */
    public boolean isLiteral() {
        // Only "true" in any letter case counts as a literal. A null value or any other text means
        // not literal.
        return (literal != null && literal.equalsIgnoreCase("true"));
    }

    /** Whether this instance contains a mandatory statement. */
    private Boolean mandatory = new Boolean("false");

    /**
     * Returns <tt>true</tt> if this attribute was declared mandatory or not.
     *
     * @return  <tt>true</tt> if this attribute was declared mandatory or not.
     */
    public Boolean isMandatory() {

        // The Boolean is returned as stored, so it is null if setMandatory was given null. Callers
        // that unbox it need to handle that case.
        return this.getMandatory();
    }

    /**
     * @return Returns the mandatory.
     */
    public Boolean getMandatory() {
        return this.mandatory;
    }

    /**
     * @param aMandatory The mandatory to set.
     */
    public void setMandatory(Boolean aMandatory) {
        this.mandatory = aMandatory;
    }
}   // End of class Attribute
