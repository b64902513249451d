/*
 * Holds rendering metadata for one bean class: the element name, the property descriptors to write
 * as attributes or as child elements, a collection flag, and a per-name cache of subordinate
 * infos. The add methods taking a String resolve the name against objectClass through
 * java.beans.Introspector and silently ignore names that do not match. The add methods taking a
 * PropertyDescriptor reject null. XMLFactory reads the element name, both descriptor collections
 * and isCollection while rendering.
 */
package org.dralevik.monk;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends SimpleBeanInfo, though none of SimpleBeanInfo's methods are overridden in this class.
 */
public class XMLInfo extends SimpleBeanInfo {
    
    /**
     * the desired name of the element.
     */
    private String elementName = null;
    /**
     * property descriptors of the properties that are to be rendered as elements.
     */
    private Collection elements = new ArrayList();
    /**
     * property descriptors of the properties that are to be rendered as attributes.
     */
    private Collection attributes = new ArrayList();
    
    /**
     * When true, XMLFactory iterates an array, Collection or Map instance instead of reading its
     * bean properties; isCollection and getTreatAsCollection both return it.
     */
    private boolean treatAsCollection = false;
    
    /**
     * Required by the name-based add methods; while it is null, getPropertyDescriptor returns null
     * and those methods add nothing.
     */
    private Class objectClass = null;
    
    /**
     * XMLInfo objects for named subordinate children, filled lazily by
     * getXMLInfo(String, Object).
     */
    
    private Map subordinates = new HashMap();
    
    
    public XMLInfo(Class inClass) {
        
        setObjectClass(inClass);
        
    }
    
    /**
     * Leaves objectClass null, so adding properties by name has no effect until setObjectClass is
     * called.
     */
    public XMLInfo() {
    }
    
    
    public String getElementName() {
        return elementName;
    }
    
    public void setElementName(String aElementName) {
        this.elementName = aElementName;
    }
    
    public Collection getElements() {
        return elements;
    }
    
    /**
     * Stores the given collection itself, so later changes made through the caller's reference
     * show up here.
     */
    public void setElements(Collection aElements) {
        this.elements = aElements;
    }
    
    public Collection getAttributes() {
        return attributes;
    }
    
    public void setAttributes(Collection aAttributes) {
        attributes = aAttributes;
    }
    
    public boolean getTreatAsCollection() {
        return treatAsCollection;
    }
    
    public void setTreatAsCollection(boolean aTreatAsCollection) {
        this.treatAsCollection = aTreatAsCollection;
    }
       
    public Map getSubordinates() {
        return subordinates;
    }

    public void setSubordinates(Map aSubordinates) {
        this.subordinates = aSubordinates;
    }
    
    
    public String toXML(Object inObject) throws ClassCastException {
        
        return null;
        
    }
    
    /**
     * An unknown name is ignored without error. With the default ArrayList, adding the same name
     * twice makes the attribute render twice.
     */
    public void addAttribute(String inName) throws XMLInfoException {
        
        PropertyDescriptor desc = getPropertyDescriptor(inName);
        
        if (desc != null) {
            getAttributes().add(desc);
        }
        
    }
    
    public void addAttribute(PropertyDescriptor inProperty) throws XMLInfoException {
        
        if (null == inProperty) {
            throw new XMLInfoException("addAttribute cannot add a null PropertyDescriptor");
        }
        
        getAttributes().add(inProperty);
        
    }
    
    public void addElement(PropertyDescriptor inProperty) throws XMLInfoException {
        
        if (null == inProperty) {
            throw new XMLInfoException("addElement cannot add a null PropertyDescriptor");
        }
        
        getElements().add(inProperty);
        
    }
    
    public void addElement(String inName) throws XMLInfoException {
        
        PropertyDescriptor desc = getPropertyDescriptor(inName);
        
        if (desc != null) {
            getElements().add(desc);
        }
        
        
    }
    
    /**
     * Does a linear search over every descriptor of the class and its superclasses, so the
     * inherited "class" property can be matched too. An introspection failure looks the same as a
     * missing name.
     */
    public  PropertyDescriptor getPropertyDescriptor(String inName) {
        
        Class oc = getObjectClass();
        
        if (null == oc) {
            // the object class is not set, therefore there is nothing to look up
            return null;
            
        }
       
        
        try {
            PropertyDescriptor[] descs = Introspector.getBeanInfo(getObjectClass()).getPropertyDescriptors();
            
            for (int i = 0; i < descs.length; i++) {
                
                if (descs[i].getName().equals(inName)) {
                    return descs[i];
                }
            }
            
            
            return null;
            
        }
        catch (IntrospectionException IE) {
            // an introspection failure is treated as 'no such property'
            return null;
        }
        
    }
    
    public Class getObjectClass() {
        return objectClass;
    }
    public void setObjectClass(Class aObjectClass) {
        objectClass = aObjectClass;
    }
    
    /**
     * The first call for a name fixes the info from that object's class; later calls return the
     * cached entry whatever inObject is. A null lookup result is cached as null, so the next call
     * looks it up again.
     */
    public XMLInfo getXMLInfo(String inSubordinateName, Object inObject) throws XMLInfoException {
       
    	XMLInfo subordinate = (XMLInfo)getSubordinates().get(inSubordinateName);
        
        if (null == subordinate) {
        	subordinate = XMLIntrospector.getXMLInfo(inObject.getClass());
            getSubordinates().put(inSubordinateName, subordinate);
        }
        
        return subordinate;
        
    }
    
    public boolean isCollection() {
        return treatAsCollection;
    }
       
    
    /**
     * True when this info's class is the same as, or a subtype of, the other info's class. For
     * example, an Integer info equals a Number info but not the reverse. When either class is
     * null, only the same instance counts as equal.
     */
    public boolean equals(Object inRHS) {
        
        if (null == inRHS) {
            return false;
        }
        
        if (! (inRHS instanceof XMLInfo)) {
            return false;
        }
        
        XMLInfo rhs = (XMLInfo)inRHS;
        XMLInfo lhs = this;
        
        Class rhsClass = rhs.getObjectClass();
        Class lhsClass = lhs.getObjectClass();
        
        if (rhsClass == null || lhsClass == null) {
            return rhs == lhs;
        }
        
        return (rhsClass.isAssignableFrom(lhsClass));
                
        
    }
    
   
    
}
