package org.dralevik.backbeat.supplier;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local home; create() hands out a LocalSessionSupplier to in-container callers.
 */
public interface LocalSessionSupplierHome extends EJBLocalHome {
	
	/**
	 * creates a local session supplier bean
	*/
	public LocalSessionSupplier create() throws CreateException;
	
}
