package org.dralevik.backbeat.supplier;

import javax.ejb.EJBLocalObject;

/**
 * Local view of the session supplier, for callers in the same container.
 */
public interface LocalSessionSupplier extends EJBLocalObject
{	
	/** business method for this supplier; this and other methods are passed
	 * down to the supplier
	 */
	public Object acquireInformation( String requestID ) throws SupplierException;
	
}
