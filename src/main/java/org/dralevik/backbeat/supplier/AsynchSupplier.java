/*
 * Message-driven bean that runs each inbound JMS ObjectMessage through the inherited Supplier
 * pipeline. The container calls setMessageDrivenContext before any message arrives. That call
 * stores the context and reads the process description and dealer ID from the component
 * environment, falling back to defaults when they are missing. It then passes the bean to
 * EJBSupplierConfigurator.configure, and a failure there aborts setup with an EJBException. In
 * onMessage, a JMS failure while reading the payload marks the transaction rollback-only, while a
 * SupplierException inside doIt is only logged.
 */
package org.dralevik.backbeat.supplier;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class AsynchSupplier extends Supplier implements MessageDrivenBean, MessageListener {

	static final long serialVersionUID = 200501001;

	/**
	 * Placeholder until setMessageDrivenContext replaces it with the env entry or "<unknown
	 * process>"; onMessage calls equals on it, so it must not be null there.
	 */
	private String processDescription ="No Description Available";
	private String vendorID = null;
	
	/**
	 * Same logger name as SessionSupplierBean, so both beans write to one log category.
	 */
	private Logger log = Logger.getLogger("org.dralevik.backbeat");

	/**
	 * Kept only so onMessage can mark the current transaction rollback-only on a JMS failure.
	 */
	private MessageDrivenContext context;	
	
	public AsynchSupplier()
	{
		super();

	}
	
	/** asynchronously forward inbound message to this supplier to allow processing
	 */
	public void onMessage(Message message)
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		log.info(now+":Beginning Process "+this.processDescription);

		// The cast sits outside the try, so a non-ObjectMessage raises ClassCastException here,
		// which this method does not catch.
		javax.jms.ObjectMessage objMessage = (javax.jms.ObjectMessage) message;

		Object objMsg = null;
		try
		{
			objMsg = objMessage.getObject();	
			// Only adds a FINE log line for this one description; processing is the same for every
			// description.
			if(this.processDescription.equals("Asynchronously aggregate Observations"))
			{
				log.log(Level.FINE,"aggregating");
			}
		}
		catch( javax.jms.JMSException ex1 )
		{
			String err = "JMSException, setting rollback only";
			log.log(Level.SEVERE,err,ex1);
			// On a JMS failure the message is rolled back for redelivery, and doIt is not called.
			context.setRollbackOnly();
			return;
		}

		
		// doIt's return value is dropped, and the completion line below is logged whether or not
		// doIt caught a SupplierException.
		doIt(objMsg);
		log.info(now+":Successfully completed Process "+this.processDescription);
		return;
	}

	/** runs the supplier process; a SupplierException is caught and logged here
	 * rather than passed up, so onMessage can still finish when the data source fails.
	 */
	public Object doIt(Object requestContext)
	{
		try
		{
			// Runs Supplier.acquireInformation: retrieve, transform, data portal, transform back,
			// validate, forward.
			return this.acquireInformation(requestContext);
		}
		catch (SupplierException se)
		{
			String err = ""+this.processDescription+":SupplierException, requestContext is "+requestContext.toString();
			log.log(Level.SEVERE,err);
		}
		
		// Reached only after a SupplierException, so callers cannot tell a failure from a pipeline
		// that legitimately produced null.
		return null;
	}

	public void ejbRemove()
	{

	}

	/**
	 * Closes the naming context and swallows any Throwable, so cleanup never replaces the
	 * exception the caller is about to throw.
	 */
	public void closeResources(InitialContext ic)
	{
		try
		{
			if( null != ic )
			{
				ic.close();
			}
		}
		catch( Throwable e )
		{
		}
	}

	/*
	 * bean life cycle methods
	 */
	public void setMessageDrivenContext(MessageDrivenContext inContext) throws EJBException
	{
    this.context = inContext;

		// get at environment, configure supplier.
		InitialContext ic = null;

		try
		{
			ic = new InitialContext();
		}
		catch( NamingException ne )
		{
			String err = "unable to obtain an InitialContext:";
			log.log(Level.SEVERE,err,ne);
			throw new EJBException(err, ne);
		}


		try
		{
			processDescription = (String)ic.lookup("java:comp/env/process-description");
		}
		catch( NamingException ne )
		{
			log.info( "process-description not found in JNDI, defaulting to '<unknown process>'" );
			processDescription = "<unknown process>";
		}

		try
		{
			// Optional like the description; when the lookup fails, vendorID becomes "UNKNOWN" and
			// the message is logged only at FINEST.
			vendorID = (String)ic.lookup("java:comp/env/dealer-id");

		}
		catch( NamingException ne )
		{
			String err = ":no dealer ID available at java:comp/env/dealer-id, using UNKNOWN";
			log.log(Level.FINEST,err);
			vendorID = "UNKNOWN";
		}
		
		log.info( "configuring requester for Supplier "+this.vendorID );

		try
		{
			// Runs after both lookups, so processDescription and vendorID are already set on the
			// bean handed to the configurator.
			EJBSupplierConfigurator.configure( this );
		}
		catch (SupplierException ex)
		{
			String err = ""
				+":SupplierException while configurating "+vendorID
				;
			
			log.log(Level.SEVERE,err);
			// Closes the context before rethrowing; on success it is closed after the try instead.
			closeResources(ic);
			throw new EJBException(err, ex);
		}
		
		closeResources(ic);


	}
	
	public void ejbCreate()
	{
	}

	public String getvendorID() {
		return this.vendorID;
	}

	public void setvendorID(String vendorID) {
		this.vendorID = vendorID;
	}
}
