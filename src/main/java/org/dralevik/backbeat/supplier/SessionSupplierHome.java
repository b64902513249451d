package org.dralevik.backbeat.supplier;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home; create() hands out a SessionSupplier to remote callers.
 */
public interface SessionSupplierHome extends EJBHome {
	/**
	 * creates a remote session supplier bean
	*/
	public SessionSupplier create() throws CreateException, RemoteException;
}
