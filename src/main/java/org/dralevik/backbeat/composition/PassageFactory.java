/*
 * Resolves a class by name and, when it is a Passage, creates an instance of it through its
 * no-argument constructor; any failure, including an unknown class name, is logged at SEVERE and
 * rethrown as BackBeatException.
 */
package org.dralevik.backbeat.composition;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.backbeat.BackBeatException;

public class PassageFactory
{
	private static Logger log = Logger.getLogger("org.dralevik.backbeat.composition");

	public static Logger getLog()
	{
		return log;
	}

	/** NOT FULLY FUNCTIONAL/INTEGRATED **/
	public static void createPassage(String passageName, String passageClassName)
		throws BackBeatException
	{
		Class passageClass = null;
		try
		{
			passageClass = Class.forName(passageClassName);
			// An instance is made only when the named class is a Passage.
			if (Passage.class.isAssignableFrom(passageClass))
			{
				passageClass.newInstance();
			}
		}
		catch (Throwable t)
		{
			// Catching Throwable also covers errors raised while loading or initialising the named
			// class, not just checked exceptions.
			String err =
				t.getClass().getName()
					+ " when trying to create an instance of "
					+ "\""
					+ passageClassName
					+ "\"";
			log.log(Level.SEVERE, err, t);
			throw new BackBeatException(err, t);
		}
	}

}
