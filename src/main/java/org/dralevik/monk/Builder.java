package org.dralevik.monk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Builder {

    private String targetName;
    private String factoryMethodName;
    private Object target;	
    private String ctor = "false";
    private boolean isDeferred =false;
    private boolean abstractFactoryClass = false;
    private boolean staticMethod=false; // Is the factory method static?
    private Method factoryMethod;
    private Collection formalArguments = new ArrayList(); // Attribute objects used to invoke the factory method
    private static final Logger log = Logger.getLogger("org.dralevik.monk");


    public Builder(){
        factoryMethodName=null;
    }


    /** Returns the targetName.
     * @return String
     */
    public String getTargetName(){
        return targetName;
    }

    /** Sets the targetName.
     * @param aTargetName The targetName to set
     */
    public void setTargetName(final String aTargetName){
        targetName=aTargetName;
    }

    /**
     * Return factoryMethod name; may or may not be a simple
     * name; may be a relative name (for example "../foo").
     * @return String
     */
    public String getFactoryMethodName() {
        return factoryMethodName;
    }

    /** Sets the factoryMethodName.
     * @param aFactoryMethodName The factoryMethodName to set
     */
    public void setFactoryMethodName(final String aFactoryMethodName) {
        factoryMethodName = aFactoryMethodName;
    }

    /** Returns the abstractFactoryClass.
     * @return boolean
     */
    public boolean getAbstractFactoryClass() {
        return abstractFactoryClass;
    }

    /** Sets the abstractFactoryClass.
     * @param aAbstractFactoryClass The abstractFactoryClass to set
     */
    public void setAbstractFactoryClass(final boolean aAbstractFactoryClass) {
        abstractFactoryClass = aAbstractFactoryClass;
    }

    /** Returns the staticMethod.
     * @return boolean
     */
    public boolean getStaticMethod() {
        return staticMethod;
    }

    /** Sets the staticMethod.
     * @param aStaticMethod The staticMethod to set
     */
    public void setStaticMethod(final boolean aStaticMethod) {
        staticMethod = aStaticMethod;
    }

    /** Returns the factoryMethod.
     * @return Method
     */
    public Method getFactoryMethod() {
        return factoryMethod;
    }

    /** Sets the factoryMethod.
     * @param aFactoryMethod The factoryMethod to set
     */
    public void setFactoryMethod(final Method aFactoryMethod) {
        factoryMethod = aFactoryMethod;
    }

    /** Returns the formalArguments.
     * @return Collection of Attribute objects
     */
    public Collection getFormalArguments() {
        return formalArguments;
    }

    /** Sets the formalArguments.
     * @param aFormalArguments The formalArguments to set
     */
    public void setFormalArguments(final Collection aFormalArguments) {
        formalArguments = aFormalArguments;
    }

    /**
     * Returns null when the collection is null and an empty array when it is empty. The order
     * follows the collection's iteration order, which must match the factory method's parameter
     * order, because getMethod matches parameter types exactly.
     */
    public Class[] getFormalArgumentClasses() {
        final Collection args=getFormalArguments();
        if(args==null){
            return null;
        } else {
            final Class[] answer=new Class[args.size()];
            if(args.size()==0) {
                return answer;
            }
            int idx=0;
            final Iterator argIter=args.iterator();
            while(argIter.hasNext()) {
                // Every element must be an Attribute, or the cast throws ClassCastException.
                final Attribute currArg=(Attribute) argIter.next();
                answer[idx++]=currArg.getJavaClass();
            }
            return answer;
        }
    }



    /**
     * Returns true if the argument inArgName
     * is one of the formal argument of this Builder.
     * @param inArgName
     * @return true if the argument inArgName is one of its formal arguments 
     */
    public boolean isFormalArgument(final String inArgName) {
        // Matches by XML name only; attributes with a null XML name never match. The formal
        // argument collection must not be null here.
        final Collection args=getFormalArguments();
        final Iterator argIter=args.iterator();
        while(argIter.hasNext()) {
            final Attribute currAttribute=(Attribute) argIter.next();
            if(currAttribute.getXmlName() !=null && currAttribute.getXmlName().equals(inArgName)) {
                return true;
            }
        }
        return false;
    }


    /** Returns the target.
     * @return Object
     */
    public Object getTarget() {
        return target;
    }

    /** Sets the target.
     * @param aTarget The target to set
     */
    public void setTarget(final Object aTarget) {
        target = aTarget;
    }


    /**
     * Is this builder a Constructor ?
     * @return true if ctor is "true", ignoring case
     */
    public boolean isCtor() {
        // ctor defaults to "false" and must not be null, or this throws NullPointerException.
        return ctor.equalsIgnoreCase("true");
    }

    public String getIsCtor() {return ctor;}
    public void setIsCtor(final String inValue) {ctor=inValue;}


    public String getDeferred() {
        // Returns "True" or "False", both of which setDeferred accepts, so the value round-trips.
        return isDeferred ? "True" : "False";
    }

    public void setDeferred(final String inNewValue) {
        // Any value not listed here, including null, leaves the builder not deferred.
        if("Y".equals(inNewValue) || "y".equals(inNewValue) || "1".equals(inNewValue) || "T".equals(inNewValue)
                || "t".equals(inNewValue) || "True".equals(inNewValue) || "true".equals(inNewValue) || "Yes".equals(inNewValue) || "yes".equals(inNewValue)) {
            isDeferred = true;
        } else {
            isDeferred = false;
        }
    }



    /**
     * Returns the actual factory method of this Builder, found by reflection.
     * Handles relative names such as "../name", where each ".." takes one
     * parent object from the context stack and the method is looked up on the
     * last one taken. The stack is restored before returning.
     * @return the method, or null if it could not be found or accessed
     * @throws MonkException if the factory method starts with "../" and no
     * parent object could be taken from the stack.
     */
    public Method getFactoryMethod(final Stack contextStack) throws MonkException {
        final String SLASH = "/";   // The separator in the factory method name
        final String DOT_DOT = "..";   // The pattern to check for  and navigate to parent element.

        Object context=null;  // Method is called against that context - during the method search.  May be either the current element target or any parent;
        String baseMethodName=null;  // Simple method name, without any leading "../" parts.

        // The factory method name must be set before this call, or startsWith throws
        // NullPointerException.
        final String fullMethodName=getFactoryMethodName();

        Vector cache=null;
        // Only a leading "../" triggers stack navigation; a name such as "foo/../bar" is looked up
        // as a plain name.
        if(fullMethodName.startsWith(DOT_DOT + SLASH)) {
            cache= new Vector(contextStack.size());
            // Handle ../foo style
            final StringTokenizer lex=new StringTokenizer(fullMethodName,"/");
            String currToken=null;
            while(lex.hasMoreTokens()) {
                currToken= lex.nextToken();
                // Only ".." tokens pop, and the last token becomes the method name. For
                // "../../make" on a stack with A on top and then B, the code pops A and then B,
                // and looks up "make" on B. If the stack runs out, further ".." tokens are skipped
                // without error.
                if (currToken.equals(DOT_DOT)) {
                    if (!contextStack.isEmpty()){
                        context=contextStack.pop(); 
                        cache.add(context);
                    }
                }
            }
            // This is reached when nothing could be popped, or when the last popped element is
            // null.
            if (context==null) {
                final String err="factory method '" + fullMethodName + "' refers to non-exist parent object(s)";
                log.log(Level.SEVERE,err);
                throw new MonkException(err);
            }
            baseMethodName=currToken;
        } else {
            context=getTarget(); // Simple name of factory method: construct accordingly.
            baseMethodName=fullMethodName;
        }


        // Perform the method reflection
        Method method=null;
        try {
            final Class[] formalArgs=getFormalArgumentClasses();
            // A static factory method is looked up directly on the context when it is a class.
            if(getStaticMethod() && context instanceof Class) {
                method =((Class) context).getMethod(baseMethodName, formalArgs);
            } else {
                method =context.getClass().getMethod(baseMethodName, formalArgs);
            }
        } catch (final SecurityException er) {
            final String err="SecurityException when looking up factory method " + fullMethodName;
            log.log(Level.SEVERE,err,er);
        } catch (final NoSuchMethodException exc) {
            final String err="NoSuchMethodException when looking up factory method " + fullMethodName;
            log.log(Level.SEVERE,err,exc);
        } finally {
            // Pop cache's values back to the stack now
            int cacheIdx=(cache==null) ? -1 : cache.size() -1;
            while(cacheIdx >=0) {
                contextStack.push(cache.elementAt(cacheIdx--));
            }
        }
        // Null when the lookup failed with one of the caught exceptions.
        return method;
    }

    /**
     * Will handle the case when target is either a simple name, or a relative
     * name starting with "../", where it takes one element from the object
     * stack per name part and returns the last one taken. The stack is
     * restored before returning.
     * @throws MonkException if target navigates into the stack for a greater number
     * of times than there are elements in the stack.
     */
    public Object getTarget(final Stack contextStack) throws MonkException {
        final String SLASH = "/";   // The separator in the target name
        final String DOT_DOT = "..";   // The pattern to check for  and navigate to parent element.

        Object context=null;  // Either the current target or an object taken from the stack.

        final String fullTargetName=getTargetName();

        Vector cache=null;
        // Unlike the factory method name, every token here pops one element, including the final
        // name part. "../x" therefore pops twice and returns the element second from the top.
        if(fullTargetName.startsWith(DOT_DOT + SLASH)) {
            cache= new Vector(contextStack.size());
            // Handle ../foo style
            final StringTokenizer lex=new StringTokenizer(fullTargetName,"/");
            try {
                while(lex.hasMoreTokens()) {
                    lex.nextToken();
                    // Throws when the target name has more parts than the stack has elements.
                    if (contextStack.isEmpty()) {
                        final String err="Reached the end of the context stack when processing " + fullTargetName;
                        log.log(Level.SEVERE,err);
                        throw new MonkException(err);
                    }
                    context=contextStack.pop();
                    cache.add(context);
                }
                if (context==null) {
                    final String err="target '" + fullTargetName + "' refers to non-exist parent object(s)";
                    log.log(Level.SEVERE,err);
                    throw new MonkException(err);
                }
            } finally {
                // Pop cache's values back to the stack now, whether or not a name part failed
                int cacheIdx=(cache==null) ? -1 : cache.size() -1;
                while(cacheIdx >=0) {
                    contextStack.push(cache.elementAt(cacheIdx--));
                }
            }
        } else {
            context=getTarget(); // Simple target name: use the current target.
        }
        return context;
    }




    public String getCtor() {
        return ctor;
    }

    public void setCtor(final String aCtor) {
        ctor = aCtor;
    }

    public boolean getIsDeferred() {
        return isDeferred;
    }

    public void setIsDeferred(final boolean aIsDeferred) {
        isDeferred = aIsDeferred;
    }


}
