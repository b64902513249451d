/*
 * Command-line driver that loads a Monk from a blueprint file, has it build an object, and plays a
 * test string through it as a Composition.
 */
package org.dralevik.backbeat.composition;

import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;

public class Player
{

	public static void main(String args[])
	{
		// Only MonkException is caught; a failed cast or a null answer ends main with an uncaught
		// exception.
		try
		{
			Monk monk = Monk.createMonk("c:/config/dralevik-blueprints.xml");

			Object it = monk.create("c:/dralevik/composition.xml");
			System.out.println("it is an instance of " + it.getClass().getName());
			Composition comp = (Composition)it;
			Object answer = comp.play("This is a test");
			System.out.println("The answer is " + answer.toString());
		}
		catch (MonkException ex)
		{
			System.err.println("MonkException:  ");
			ex.printStackTrace();
		}
	}
}
