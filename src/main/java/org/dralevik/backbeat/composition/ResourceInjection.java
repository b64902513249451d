/*
 * Injects a resource, fetched from a Bandstand by name, into a target object through a
 * one-argument setter found by reflection. The found object is recorded as the injection's actual
 * manifestation before the setter is called.
 */
package org.dralevik.backbeat.composition;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.dralevik.backbeat.bandstand.Bandstand;

public class ResourceInjection extends Injection
{
	public ResourceInjection(String inSetterName, String inResourceName)
	{
		super(inSetterName, inResourceName);
	}

	/**
	 *  Looks up the named resource in the bandstand and passes it to the
	 *  target's setter.
	 *
	 */
	@Override
	public void injectInto(Object target, Bandstand bandstand)
	{
		Object found = bandstand.lookup(getStringManifestation());
		setActualManifestation(found);
		Method setter = null;
		// A null lookup result makes this line throw NullPointerException outside the try, so it
		// reaches the caller.
		Class injectionClass = getActualManifestation().getClass();
		try
		{
			// getMethod matches the parameter type exactly, so a setter declared with a superclass
			// or interface of the resource's class is not found and only a log entry results.
			setter = target.getClass().getMethod(getSetterName(), new Class[] {injectionClass});
			setter.invoke(target, new Object[] {getActualManifestation()});
		}
		catch (Throwable t)
		{
			String err =
				t.getClass().getName()
					+ " when trying to inject a "
					+ injectionClass.getName()
					+ " into an object of type "
					+ target.getClass().getName();
			log.log(Level.SEVERE, err, t);
		}
	}
}
