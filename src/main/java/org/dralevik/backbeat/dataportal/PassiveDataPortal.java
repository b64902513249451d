package org.dralevik.backbeat.dataportal;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.backbeat.io.OutputConduit;

/**
 * getData returns null for every context, and nothing in this class reads the output conduit.
 */
public class PassiveDataPortal implements DataPortal
{

	protected OutputConduit output;

	/**
	 *  Gets the data attribute of the PassiveDataPortal object
	 *
	 *@param  context  ignored
	 *@return always null
	 *@exception BackBeatException Thrown to indicate a problem in BackBeat
	 */
	public Object getData(Object context) throws BackBeatException
	{
		return null;
	}
}
