/*
 * Session bean that builds its Supplier pipeline from deployment settings. setSessionContext reads
 * class names from java:comp/env for the data portal, retriever, outbound and inbound
 * transformers, forward conduit and validator. It instantiates each one through its no-argument
 * constructor and installs it with the inherited setter. A bound value that is null, empty or
 * "null" leaves that component unset, so the matching pipeline step passes its input through
 * unchanged. An unbound entry aborts setup with an EJBException, except for the forward conduit
 * and the process description, which are optional. acquireInformation then runs the inherited
 * pipeline, wrapped in start, finish and failure logging.
 */
package org.dralevik.backbeat.supplier;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.dataportal.DataPortal;
import org.dralevik.backbeat.io.ForwardConduit;
import org.dralevik.backbeat.transformer.Transformer;
import org.dralevik.backbeat.validation.Validator;
import org.dralevik.chambers.EntityRetriever;

public class SessionSupplierBean extends Supplier implements SessionBean
{
	static final long servierVeruidUID = 200501001;
	
	/**
	 * Used only as a log prefix; setSessionContext replaces it with the env entry or "<unknown
	 * process>".
	 */
	private String processDescription ="<no description>";

	private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

	/**
	 * JNDI env-entry names read by setSessionContext; each bound value is a fully qualified class
	 * name passed to Class.forName.
	 */
	private static final String DATA_PORTAL_CLASS_NAME_ENV_ENTRY
		= "java:comp/env/data-portal-class-name"
		;

	private static final String FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY
		= "java:comp/env/forward-conduit-class-name"
    ;

  private static final String RETRIEVER_CLASS_NAME_ENV_ENTRY
    = "java:comp/env/request-retriever-class-name"
  ;
  
  private static final String REQUEST_CONDUIT_CLASS_NAME_ENV_ENTRY
    = "java:comp/env/request-conduit-class-name"
  ;
  
  private static final String RESPONSE_CONDUIT_CLASS_NAME_ENV_ENTRY
    = "java:comp/env/response-conduit-class-name"
  ;
  
	/**
	 * The "request" transformer comes from the outbound entry and is installed as the outbound
	 * transformer; the "response" one below comes from the inbound entry and is installed as the
	 * inbound transformer.
	 */
	private static final String REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY
		= "java:comp/env/outbound-transformer-class-name"
		;

	private static final String RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY
		= "java:comp/env/inbound-transformer-class-name"
		;

	private static final String RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY
		= "java:comp/env/response-validator-class-name"
		;

	private SessionContext context;

	/**
	 * Matches the String signature of the SessionSupplier and LocalSessionSupplier business
	 * interfaces, adding log lines around the shared pipeline.
	 */
	public Object acquireInformation( String inRequestID) throws SupplierException
	{
    Timestamp now = new Timestamp(System.currentTimeMillis());
    log.info(""
      +this.processDescription
      +":"+now
      +":starting"
      );
            
    Object answer = null;
    
    try
    {
      // Supplier declares only acquireInformation(Object), so this resolves to the pipeline method
      // rather than recursing into this one.
      answer = super.acquireInformation(inRequestID);
    }
    catch( SupplierException se )
    {
      // Takes a fresh timestamp so the error line shows when the failure happened, not when the
      // call started.
      now = new Timestamp(System.currentTimeMillis());      
      String err = ""
			  +this.processDescription
        +":"+now
        +":caught SupplierException"
        ;
      log.log(Level.SEVERE,err,se);
      // Rethrows the same exception after logging, so the client receives the original
      // SupplierException and its cause.
      throw se;
    }

    now = new Timestamp(System.currentTimeMillis());
    log.info(""
      +this.processDescription
      +":"+now
      +":done"
      );

    return answer;


  
	}

	/*
	 * bean life cycle methods
	 */
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{

	}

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


	/**
	 * Container callback that configures the whole pipeline; it must finish before
	 * acquireInformation can use the components it installs.
	 */
	public void setSessionContext(SessionContext sessioncontext) throws EJBException
	{
		context = sessioncontext;

		InitialContext ic = null;
		String dataPortalClassName = null;
		try
		{
			ic = new InitialContext();
		}
		catch( NamingException ex )
		{
			// Fails before any component is set, so nothing is partly configured.
			throw new EJBException("Unable to get an initialContext:"+ex);
		}

		try
		{
			// The entry must be bound, but a bound value of "" or "null" is accepted and means no
			// data portal.
			dataPortalClassName = (String)ic.lookup( DATA_PORTAL_CLASS_NAME_ENV_ENTRY );
		}
		catch( NamingException ex )
		{
			throw new EJBException(
				"SessionSupplierBean:setSessionContext:"
				+"Unable to lookup data portal named "
				+DATA_PORTAL_CLASS_NAME_ENV_ENTRY
				);
		}
		
		log.log(Level.FINEST,"dataPortalClassName:"+dataPortalClassName);
		
		// Example: a value of "null" takes the else branch, so forwardRequest and receiveResponse
		// return their argument unchanged. This test is case-sensitive, so "NULL" goes on to
		// Class.forName and fails with an EJBException; the retriever check below ignores case.
		if ( dataPortalClassName != null && !dataPortalClassName.equals("") 
      && !dataPortalClassName.equals("null")
      )
		{
			Class dataPortalClass = null;
			try
			{
				dataPortalClass = Class.forName( dataPortalClassName );
			}
			catch( ClassNotFoundException ex )
			{
				closeResources(ic);
				throw new EJBException(
					"SessionSupplierBean:setSessionContext:"
					+"Unable to find a class named "+dataPortalClassName
				);
			}

			try
			{
				// Needs an accessible no-argument constructor; a class that is not a DataPortal
				// throws ClassCastException, which the catch of Exception below turns into an
				// EJBException.
				DataPortal myDataPortal = (DataPortal) dataPortalClass.newInstance();
				setDataPortal(myDataPortal);
			}
			catch (IllegalAccessException ex)
			{
				String err = "" 
					+ "IllegalAccessException when instantiating DataPortal"
					;
          
      	log.log(Level.SEVERE,err,ex);
        closeResources(ic);
				throw new EJBException(err, ex);
			}
			catch (InstantiationException ex)
			{
				String err = "" 
					+ "InstantiationException when instantiating DataPortal"
					;
          
      	log.log(Level.SEVERE,err,ex);
				throw new EJBException(err, ex);
			}
	    catch (Exception eh)
			{
				String err = "" 
					+ "Exception when instantiating DataPortal"
					;
          
      	log.log(Level.SEVERE,err,eh);
				throw new EJBException(err, eh);
			}

		}
		else
		{
	  	log.log(Level.FINEST,"SessionSupplierBean:WARNING:setting data portal to null");

		  setDataPortal(null);

		}

    String retrieverClassName = null;
    try
    {
      // Required entry: an unbound name aborts setup, although a bound "null" value means no
      // retriever.
      retrieverClassName  =
        (String) ic.lookup(RETRIEVER_CLASS_NAME_ENV_ENTRY);
      
    }
    catch( NamingException ne )
    {
      throw new EJBException(""
        +"SessionSupplierBean:setSessionContext:"
        +"unable to lookup retrieve named "+RETRIEVER_CLASS_NAME_ENV_ENTRY
        +":"+ne
        );
    }
    
    log.log(Level.FINEST,"SessionSupplierBean:setSessionContext:INFO:retrieverClassName:"+retrieverClassName);
    
    // Case-insensitive, so "null", "NULL" and "Null" all leave the retriever unset and
    // retrieveRequest returns the request ID itself.
    if ( retrieverClassName != null 
      && !retrieverClassName.equals("") 
      && !retrieverClassName.equalsIgnoreCase("null")
      )
    {
      Class retrieverClass = null;
      
      try
      {
        retrieverClass = Class.forName(retrieverClassName);
      }
      catch( ClassNotFoundException ex )
      {
        throw new EJBException(""
          +"SessionSupplierBean:setSessionContext:"
          +"unable to find class named "+retrieverClassName
          +":"+ex
          );
      }

      try
      {
        // Unlike the data portal block, no catch here covers ClassCastException, so a class of the
        // wrong type ends setup with that runtime exception.
        EntityRetriever _retriever = (EntityRetriever) retrieverClass.newInstance();
      
        setRetriever(_retriever);
      
      } // try
      catch (IllegalAccessException ex)
      {
        throw new EJBException(""
          +"SessionSupplierBean:setSessionContext:"
          +"IllegalAccessException on "+retrieverClassName
          +":"+ex
          );
      }
      catch (InstantiationException ex)
      {
        throw new EJBException(""
          +"SessionSupplierBean:setSessionContext:"
          +"InstantiationException on "+retrieverClassName
          +":"+ex
          );
      }

    } // if ( retriever class name not null......
    else
    {
  		log.log(Level.FINEST,""
        +"SessionSupplierBean:setSessionContext:"
        +"WARNING:"
        +"setting retriever to NULL"
        );
      setRetriever(null);
    } // else retriever class name null
    
		//get outbound transformer

		String requestTransformerClassName = null;
		try
		{
			// Required entry, like the retriever; the class it names converts the retrieved
			// request into the form the data portal expects.
			requestTransformerClassName = (String) ic.lookup( REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY );
		}
		catch (NamingException ex)
		{
			throw new EJBException(""
				+"SessionSupplierBean:setSessionContext:"
				+"unable to lookup request transformer named "+REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY
				);
		}

		if ( requestTransformerClassName != null 
      && !requestTransformerClassName.equals("") 
      && !requestTransformerClassName.equals("null")
      )
		{

			Class requestTransformerClass = null;
			try
			{
				requestTransformerClass = Class.forName( requestTransformerClassName );
			}
			catch( ClassNotFoundException ex )
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"Unable to find a class named "+requestTransformerClassName
					);
			}

      try
			{
				// Installed as the outbound transformer, which transformRequest applies before the
				// data portal is called.
				Transformer requestTransformer = (Transformer) requestTransformerClass.newInstance();
				setOutboundTransformer(requestTransformer);
			}
			catch (IllegalAccessException ex)
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"IllegalAccessException on "+requestTransformerClassName
					+":"+ex
					);
      }
			catch (InstantiationException ex)
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"InstantiationException on "+requestTransformerClassName
					+":"+ex
					);
      }
		}
		else
		{
			setOutboundTransformer(null);
		}

		//get inbound transformer

		String responseTransformerClassName;
		try
		{

			// Required entry; this transformer converts the data portal's reply back to internal
			// form in transformResponse.
			responseTransformerClassName = (String) ic.lookup( RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY );
		}
		catch (NamingException ex)
		{
			throw new EJBException(""
				+"SessionSupplierBean:setSessionContext:"
				+"unable to lookup response transformer named "+RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY
				);
		}

		if( responseTransformerClassName != null 
      && !responseTransformerClassName.equals("") 
      && !responseTransformerClassName.equals("null")
      )
    {
			Class responseTransformerClass = null;


			try
			{
				responseTransformerClass = Class.forName( responseTransformerClassName );
			}
			catch( ClassNotFoundException ex2 )
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"unable to find class named "+responseTransformerClassName
					);
			}

      try
			{
				Transformer responseTransformer = (Transformer) responseTransformerClass.newInstance();
				setInboundTransformer(responseTransformer);
			}
			catch (IllegalAccessException ex)
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"IllegalAccessException from "+responseTransformerClassName
					+":"+ex
					);
      }
			catch (InstantiationException ex)
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"InstantiationException from "+responseTransformerClassName
					+":"+ex
					);
      }
    }
		else
		{
			setInboundTransformer(null);
		}

    //ForwardConduit
    String forwardConduitClassName = null;
    try
    {
      // Optional entry: on NamingException the name stays null, so the branch below installs no
      // forward conduit and forwardResponse returns its input.
      forwardConduitClassName = (String) ic.lookup(FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY);
    }
    catch( NamingException ex3)
    {
      log.log(Level.FINEST,"SessionSupplierBean:Forward Conduit not configured");
    }
    
		log.log(Level.FINEST,"SessionSupplierBean:forwardConduitClassName:"+forwardConduitClassName);
		
		if ( forwardConduitClassName != null 
      && !forwardConduitClassName.equals("") 
      && !forwardConduitClassName.equals("null")
      )
		{
			Class forwardConduitClass = null;
			try
			{
				forwardConduitClass = Class.forName( forwardConduitClassName );
			}
			catch( ClassNotFoundException ex )
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"Unable to find a class named "+forwardConduitClassName
				);
			}

			try
			{
				ForwardConduit myForwardConduit = (ForwardConduit) forwardConduitClass.newInstance();
				setForwardConduit(myForwardConduit);
			}
			catch (IllegalAccessException ex)
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"IllegalAccessException on "+forwardConduitClassName
					+":"+ex
					);
      }
			catch (InstantiationException ex)
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"InstantiationException on "+forwardConduitClassName
					+":"+ex
					);
      }

		}
		else
		{
	  	log.log(Level.FINEST,"SessionSupplierBean:WARNING:setting forward conduit to null");

		  setForwardConduit(null);

		}
		
		String validatorClassName = null;
		
		try
		{
			// Required entry, but an empty or "null" value skips setValidator entirely, leaving
			// the validator as it was, which is null on a new bean, so validate passes results
			// through.
			validatorClassName = (String) ic.lookup( RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY );
		}
		catch( NamingException ex )
		{
			throw new EJBException(""
				+"SessionSupplierBean:setSessionContext:"
				+"unable to lookup "+RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY
				);
		}

		if ( validatorClassName != null 
      && !validatorClassName.equals("") 
      && !validatorClassName.equals("null")
      )
		{

			Class validatorClass = null;

			try
			{
				validatorClass = Class.forName( validatorClassName );
			}
			catch (ClassNotFoundException ex2)
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"unable to find class "+validatorClassName
					);
			}

      try
			{
				Validator validator = (Validator)validatorClass.newInstance();
				// Logs the concrete class at FINEST to confirm which validator was installed.
				log.log(Level.FINEST,"Instantiated a Validator of type "+validator.getClass().getName());
				setValidator(validator);
			}
			catch( IllegalAccessException ex2 )
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"IllegalAccessException from "+validatorClassName
					+":"+ex2
					);
      }
			catch( InstantiationException ex2 )
			{
				throw new EJBException(""
					+"SessionSupplierBean:setSessionContext:"
					+"InstantiationException from "+validatorClassName
					+":"+ex2
					);
      }
		}
		
		try
		{
			// Optional entry: a missing binding falls back to "<unknown process>" instead of
			// failing setup.
			this.processDescription = (String) ic.lookup(""
        +"java:comp/env/process-description"
        );
		}
		catch( NamingException ne )
		{
  		this.processDescription = "<unknown process>";
		}
		// Releases the naming context after every lookup and instantiation has succeeded.
		closeResources(ic);
	}

	/**
	 * Left empty because all configuration happens in setSessionContext, which the container calls
	 * before ejbCreate.
	 */
	public void ejbCreate() throws CreateException 
	{
	}
}
