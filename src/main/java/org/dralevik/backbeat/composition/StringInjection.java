/*
 * Passes a fixed string to a setter on the implementation object held by a Passage target, rather
 * than on the target itself; setter failures are logged, not thrown.
 */
package org.dralevik.backbeat.composition;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.dralevik.backbeat.bandstand.Bandstand;

public class StringInjection extends EnvVarInjection
{
	/**
	 *  Passes the string manifestation to the setter of the passage's
	 *  implementation.
	 *
	 */
	@Override
	public void injectInto(Object target, Bandstand bandstand)
	{
		Method setter = null;
	    // A target that is not a Passage fails this cast outside the try, so the
	    // ClassCastException reaches the caller.
	    Passage passage = (Passage) target;  /* why are we casting this? */
	    Object impl = passage.getImplementation();
	    Class targetClass = impl.getClass();
		try
		{
			// Only a public setter taking exactly one String is found; a missing setter or one
			// that throws is logged, and the injection is skipped without an exception reaching
			// the caller.
			setter = targetClass.getMethod(getSetterName(), new Class[] {String.class});
			setter.invoke(impl, new Object[] {getStringManifestation()});
		}
		catch (Throwable t)
		{
			String err =
				t.getClass().getName()
					+ " when trying to invoke setter "
					+ "\""
					+ getSetterName()
					+ "\" on an object of type "
					+ targetClass.getName();
			log.log(Level.SEVERE, err, t);

		}
	}

	/**
	 *  Constructor for the StringInjection object
	 */
	public StringInjection(String inSetterName, String inStringManifestation)
	{
		super(inSetterName, inStringManifestation);
	}
}
