package org.dralevik.miles;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;

/**
 * Examines a DN and attempts
 * to build a <code>java.util.Collection</code>
 * of objects representing the privileges associated with
 * that DN.
 *
 */
public abstract class Activator implements Cloneable {
    /**
     * Shares the "org.dralevik.miles" logger name with ActivatorFactory.
     */
    private static final Logger log = Logger.getLogger("org.dralevik.miles");


    /**
     * Performs reflection over the <code>subject</code> and
     * builds the lookup of {@link AggregationAttribute
     * AggregationAttribute} instances by their
     * {@link AggregationAttribute#dnName() dnName}
     * methods.
     * <p>Invoke this method whenever you've set a new value
     * for {@link #subject subject}.
     *
     * @throws java.lang.IllegalStateException should <code>subject</code>
     * be <code>null</code>.
     */
    private void interrogateSubject() throws IllegalStateException  {
        // Our opening gambit:  can we actually do anything?
        Class subj = getSubject();
        // setSubject assigns the field before calling here, so a null subject is already stored
        // when this throws.
        if (null == subj) {
            String err = "subject is null, therefore I cannot interrogate "
                 + "it for DN->attribute info";
            log.log(Level.SEVERE, err);
            throw new IllegalStateException(err);
        }

        // getMethods returns only public methods, inherited ones included. Annotated non-public
        // methods are never registered.
        Method[] subjectMethods = subj.getMethods();
        String rhs = null;
        for (Method method: subjectMethods) {
            if (method.isAnnotationPresent(AggregationAttribute.class)) {
                AggregationAttribute aa = method.getAnnotation(AggregationAttribute.class);
                rhs = aa.dnName();
                // Entries are only added, never removed. If two methods share a dnName, the one
                // met later wins, and getMethods gives no fixed order. Entries from an earlier
                // subject stay in the map after a new subject is set.
                dnAnnotations.put(rhs, aa);
            }
        }
    }  // interrogate subject


    // ======================================================== [Properties] ==


    /**
     * Named <tt>subject</tt> in order to evoke the reading by prepositional phrase,
     * which in this case, would be reading something like 'activate that subject'.  In
     * general, this is intended to aid in comprehension for authors and readers alike.
     * <p>Indicates which classification for which the DN and its privileges are
     * to be activated.
     */
    private Class subject = null;

    /**
     * Use {@link #setSubjectName(String) setSubjectName} to set the full qualified
     * class name for this property.
     */
    private String subjectName = null;

    /**
     * getDnAnnotations hands out this live map, and setDnAnnotations replaces it outright. Neither
     * makes a copy.
     */
    private Map<String, AggregationAttribute> dnAnnotations = new HashMap<String, AggregationAttribute>();

    // Read methods
    /**
     * Returns the Class indicating the classification for which the
     * DN and its privileges are to be activated.
     */
    public Class         getSubject() {return subject;}
    /**
     * Returns the full qualified name of the classification for which the
     * DN and its privileges are to be activated.
     */
    public String        getSubjectName() {return subjectName;}
    /**
     * Returns a <code>Map</code> between DN names and their {@link AggregationAttribute
     * AggregationAttributes}.
     * @see #interrogateSubject
     */
    public Map<String, AggregationAttribute> getDnAnnotations() { return dnAnnotations; }

    // ===================================================== [Write Methods] ==
    /**
     * Sets a new value for {@link #subject subject}
     */
    public void  setSubject(Class inSubject)         { subject = inSubject; interrogateSubject(); }

    /**
     * Method to set a new value for {@link #subjectName}.
     * Has two side effects:
     * <ul><li> As you would expect, sets the full qualified
     * name of the classification to Activate.
     * <li> Immediately looks up the provided <code>subjectName</code>,
     * sets the value for {@link #subject}, and then
     * interrogates the <code>subject</code> (see {@link #interrogateSubject})
     * for <code>AggregationAttribute</code> annotations.</ul>
     */
    public void  setSubjectName(String inSubjectName) throws IllegalStateException {
        // The name is stored before the lookup, so it stays set even when the class cannot be
        // found.
        subjectName = inSubjectName;
        try {
            // Class.forName(null) throws NullPointerException, which this catch does not handle.
            // setSubject already runs interrogateSubject.
            setSubject(Class.forName(inSubjectName));
            interrogateSubject();
        } catch (ClassNotFoundException ex) {
            String err = "ClassNotFoundException from Class.forName(\"" + inSubjectName + "\")";
            log.log(Level.SEVERE, err, ex);
            throw new IllegalStateException(err, ex);
        }
    }

    /**
     * Set a new value for {@link #dnAnnotations dnAnnotations}.
     */
    public void  setDnAnnotations(Map<String, AggregationAttribute> dnAnnotations) { this.dnAnnotations = dnAnnotations; }

    // ============================================================== [ctor] ==
    /**
     * Creates an <tt>Activator</tt> for the named subject class.
     */
    public Activator(String inSubjectName) throws IllegalStateException {
        // The class is resolved and scanned at once, so a bad or null name fails the constructor
        // itself.
        setSubjectName(inSubjectName);
    }

    /**
     * Creates an <tt>Activator</tt> without a subject; set one
     * afterwards with {@link #setSubject(Class) setSubject} or
     * {@link #setSubjectName(String) setSubjectName}.
     */
    public Activator() { }

    // ======================================================= [Interface] ==
    /**
     * Attempts, for a given DN, to find
     * the objects that represent
     * the privileges associated with
     * that DN.
     * <p>Should the implementation be unable to
     * activate the DN, it must throw an
     * {@link DralevikException DralevikException}.
     *
     * @param dn a non-null <code>DN</code>
     * to activate.
     * @return a non-null Collection of zero or more objects,
     * each of which represents a privilege or attribute
     * of the argument DN.
     * @throws DralevikException should the implementation
     * be unable to activate the DN.
     */
    public abstract Collection activate(DN dn) throws DralevikException;

    // ========================================================== [Support] ==
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: it shares the subject and the same dnAnnotations map with the
        // original.
        return super.clone();
    }
}  // class
