/*
 * Builds a data portal whose optional input and output conduits are named by class in the JNDI
 * environment and created by reflection during construction. Reading data tries the output conduit
 * first and falls back to the input conduit, passing the caller's context to each. Conduit
 * failures reach the caller as DataPortalException, and the JNDI context is opened and closed
 * within the constructor only.
 */
package org.dralevik.backbeat.dataportal;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.backbeat.io.InputConduit;
import org.dralevik.backbeat.io.OutputConduit;

public class ActiveDataPortal implements DataPortal
{

	/**
	 * Shared by all instances; failures are logged here at SEVERE before being rethrown.
	 */
	private static Logger log = Logger.getLogger("org.dralevik.backbeat.dataportal");

	/**
	 * Each conduit stays null when its JNDI entry is absent, empty or the text "null"; getData
	 * skips a null conduit.
	 */
	protected InputConduit inputConduit;
	protected OutputConduit outputConduit;

	/**
	 * Close failures are ignored so that cleanup in the constructor's finally block cannot replace
	 * an exception already being thrown.
	 */
	private static void closeResources(InitialContext ic)
	{
		if(ic != null)
		{
			try
			{
				ic.close();
			}
			catch(Throwable eatIt){}
		}
	}

	/**
	 *  Constructor for the ActiveDataPortal object
	 */
	public ActiveDataPortal() throws DataPortalException
	{
		String inputConduitClassName = null;
		String outputConduitClassName = null;
		InitialContext ic = null;
		try
		{
			// A failure here is thrown before the try whose finally closes the context, so there
			// is nothing to close yet.
			ic = new InitialContext();
		}
		catch(NamingException ne)
		{
			String err = "Unable to obtain a JNDI InitialContext.  "+ getClass().getName() +
				" must reside with a J2EE server's JVM.";
			log.log(Level.SEVERE, err, ne);
			throw new DataPortalException(err, ne);
		}
		if (ic != null)
		{
			String inputConduitRef = "java:comp/env/input-conduit-class-name";
			try
			{
				inputConduitClassName = (String) ic.lookup("java:comp/env/input-conduit-class-name");
				// A null binding and the literal text "null" both mean no input conduit.
				if (null == inputConduitClassName || inputConduitClassName.equals("null"))
				{
					inputConduitClassName = null;
				}
			}
			catch (NamingException ne)
			{
				// A missing entry is only a warning: the portal is built without that conduit.
				String warn = "Unable to find "+inputConduitRef+ "in JNDI, setting inputConduitClassName to null";
				log.log(Level.WARNING, warn, ne);
				inputConduitClassName = null;
			}
			String outputConduitRef = "java:comp/env/output-conduit-class-name";
			try
			{
				outputConduitClassName = (String) ic.lookup("java:comp/env/output-conduit-class-name");
				if (null == outputConduitClassName || outputConduitClassName.equals("null"))
				{
					outputConduitClassName = null;
				}
			}
			catch (NamingException ne)
			{
				String warn = "Unable to find "+outputConduitRef+ "in JNDI, setting outputConduitClassName to null";
				log.log(Level.WARNING, warn, ne);
				outputConduitClassName = null;
			}
		}
		try
		{
			 // An empty name is treated like no name. A class that exists but does not implement
			 // InputConduit fails the cast with a ClassCastException, which none of the catch
			 // blocks below handle.
			 if(inputConduitClassName != null && !inputConduitClassName.equals(""))
			 {
				 try
				 {
					Class inputConduitClass = Class.forName(inputConduitClassName);
					// newInstance needs an accessible no-argument constructor; otherwise
					// InstantiationException or IllegalAccessException is turned into
					// DataPortalException below.
					inputConduit = (InputConduit) inputConduitClass.newInstance();
				 }
				 catch(java.lang.ClassNotFoundException ce)
				 {
				 	String err = "Unable to find InputConduit class \""+
				 		inputConduitClassName+"\"";
					log.log(Level.SEVERE, err, ce);
					throw new DataPortalException(err, ce);
				 }
			 }
			 // Same rules as the input conduit: empty or absent means none, and an unknown class
			 // name is fatal.
			 if(outputConduitClassName != null && !outputConduitClassName.equals(""))
			 {
				 try
				 {
					Class outputConduitClass = Class.forName(outputConduitClassName);
					outputConduit = (OutputConduit) outputConduitClass.newInstance();
				 }
				 catch(java.lang.ClassNotFoundException ce)
				 {
				 	String err = "Unable to find OutputConduit class \""+
				 		outputConduitClassName+"\"";
					log.log(Level.SEVERE, err, ce);
					throw new DataPortalException(err, ce);
				 }
			 }

			// now connect the conduits of this ActiveDataPortal
			 if (inputConduit != null)
			 {
				setInputConduit(inputConduit);
			 }
			 if (outputConduit != null)
			 {
				setOutputConduit(outputConduit);
			 }
		 }
		 catch (InstantiationException ie)
		 {
			String err = "InstantiationException: "+ie;
			log.log(Level.SEVERE, err, ie);
			throw new DataPortalException(err, ie);
		 }
		 catch (IllegalAccessException ile)
		 {
			 String err = "IllegalAccessException:"+ile;
			 log.log(Level.SEVERE, err, ile);
			 throw new DataPortalException(err, ile);
		 }
		 finally
		 {
		 	// Runs on success and on every exception from conduit setup, releasing the JNDI
		 	// context.
		 	closeResources(ic);
		 }
	}////////////// ActiveDataPortal() //////////////


	/**
	 *  Gets the inputConduit attribute of the ActiveDataPortal object
	 *
	 *@return    The inputConduit value
	 */
	public InputConduit getInputConduit()
	{
		return inputConduit;
	}/////////////// ActiveDataPortal.getInputConduit() ///////////////


	/**
	 *  Sets the inputConduit attribute of the ActiveDataPortal object
	 *
	 *@param  aInputConduit  The new inputConduit value
	 */

	public void setInputConduit(InputConduit aInputConduit)
	{
		inputConduit = aInputConduit;
	}

	/**
	 *  Gets the outputConduit attribute of the ActiveDataPortal object
	 *
	 *@return    The outputConduit value
	 */
	public OutputConduit getOutputConduit()
	{
		return outputConduit;
	}/////////////// ActiveDataPortal.getOutputConduit() ///////////////


	/**
	 *  Sets the outputConduit attribute of the ActiveDataPortal object
	 *
	 *@param  aOutputConduit  The new outputConduit value
	 */
	public void setOutputConduit(OutputConduit aOutputConduit)
	{
		outputConduit = aOutputConduit;
	}/////////////// ActiveDataPortal.setOutputConduit() ///////////////


	/**
	 *  Gets the data attribute of the ActiveDataPortal object
	 *
	 *@param  context              The context passed to the conduits
	 *@return                      The data value
	 */
	public Object getData(Object context) throws DataPortalException
	{
		// A null context short-circuits before either conduit is consulted.
		if (context == null)
		{
			String warn = "context is null, therefore returning null";
			log.warning(warn);
			return context;
		}

		Object obj = context;

		try
		{
			if (getOutputConduit() != null)
			{
				// A non-null result from the output conduit ends the call; null means the input
				// conduit is tried next.
				obj = getOutputConduit().writeData(context);
				if(obj != null)
				{
					//the output conduit got what it's looking for
					return obj;
				}
			}
			if (getInputConduit() != null)
			{
				// If the output conduit returned null and there is no input conduit, the method
				// returns null; the context itself comes back only when neither conduit is set.
				obj = getInputConduit().getData(context);
			}
		}
		catch (BackBeatException ie)
		{
			String err = "caught an BackBeatException:"+ie;
			// When the BackBeatException wraps an original exception, that original becomes the
			// cause of the DataPortalException and the wrapper is dropped.
			Throwable orig = ie.getOriginalException();
			if(orig != null)
			{
				log.log(Level.SEVERE, err, orig);
				throw new DataPortalException(err, orig);
			}
			else
			{
				log.log(Level.SEVERE, err, ie);
				throw new DataPortalException(err, ie);
			}
		}

		return obj;

	}



}////////////// ActiveDataPortal //////////////
