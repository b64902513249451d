package org.dralevik.miles;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/** A container object that collects a number of column values that are important
 * to the identification of instances of a class.
 */
public class PrimaryKey implements Cloneable, java.io.Serializable {
    /** The Collection of column values we're caching. */
    protected Collection cachedColumnValues = null;

    protected Collection getCachedColumnValues() {
        return this.cachedColumnValues;
    }

    protected void setCachedColumnValues(Collection newValue) {
        this.cachedColumnValues = newValue;
    }

    /** The class we're caching for. */
    private Class domain = null;

    /** Public constructor.
     * Uses reflection to call each named no-argument getter on the
     * supplied target Object and caches the returned column values.
     *
     * @param inTargetObject the domain object this key will reference;
     * @param inGetters Collection of Strings; the name of the column's getter
     *
     * @exception AggregationException thrown if the target is null, no getters
     *         are supplied, a getter name is not a String, or a getter cannot
     *         be found or invoked.
     */
    public PrimaryKey(Object inTargetObject,
            Collection inGetters) throws AggregationException {

        if(inTargetObject == null)
            throw new AggregationException("cannot construct a PrimaryKey for a null object");

        if(inGetters == null  || inGetters.size() == 0)
            throw new AggregationException("You must supply at least one column for the PK");

        // Values are appended in getter order, and equals and toString depend on that order.
        this.setCachedColumnValues(new CopyOnWriteArrayList());

        // This is the runtime class, not the declared type. Getters are looked up on the actual
        // object, and keys built for different classes never compare equal.
        this.setDomain(inTargetObject.getClass()); 
        Iterator getterIter = inGetters.iterator();
        while(getterIter.hasNext()) {
            Object currGetterObj = getterIter.next();
            if(!(currGetterObj instanceof String)) {
                throw new AggregationException("expected a String, found a " + currGetterObj.getClass().getName());
            }
            Method columnGetter = null;

            try {
                // getMethod finds only public methods, inherited ones included. The null parameter
                // array selects the no-argument overload.
                columnGetter = this.getDomain().getMethod((String)currGetterObj,(Class[])null);
                // A getter may return null. The null is stored, skipped by the hash, and in equals
                // it matches only another null.
                Object columnValue = columnGetter.invoke(inTargetObject, (Object[])null);
                this.getCachedColumnValues().add(columnValue);
            }
            catch (SecurityException ex) {
                throw new AggregationException("unable to find a method named '" + (String)currGetterObj + " in class " + this.getDomain().getName(),
                        ex);
            }
            catch (NoSuchMethodException ex) {
                throw new AggregationException("unable to find a method named '" + (String)currGetterObj + " in class " + this.getDomain().getName());
            }
            catch (InvocationTargetException ite) {
                // Pass on the exception thrown by the getter itself rather than its reflective
                // wrapper.
                Throwable cause = ite.getCause();
                String err = "InvocationTargetException when invoking '" + this.getDomain().getName() + "." + (String)currGetterObj + "()'";

                throw new AggregationException(err,cause);
            }
            catch (IllegalAccessException cause) {
                String err = "IllegalAccessException when invoking '" + this.getDomain().getName() + "." + (String)currGetterObj + "()'";

                throw new AggregationException(err,cause);
            }
        }
    }

    /**
     * Creates an empty PrimaryKey; used by deepCopy and clone.
     */
    protected PrimaryKey() {
    }

    public Class getDomain() {
        return this.domain;

    }
    public Integer getCachedHashCode() {
        return this.cachedHashCode;
    }
    public void setDomain(Class aTarget) {
        this.domain = aTarget;
    }
    public void setCachedHashCode(Integer cachedHashCode) {
        this.cachedHashCode = cachedHashCode;
    }
    /** The cached hash code of the column values.
     */
    private Integer cachedHashCode = null;

    /** Determines the hash code from cached columns. Helper method for hashCode() */
    private int hashCodeFromCachedColumnValues() {
        // The hash is computed once and then reused, so later changes to the column collection are
        // not reflected in it.
        if(null != cachedHashCode) {
            return cachedHashCode.intValue();
        } else {
            // we use XOR on all the non-null cached column values to 
            // compute the hashCode. 

            int answer = 0;

            Object cachedColumn = null;
            java.util.Iterator columns = this.getCachedColumnValues().iterator();

            while(columns.hasNext()) {
                cachedColumn = columns.next();
                if(cachedColumn != null) {
                    // XOR ignores order and cancels duplicates. Hashes 5 and 3 give 6, while two
                    // equal values give 0, as does an empty collection.
                    answer = (answer ^ cachedColumn.hashCode());
                }
            }

            cachedHashCode = answer;
            return answer;
        }
    }

    @Override
    public int hashCode() {
        if(null != cachedColumnValues) {
            // normal case
            return hashCodeFromCachedColumnValues();
        } else {
            // this should never happen!
            String fatal = "Internal error -- Primary Key's cachedColumnValues Collection is null";
            // Reached only when no column collection was set, for example on a key made by the
            // protected constructor.
            throw new InternalError(fatal);
        }
    }

    @Override
    public boolean equals(Object inRHS) {

        if(!(inRHS instanceof PrimaryKey)) {
            return false;
        }
        PrimaryKey rhs = (PrimaryKey)inRHS;
        PrimaryKey lhs = this;


        // Keys for different classes are unequal even when their column values match.
        if(!lhs.getDomain().equals(rhs.getDomain())) {

            return false;
        }
        
        java.util.Collection lhsColumns = lhs.getKeys();
        java.util.Collection rhsColumns = rhs.getKeys();

        if((lhsColumns == null && rhsColumns != null) ||
                (lhsColumns != null && rhsColumns == null)){
            return false;
        }
        if(lhsColumns == null && rhsColumns == null) {
            return true;
        }

        // Columns are compared position by position, so the same values in a different order are
        // unequal even though they hash alike.
        if(lhsColumns.size() != rhsColumns.size()) {
            return false;
        }
        java.util.Iterator lhsIter = lhsColumns.iterator();
        java.util.Iterator rhsIter = rhsColumns.iterator();
        while(lhsIter.hasNext()) {
            Object lhsColumn = lhsIter.next();
            Object rhsColumn = rhsIter.next();
            if((lhsColumn == null && rhsColumn != null) ||
                    (lhsColumn != null && rhsColumn == null))
            {
                return false;
            }
            if((lhsColumn != null && rhsColumn != null)) {
                if(!lhsColumn.equals(rhsColumn)) {

                    return false;
                }
            }   
        }
        return true;
    }

    /** Returns the keys used in constructing this primary key. 
     * @return The column values in this PrimaryKey;
     */
    public java.util.Collection getKeys() {
        Collection possibleAnswer = getCachedColumnValues();
        if(null != possibleAnswer ) {
            return possibleAnswer;
        }
        return null;
    }

    /** Returns the String form of this key.
     * @return a String to identify primary key.
     */
    public String getKey() {
        // Values are joined with "/", so columns 42 and "abc" give "42/abc".
        return this.toString();
    }
    /** Returns a copy sharing this key's column values and domain.
     * @return A copy of this PrimaryKey;
     */
    public PrimaryKey deepCopy() {
        // The copy shares this key's column collection, so a change made through either key is
        // seen by both. The cached hash is not carried over and is recomputed on demand.
        PrimaryKey copy = new PrimaryKey();

        if(this.getCachedColumnValues() == null) {
            Collection thisKeys = this.getKeys();
            copy.setCachedColumnValues(thisKeys);
        }
        else {
            copy.setCachedColumnValues(this.getCachedColumnValues());
        }
        copy.domain = this.domain;
        return copy;
    }
    /** Returns a shallow clone.
     * Clone simply does a shallow copy of domain and the cached column values.
     * @return A copy of this PrimaryKey;
     */
    @Override
    public Object clone() {
        PrimaryKey cloned = new PrimaryKey();
        cloned.setDomain(this.getDomain());
        // Shares the same collection reference and leaves the cached hash unset.
        cloned.setCachedColumnValues(this.getCachedColumnValues());
        return cloned;
    }

    /**
     * Returns a simple String representing the keys in the PrimaryKey;
     * the column values are joined with "/".
     * @return a String representing this Object;
     */
    @Override
    public String toString() {
        StringBuffer answer = new StringBuffer();
        java.util.Iterator keyIter = getCachedColumnValues().iterator();
        while(keyIter.hasNext()) {
            Object keyObj = keyIter.next();
            String keyValue = String.valueOf(keyObj);
            answer.append(keyValue);
            if(keyIter.hasNext()) {
                answer.append("/");
            }
        }
        return answer.toString();
    }

}
