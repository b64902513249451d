package org.dralevik.backbeat.supplier;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.backbeat.dataportal.DataPortal;
import org.dralevik.backbeat.io.ForwardConduit;
import org.dralevik.backbeat.transformer.Transformer;
import org.dralevik.backbeat.transformer.TransformerException;
import org.dralevik.backbeat.validation.ValidationException;
import org.dralevik.backbeat.validation.Validator;
import org.dralevik.chambers.EntityRetriever;
import org.dralevik.chambers.RetrieverException;

/*
 * A Supplier acquires information from data sources on request.
 * The request is retrieved, transformed to an external form, passed 
 * to a data portal, transformed back to an internal form, validated 
 * and finally passed on to a forward conduit. Each step is optional 
 * and is skipped when its component is not configured.
 */
public abstract class Supplier
{
	/**
	 * outboundTransformers convert an internal form into an external 
	 * form, where an internal form is one that the supplier uses as 
	 * a simplifying canonical form, convenient for use in other processes
	 * where the external form is that required for an external data source.
	 */
	private Transformer outboundTransformer= null;

	/**
	 * inboundTransformers convert external forms to canonical forms 
	 * useful internally
	 */
	private Transformer inboundTransformer = null;
	
	/**
	 * Suppliers use data portals to exchange external forms of 
	 * data as required to access external data sources
	 */
	private DataPortal dataPortal = null;
	
	/**
	 * suppliers use forward conduits to exchange internal document format data
	 */
	private ForwardConduit forwardConduit = null;
	
	/**
	 * Turns a request identifier into the request object. When it is null, the identifier itself
	 * is used as the request.
	 */
	private EntityRetriever retriever = null;
	
	/**
	 * validators acquire the right to claim or reject a result as a correct complete instance of some internal form
	 */
	private Validator validator;

	/**
	 * returns the transformer that converts the internal form
	 * of a request to its external form
	 */
	public Transformer getOutboundTransformer()
	{
		return this.outboundTransformer;
	}

	public void setOutboundTransformer(Transformer aOutboundTransformer)
	{
		this.outboundTransformer = aOutboundTransformer;
	}


	public Transformer getInboundTransformer()
	{
		return this.inboundTransformer;
	}

	public void setInboundTransformer(Transformer aInboundTransformer)
	{
		this.inboundTransformer = aInboundTransformer;
	}

	public DataPortal getDataPortal()
	{
		return this.dataPortal;
	}

	public void setDataPortal(DataPortal aDataPortal)
	{
		this.dataPortal = aDataPortal;
	}

	public ForwardConduit getForwardConduit()
	{
		return this.forwardConduit;
	}

	public void setForwardConduit(ForwardConduit aForwardConduit)
	{
		this.forwardConduit = aForwardConduit;
	}

	public Validator getValidator()
	{
		return validator;
	}

	public void setValidator(Validator aValidator) 
	{
		this.validator = aValidator;
	}
	
	
	
	protected Object retrieveRequest( Object requestIdentifier ) 
	throws SupplierException 
	{
		EntityRetriever fetch = this.getRetriever();
		
		if(null==fetch)
		{
			// With no retriever the identifier is passed on unchanged, so callers may hand in the
			// request object directly.
			return requestIdentifier;
		}
		
		try
		{
			return fetch.retrieve( requestIdentifier );
		}
		catch( RetrieverException re )
		{
			throw new SupplierException(""
				+"Supplier:retrieveRequest:RetrieveException:"
				+re.getMessage()
				,re
				);
		}
	}

	protected Object transformRequest( Object internalForm) throws SupplierException
	{
		Transformer xform = this.getOutboundTransformer();

		if ( xform == null )
		{
			return internalForm;
		}
		
		try
		{
			return xform.transform(internalForm);
		}
		catch( TransformerException ex )
		{
			throw new SupplierException(""
				+"Supplier:transformRequest:TransformerException:"
				+ex.getMessage()
				, ex);
		}
	}
		
	protected Object forwardRequest( Object externalForm ) throws SupplierException
	{
		DataPortal portal = this.getDataPortal();
		
		if ( portal == null )
		{
			// With no portal the request form becomes the response form. A non-null request
			// therefore skips receiveResponse entirely.
			return externalForm;
		}

		try
		{
			return portal.getData( externalForm );
		}
		catch( BackBeatException backbeatEx )
		{
			backbeatEx.printStackTrace();
			throw new SupplierException(""
				+"Supplier:forwardRequest:IOException:"
				+backbeatEx.getMessage()
				, backbeatEx);
		}
	}
	
	/**
	 * Asks the portal a second time, using the original untransformed request rather than the
	 * external form.
	 */
	protected Object receiveResponse(Object inContext) throws SupplierException
	{
		DataPortal portal = this.getDataPortal();
		
		if ( portal == null )
		{
			return inContext;
		}


		try
		{
			return portal.getData(inContext);
		}
		catch( BackBeatException ex )
		{
			throw new SupplierException(""
				+"Supplier:receiveResponse:IOException:"
				+ex.getMessage()
				, ex
				);
		}
	}
		
	protected Object transformResponse( Object externalForm ) throws SupplierException
	{
		Transformer xform = this.getInboundTransformer();

		if ( xform == null)
		{
			return externalForm;
		}
		try
		{
			return xform.transform( externalForm );
		}
		catch( TransformerException ex )
		{
			throw new SupplierException(""
				+"Supplier:transformResponse:TransformerException:"
				+ex.getMessage()
				, ex
				);
		}
	}
	
	protected Object forwardResponse( Object internalForm ) throws SupplierException
	{
		ForwardConduit conduit = this.getForwardConduit();
		
		if(conduit==null)
		{
		  return internalForm;
		}
		else if ( null==internalForm || internalForm instanceof Void )
		{
		  return internalForm;
		}
		else
		{
			try
			{
				return conduit.forwardData( internalForm );
			}
			catch( BackBeatException backbeatEx )
			{
				backbeatEx.printStackTrace();
				throw new SupplierException(""
					+"Supplier:forwardResponse:IOException:"
					+backbeatEx.getMessage()
					, backbeatEx
					);
			}
		}
	}
	
	/** idiom for supplier -- not the only way to do this of course, but the idiomatic way.
	* this allows one to put quite a bit of customization hooks into the process so you can 
	* line up various processes to do your business.
	*/
	public Object acquireInformation(Object inRequestID) throws SupplierException
	{
		// Pipeline order: retrieve, transform out, forward, optionally receive, transform in,
		// validate, forward on. Each step passes data through when its component is unset. For
		// example, with nothing configured, acquireInformation("42") returns "42".
		Object originalRequest 			= this.retrieveRequest(inRequestID);

		Object externalRequestForm 	= this.transformRequest(originalRequest);

		Object externalResponseForm 
												= this.forwardRequest(externalRequestForm);
		
		// only if we didn't get a response from direct invocation
		
		if ( externalResponseForm==null)
		{
			externalResponseForm 	= this.receiveResponse(originalRequest);		
		}

		Object internalResponseForm 
												= this.transformResponse(externalResponseForm);
		
		try
		{
			// Validation runs before forwarding, so a rejected response never reaches the conduit.
			// The object forwarded is internalResponseForm, not what validate returns.
			this.validate( internalResponseForm );
			return this.forwardResponse(internalResponseForm);
		}
		catch( ValidationException ve )
		{
			// Only the ValidationException's message is kept; the exception is not attached as the
			// cause.
			throw new SupplierException(""
				+"Supplier:acquireInformation:validation failed:"
				+ve.getMessage()
				); 
		}

	}

  
  public EntityRetriever getRetriever()
  {
    return this.retriever;
  }
  
  public void setRetriever(EntityRetriever inValue)
  {
    this.retriever = inValue;
  }
  
  /**
   * Returns the input unchanged when no validator is set. Otherwise it returns the validator's
   * result; a rejection arrives as ValidationException.
   */
  public Object validate(Object inObject) throws ValidationException
  {
    Validator vlad = this.getValidator();
    if(null==vlad)
    {
      return inObject;
    }
    else
    {
      return vlad.validate(inObject);
    }
  }
  
	
}
