package org.dralevik.miles;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RangeFactory {

	private static final Logger log 
	= Logger.getLogger("org.dralevik.miles");
	
	public RangeFactory() {
	}

	/** Creates a new instance of the named Range subclass.
	 * @param rangeClassName the name of the class we wish to instantiate.
	 * @exception AggregationException thrown if the name is null or empty, the class is
	 *            not a Range, or we encounter classloading or instantiation errors
	 * 
	 * @return Range;
	 */
	public static Range createRange(String rangeClassName) 
	throws AggregationException {

		if(rangeClassName == null || rangeClassName.length() == 0) {
			String err = "Unable to process null or empty class names";
			log.log(Level.SEVERE,err); 
			throw new AggregationException(err);
		}

		Class rangeClass = null;
		try {
			// Uses the caller's class loader and runs the class's static initializers.
			rangeClass = Class.forName(rangeClassName); 
		}
		catch (ClassNotFoundException ex) {
			String err = "ClassNotFoundException when trying to load class named '" + rangeClassName + "'";
			log.log(Level.SEVERE,err, ex); 
			throw new AggregationException(err,ex);
		}

		// ok, check to see that the indicated class subclasses Range

		if(! Range.class.isAssignableFrom(rangeClass)) {
			String err = rangeClassName + " must be a subclass of org.dralevik.miles.Range";
			log.log(Level.SEVERE,err);
			throw new AggregationException(err);

		}

		// The subclass check above runs first, so a class that is not a Range is never
		// instantiated.
		Range newInstance = null;
		try {
			// Needs an accessible no-argument constructor; abstract classes and interfaces fail
			// with InstantiationException. Exceptions thrown by the constructor itself propagate
			// unwrapped.
			newInstance = (Range)rangeClass.newInstance(); 
		}
		catch (IllegalAccessException ex) {
			String err = "IllegalAccessException when constructing a new " + rangeClassName;
			log.log(Level.SEVERE,err, ex); 
			throw new AggregationException(err,ex);
		}
		catch (InstantiationException ex) {

			String err = "InstantiationException when constructing a new " + rangeClassName;
			log.log(Level.SEVERE,err, ex); 
			throw new AggregationException(err,ex);

		}
		return newInstance;
	}

}
