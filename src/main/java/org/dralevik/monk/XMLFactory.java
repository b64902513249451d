/*
 * Renders an object as indented XML text, using the XMLInfo that XMLIntrospector supplies for each
 * runtime class. Both public createXML entry points go through the private createXML(Object, int).
 * When the info is flagged as a collection and the object is an array, Collection or Map, that
 * method wraps the members in a "name-collection" element and recurses into each member. Otherwise
 * it hands off to the four-argument createXML. That method writes bean properties as quoted
 * attributes and renders each element property as a child, one indent level deeper. All
 * indentation comes from one shared static tab string, which tabs() can grow in place.
 */
package org.dralevik.monk;

import java.beans.PropertyDescriptor;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * from an XMLInfo object, builds XML.
 *
 */
public class XMLFactory {                         
  
    /**
     * Shared indent buffer. tabs() returns a prefix of it and doubles it in place when a deeper
     * indent is asked for, so the grown string persists across calls.
     */
    private static String wholeLottaTabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
    
    public static String getWholeLottaTabs() {
        return wholeLottaTabs;
    }
    /**
     * Replaces the buffer used by every later tabs() call, including those already recursing
     * elsewhere in the class.
     */
    public static void setWholeLottaTabs(String aWholeLottaTabs) {
        wholeLottaTabs = aWholeLottaTabs;
    }
    
    /**
     * Receives a warning for each property without a getter and a SEVERE record for each
     * non-XMLInfoException wrapped by the four-argument createXML.
     */
    private static final Logger log = Logger.getLogger("org.dralevik.monk");
    public static Logger getLog() {
        return log;
    }
        
    
    /**
     * Starts at indent level zero; a null object yields null rather than an exception.
     */
    public static String createXML(Object inObject) throws XMLInfoException {
        return createXML(inObject, 0);
    }
    
    /**
     * PrintWriter.close also closes dest, so the caller cannot write to the stream afterwards. A
     * null object makes println write the text "null".
     */
    public static void createXML(Object inObject, OutputStream dest) throws XMLInfoException {
        String prelim = createXML(inObject, 0);
        PrintWriter pw = new PrintWriter(dest);
        pw.println(prelim);
        pw.close();
    }
    
    
    /**
     * Returns null for a null object and throws when the runtime class has no XMLInfo. Only this
     * path and its recursion emit the "-collection" suffix on wrapper elements.
     */
    private static String createXML(Object inObject, int indentLevel) throws XMLInfoException {
        if (inObject == null) {
            return null;
        }
        
        XMLInfo outermost = XMLIntrospector.getXMLInfo(inObject.getClass());
        if (outermost == null) {
            throw new XMLInfoException("Unable to get XMLInfo for " + inObject.getClass().getName());
        }
        // Both tests are needed: the info must ask for collection handling, and the runtime object
        // must actually be iterable as an array, Collection or Map.
        if (outermost.isCollection() && 
            (isMap(inObject) || isCollection(inObject) || isArray(inObject))
            ) {
            
            Iterator memberIter = null;
            
            XMLInfo previousEncounter = null;
                
            // The enclosing condition guarantees one of the three kinds, so the final else only
            // ever sees a Map. Its members are Map.Entry objects, so the entry class itself needs
            // an XMLInfo.
            if (isArray(inObject) ) {
                memberIter = Arrays.asList( (Object [])inObject).iterator();
            }
            else if (isCollection(inObject)) {
                memberIter = ((Collection)inObject).iterator();
            }
            else {
                memberIter = (((Map)inObject).entrySet().iterator());
            }
            
            StringBuffer answer = new StringBuffer();
            
            previousEncounter = XMLIntrospector.getXMLInfo(inObject.getClass());
            
            if (previousEncounter == null) {
                String err = "Unable to get XMLInfo for first member of inObject";
                throw new XMLInfoException(err);
                
            }
         
            // uses the 'outer' element name
            answer.append(tabs(indentLevel) + "<" + outermost.getElementName() + "-collection\n");
            
            Collection attributes = outermost.getAttributes();
            
            // Puts the attributes on lines of their own below the start tag.
            if (attributes.size() > 0 ) {
                answer.append("\n");
            }
            
            Iterator attrIter = attributes.iterator();
            
            while (attrIter.hasNext() ) {
                PropertyDescriptor currAttr = (PropertyDescriptor) attrIter.next();
                String attrName = currAttr.getName();
                java.lang.reflect.Method getter = currAttr.getReadMethod();
                
                // A property without a getter is skipped silently here. The four-argument
                // createXML instead logs a warning and writes "[null]".
                if (getter != null) {
                    
                    Object attrValue = null;
                    
                    try {
                        // A null argument array invokes the getter with no parameters; checked
                        // reflection failures are rewrapped as XMLInfoException.
                        attrValue = getter.invoke(inObject, null);
                    }
                    catch   (java.lang.reflect.InvocationTargetException ex) {
                        throw new XMLInfoException("InvocationTargetException", ex);
                    }
                    catch (IllegalArgumentException ex) {
                        throw new XMLInfoException("IllegalArgumentException", ex);
                    }
                    catch (IllegalAccessException ex) {
                        throw new XMLInfoException("IllegalAccessException", ex);
                    }
                    
                    // Null values are left out entirely. For example, a value 3 for "size" at
                    // indent 0 adds a tab, then size = "3", then a newline.
                    if (attrValue != null) {
                        String attrStr = attrValue.toString();
                        answer.append(
                                tabs(indentLevel  + 1 ) + attrName 
                                + " = " + "\"" + escapeAttr(attrStr) + "\"" + "\n");
                         
                    }
                }
                                
            }
            
            // Closes the start tag only after all attributes, so the tag spans several lines, such
            // as "<item-collection", a blank line, the attributes, then ">".
            answer.append(">\n");
            
            while (memberIter.hasNext() ) {
                Object currMember = memberIter.next();
              
                // A null member is skipped; every other member needs an XMLInfo for its runtime
                // class, or the whole collection fails.
                if (currMember == null) {
                    continue;
                }
                XMLInfo currInfo = XMLIntrospector.getXMLInfo(currMember.getClass());
                
                if (currInfo == null) {
                    String err = "Unable to get XMLInfo for member of type "
                    + currMember.getClass().getName();
                    throw new XMLInfoException(err);
                }
                
                // Recurses through the private method, so a member can itself be a flagged
                // collection and gets its own "-collection" wrapper one level deeper.
                answer.append(createXML(currMember, indentLevel + 1 ));
                
            }
            
            
            answer.append(
                    tabs(indentLevel) + 
                    "</" + outermost.getElementName() + "-collection>\n");
            
            return answer.toString();
            
        }
        
        
        // On the non-collection path the class must supply a non-empty element name, because the
        // four-argument method is given it as the instance name.
        String topName = outermost.getElementName();
        
        if ((topName == null) || (topName.length() == 0) ) {
            
            throw new XMLInfoException(inObject.getClass().getName() + " lacks an elementName.");
            
        }
        
        // Passing outermost avoids a second introspector lookup inside the four-argument method.
        return createXML(inObject, outermost, topName, indentLevel);
        
    }
    
    /**
     * inInfo may be null, in which case the info is looked up from the runtime class. A non-null
     * inName overrides the info's element name. Returns null for a null object or when no info can
     * be found.
     */
    public static String createXML(Object inObject, XMLInfo inInfo, String inName, int indentLevel) throws XMLInfoException {
        
        if (inObject == null) {
            return null;
        }
        
        // if the object is an array, a collection, or a map and the
        // XMLInfo says we're okay with this, then we deal with that,
        // otherwise, we just go on
        
        XMLInfo info;
        
        try {
            // This collection form differs from the private one: its wrapper tag is plain inName
            // with no "-collection" suffix, and it writes no attributes.
            if (
                    (inInfo != null && inInfo.isCollection() ) &&
                    (isCollection(inObject) || isArray(inObject) || isMap(inObject))
                    ) {
                
                
                Iterator memberIter = null;
                
                if (isArray(inObject) ) {
                    memberIter = Arrays.asList( (Object [])inObject).iterator();
                }
                else if (isCollection(inObject)) {
                    memberIter = ((Collection)inObject).iterator();
                }
                
                else {
                    memberIter = (((Map)inObject).entrySet().iterator());
                }
                                
                StringBuffer collAnswer = new StringBuffer();
                
                
                // The wrapper element here is named only by inName, so a collection reached
                // without a name cannot be rendered.
                if (
                        (inName == null) || (inName.length() == 0)
                        ) {
                    throw new XMLInfoException("cannot process a collection/array "
                            + "with a null name");
                }
                
                // The start tag is written only when there is a first member, so an empty array,
                // collection or map renders as the empty string rather than as an empty element.
                boolean startTagEmitted = false;
                
                if (memberIter != null) {
                    if  (memberIter.hasNext()) {
                        collAnswer.append(
                                tabs(indentLevel) + 
                                "<" + inName + ">\n");
                        
                        startTagEmitted = true;
                        
                    }
                }
                
                while (memberIter.hasNext() ) {
                    Object currObj = memberIter.next();
                    
                    // Each member goes through the private method, which throws when the member's
                    // class has no XMLInfo; null members come back as null and are dropped.
                    String currAnswer = createXML(currObj, indentLevel + 1);
                    
                    if (currAnswer != null) {
                        // Member output already ends in a newline, so this adds a blank line after
                        // each member.
                        collAnswer.append(currAnswer + "\n");
                    }
                }
                
                // The closing tag is written without indentation or a trailing newline.
                if (startTagEmitted) {
                    collAnswer.append(
                            "</" + inName + ">");
                }
                
                return collAnswer.toString();
                
            }
            else {
                
                // check for null Info -- use type of object if null
                
                if (inInfo == null) {
                    
                    info = XMLIntrospector.getXMLInfo(inObject.getClass());
                    
                }
                else {
                    info = inInfo;
                }
                
                // still null? screw'em
                
                if (info == null) {
                    // A null return tells the caller there is nothing to write; the element loop
                    // below drops such results.
                    return null;
                }
                
            }
            
            StringBuffer answer = new StringBuffer();
            String currName = ((inName == null) ? 
                info.getElementName() : 
                inName);
            
            // we use this name in various places -- 
            // the name of the element and the closing tag. Note that this
            // is NOT the name from the XMLInfo obj -- this is the instance
            // name. If a 'name' was set when this was called, construct the
            // root using that 'name', otherwise use the element name of the
            // XMLInfo obj
            
            answer.append (
                    tabs(indentLevel) +
                    "<" + currName + " ");
            
            Collection attributes = info.getAttributes();
            
            // As in the collection form, attributes begin on the line after the start tag.
            if (attributes.size() > 0 ) {
                
                answer.append("\n");
                
            }
            
            
            Iterator attrIter = attributes.iterator();
            
            while (attrIter.hasNext() ) {
                
                PropertyDescriptor currAttr = (PropertyDescriptor)attrIter.next();
                
                String attrName = currAttr.getName();
                
                java.lang.reflect.Method getter = currAttr.getReadMethod();
                
                if (getter == null) {
                    
                    String err = "Unable to read property " + 
                            attrName + " -- no getter method";
                    
                    log.warning(err);
                    
                }
                
                Object attrValue = null;
                
                // A getter-less property is still written, with the literal value "[null]", after
                // the warning above.
                if (null == getter) {    
                    attrValue = "[null]";
                    
                }
                else {
                    // Any reflection failure here reaches the generic catch at the bottom and is
                    // wrapped with the object's class name.
                    attrValue = getter.invoke(inObject, null);
                }
                
                if (attrValue != null) {
                    String attrStr = attrValue.toString();
                    
                    answer.append(
                            tabs(indentLevel + 1) + attrName + " = " + "\"" + escapeAttr(attrStr) + "\"");
                    
                    // A newline goes only between attributes, so the last written attribute runs
                    // straight into "/>" or ">".
                    if (attrIter.hasNext()) {
                        answer.append("\n");
                    }
                    
                    
                }
            }
            
            
            // With no element properties the tag self-closes. For example, an object with id 7 at
            // indent 0 gives "<thing ", a newline, a tab, id = "7", then "/>" and a newline; the
            // else branch at the end then adds one more newline.
            if ((info.getElements() == null) || (info.getElements().size() == 0)) {
                answer.append("/>\n");
            }
            else {
                answer.append(">\n");
            }
            
            // each element is a PropertyDescriptor; its property name
            // becomes the name of the child element
            
            Collection elements = info.getElements();
            
            Iterator elemIter = elements.iterator();
            
            while (elemIter.hasNext() ) {
                
                PropertyDescriptor currElem = (PropertyDescriptor)elemIter.next();
                
                // this will (should!) always have a value
                String childElemName = currElem.getName();
            
                java.lang.reflect.Method currElemGetter = 
                    currElem.getReadMethod();
                
                // Unlike attributes, an element property without a getter is skipped entirely
                // after the warning.
                if (currElemGetter == null) {
                    String warn = "unable to get property named " + currElem.getName() + " -- no getter method";
                    
                    log.warning(warn);
                    
                    continue;
                }
                
                Object currElemObj = currElemGetter.invoke(inObject, null);
                
                if (
                        currElemObj != null
                        ) {
                    
                    // The child's info comes from the value's runtime class, not the declared
                    // property type. Its element name is replaced by the property name passed as
                    // inName.
                    XMLInfo currElemInfo = XMLIntrospector.getXMLInfo(currElemObj.getClass());
                    
                    String elemStr = createXML(
                            currElemObj, 
                            currElemInfo, 
                            childElemName,
                            (indentLevel + 1) 
                            );
                    
                    // A null result means the child had no XMLInfo, so the child is omitted
                    // instead of failing the parent.
                    if (elemStr != null) {
                        
                        answer.append(elemStr);
                        
                    }
                    
                    
                }
                
                
            }
            
            // The closing tag is only needed when the start tag was left open, which mirrors the
            // self-closing test above.
            if (
                    (info.getElements() != null) &&
                    (info.getElements().size() > 0)) {
                answer.append(
                        "\n" + tabs(indentLevel) + 
                        "</" + currName + ">\n"
                        );
                
                
            }
            else {
                answer.append("\n");
            }
            
            return answer.toString();
            
        }
        catch (XMLInfoException e) {
            throw e;
        }
        catch (Exception e) {
            String err = e.getClass().getName() + " when rendering " + inObject.getClass().getName();
            log.log(Level.SEVERE, err, e);
            throw new XMLInfoException(err, e);
        }
        
    }

    /**
     * Null-safe: a null object counts as neither a Collection, a Map nor an array.
     */
    private static boolean isCollection(Object inObject) {
        if (inObject == null) {
            return false;
        }
        
        return  inObject instanceof java.util.Collection;
    }


    private static boolean isMap(Object inObject) {
        if (inObject == null) {
            return false;
        }
        
        return inObject instanceof java.util.Map;
        
        
    }


    /**
     * Tests the runtime class rather than using instanceof, because no single array type covers
     * every element type.
     */
    private static boolean isArray(Object inObject) {
        
        if (inObject == null) {
            return false;
        }
        
        Class itsClass = inObject.getClass();

        return itsClass.isArray();
        
    }


    
    /**
     * For example, with n tabs buffered and 2n+1 requested, the loop doubles twice to 4n and then
     * returns the first 2n+1. A negative count makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String tabs(int howMany) {
        while (howMany > wholeLottaTabs.length() ) {
            wholeLottaTabs = wholeLottaTabs + wholeLottaTabs;
        }
        
        return wholeLottaTabs.substring(0, howMany);
    }
    
    // escapes the characters that would break out of a quoted attribute value
    private static String escapeAttr(String inValue) {
        // "&" must be replaced first; otherwise the "&" inside "&lt;", "&gt;" and "&quot;" would
        // be escaped a second time.
        return inValue.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
    
}
