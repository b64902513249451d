package org.dralevik.backbeat.supplier;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote view of the supplier; every call may also fail with RemoteException.
 */
public interface SessionSupplier extends EJBObject
{	
	/** business method for this supplier; this and other methods are passed
	 * down to the supplier
	 */
	public Object acquireInformation( String requestID ) throws SupplierException, RemoteException;
	
}
