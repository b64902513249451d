/*
 * Supplier subclass holding an ActiveDataPortal reference; it otherwise inherits the pipeline
 * unchanged.
 */
package org.dralevik.backbeat.supplier;

import org.dralevik.backbeat.dataportal.ActiveDataPortal;

public class QSupplier extends Supplier
{

	private ActiveDataPortal adp;
	
}
