/*
 * Builds a Supplier's pluggable parts from class names held in the component's JNDI environment:
 * data portal, request retriever, outbound and inbound transformers, forward conduit and response
 * validator. configure opens one InitialContext and handles the parts in that fixed order. For
 * each one it looks up a name and, if the name is usable, loads the class, creates it through its
 * no-argument constructor and passes it to the matching setter; otherwise it passes null.
 * Reflection failures and most lookup failures are logged at SEVERE, the context is closed through
 * closeResources, and a SupplierException wrapping the cause is thrown.
 */
package org.dralevik.backbeat.supplier;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.dataportal.DataPortal;
import org.dralevik.backbeat.io.ForwardConduit;
import org.dralevik.backbeat.transformer.Transformer;
import org.dralevik.backbeat.validation.Validator;
import org.dralevik.chambers.EntityRetriever;

public class EJBSupplierConfigurator {

	/**
	 * Each entry is resolved in the component's java:comp/env namespace and is expected to hold a
	 * fully qualified class name as a String, since every lookup result is cast to String.
	 */
	private static final String DATA_PORTAL_CLASS_NAME_ENV_ENTRY = "java:comp/env/data-portal-class-name";
	private static final String RETRIEVER_CLASS_NAME_ENV_ENTRY = "java:comp/env/request-retriever-class-name";
	private static final String REQUEST_CONDUIT_CLASS_NAME_ENV_ENTRY = 
		"java:comp/env/request-conduit-class-name";
	private static final String RESPONSE_CONDUIT_CLASS_NAME_ENV_ENTRY =
		"java:comp/env/response-conduit-class-name";
	/**
	 * The request transformer name is read from the outbound entry and goes to
	 * setOutboundTransformer; the response transformer name is read from the inbound entry and
	 * goes to setInboundTransformer.
	 */
	private static final String REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY =
		"java:comp/env/outbound-transformer-class-name";
	private static final String RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY =
		"java:comp/env/inbound-transformer-class-name";
	private static final String RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY = 
		"java:comp/env/response-validator-class-name";
	private static final String FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY =
		"java:comp/env/forward-conduit-class-name";
	/**
	 * Progress is logged at FINE and failures at SEVERE, with the original exception attached.
	 */
	private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
	
	/**
	 * A null context is skipped, and any Throwable from close is swallowed, so cleanup on an error
	 * path cannot replace the SupplierException thrown right after it.
	 */
	public static void closeResources(InitialContext ic) {
		if (ic != null) {
			try {
				ic.close();
			}
			catch (Throwable eatIt) {}
		}
	}
	
	/**
	 * Parts are set one after another, so an exception partway through leaves the earlier parts
	 * already set on inSupplier and the later ones untouched.
	 */
	public static void configure(Supplier inSupplier) throws SupplierException {

		log.log(Level.FINE,"EJBSupplierConfigurator:  starting");
		
		InitialContext ic = null;
		try {
			// Nothing is open yet if this fails, so the exception is wrapped and thrown without
			// calling closeResources.
			ic = new InitialContext();
		}
		catch (NamingException e) {
			String err = "NamingException when trying to get a JNDI InitialContext";
			log.log(Level.SEVERE,err,e);
			throw new SupplierException(err,e);
		}
		
		log.log(Level.FINE,"Configuring DataPortal");
		// Data Portal configuration
		String dataPortalClassName = null;
		try {
			// lookup returns Object; the String cast matches the env-entry type the names are
			// stored as.
			dataPortalClassName = (String) ic.lookup(DATA_PORTAL_CLASS_NAME_ENV_ENTRY);
		}
		catch (NamingException e) {
			String err = "NamingException when looking up '" + 
				DATA_PORTAL_CLASS_NAME_ENV_ENTRY + "'";
			log.log(Level.SEVERE,err,e);
			closeResources(ic);
			throw new SupplierException(err,e);
		}
		log.log(Level.FINE,"Data Port Class Name:  '" + dataPortalClassName + "'");
		// A missing value, an empty string and the literal text "null" all count as unset. For
		// example, an entry holding "null" skips reflection and calls setDataPortal(null), which
		// clears any portal set earlier.
		if (dataPortalClassName != null && !dataPortalClassName.equals("")
			&& !dataPortalClassName.equals("null")) {
			log.log(Level.FINE,"data Portal Class Name is NOT null, therefore trying to load the class");
			Class dataPortalClass = null;
			try {
				// Class.forName(String) loads through the class loader of this class, so the named
				// class must be visible to that loader.
				dataPortalClass = Class.forName(dataPortalClassName);
			}
			catch (ClassNotFoundException e) {
				String fatal = "ClassNotFoundException when doing Class.forName on '" +
					dataPortalClassName + "'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			try {
				log.log(Level.FINE,"doing a newInstance on " + dataPortalClass.getName());
				// newInstance needs an accessible no-argument constructor. It throws
				// IllegalAccessException when that constructor is not accessible, and
				// InstantiationException for an abstract class, an interface or a class without
				// such a constructor. The cast requires the class to implement DataPortal.
				DataPortal myDataPortal = (DataPortal) dataPortalClass.newInstance();
				inSupplier.setDataPortal(myDataPortal);
			}
			catch (IllegalAccessException e) {
				String fatal = "IllegalAccessException when calling '" + 
					dataPortalClassName + ".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			catch (InstantiationException e) {
				String fatal = "InstantiationException when calling '" +
					dataPortalClassName + ".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			catch (IllegalArgumentException iae) {
				String fatal = "iae";
					log.log(Level.SEVERE,fatal,iae);
					closeResources(ic);
					throw new SupplierException(fatal,iae);
			}
		}
		else { 	
			log.log(Level.FINE,"EJBSupplierConfiguratorBean:WARNING:setting data portal to null");
			// The setter is called with null explicitly, so a reused supplier does not keep a
			// portal from an earlier configuration.
			inSupplier.setDataPortal(null); 
		}
	
		log.log(Level.FINE,"Configuring Request Retriever");
		
		// Request Retriever configuration. 
		String retrieverClassName = null;
		try {
			retrieverClassName = (String) ic.lookup(RETRIEVER_CLASS_NAME_ENV_ENTRY);
		}
		catch (NamingException e) {
			String fatal = 
				"NamingException when looking up '" + RETRIEVER_CLASS_NAME_ENV_ENTRY + "'";
			log.log(Level.SEVERE,fatal,e);
			closeResources(ic);
			throw new SupplierException(fatal,e);
		}
		log.log(Level.FINE,"retriever class name is '" + retrieverClassName + "'");
		// The same unset rule as the data portal applies: null, "" or "null" leads to
		// setRetriever(null).
		if (retrieverClassName != null && !retrieverClassName.equals("") 
			&& !retrieverClassName.equals("null")) {
			Class retrieverClass = null;
			try {
				log.log(Level.FINE,"invoking '" + retrieverClassName + ".forName()'");
				retrieverClass = Class.forName(retrieverClassName);
			}
			catch (ClassNotFoundException e) {
				String fatal = "ClassNotFoundException from '" + retrieverClassName + ".forName()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			try {
				log.log(Level.FINE,"Invoking '" + retrieverClassName + ".newInstance()'");
				// The loaded class must implement EntityRetriever for this cast to succeed.
				EntityRetriever retriever = (EntityRetriever) retrieverClass.newInstance();
				inSupplier.setRetriever(retriever);
			}
			catch (IllegalAccessException e) {
				String fatal = "IllegalAccessException when invoking '" + retrieverClassName + 
					".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			catch (InstantiationException e) {
				String fatal = "InstantiationException when invoking '" + retrieverClassName +
					".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
		}
		else { 
			log.log(Level.FINE,"setting retriever to NULL");
			inSupplier.setRetriever(null); 
		}

		log.log(Level.FINE,"Configuring Request Transformer");

		// Outbound Transformer
		String requestTransformerClassName = null;
		try {
			requestTransformerClassName = (String)
				ic.lookup(REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY);
		}
		catch (NamingException e) {
			String fatal = "NamingException when looking up '" +
				REQUEST_TRANSFORMER_CLASS_NAME_ENV_ENTRY + "'";
			log.log(Level.SEVERE,fatal,e);
			closeResources(ic);
			throw new SupplierException(fatal,e);
		}
		log.log(Level.FINE,"requestTransformerClassName is '" + requestTransformerClassName + "'");
		// The unset rule is checked again here; an unset name clears the outbound transformer
		// through the else branch below.
		if (requestTransformerClassName != null && !requestTransformerClassName.equals("") 
			&& !requestTransformerClassName.equals("null")) {
			Class requestTransformerClass = null;
			try {
				log.log(Level.FINE,"invoking '" + requestTransformerClassName + ".forName()");
				requestTransformerClass = Class.forName(requestTransformerClassName);
			}
			catch (ClassNotFoundException e) {
				String fatal = "ClassNotFoundException from '" + requestTransformerClassName + 
					".forName()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			try {
				log.log(Level.FINE,"invoking '" + requestTransformerClassName + ".newInstance()'");
				// The instance becomes the supplier's outbound transformer, even though its entry
				// and variable names say request.
				Transformer requestTransformer = (Transformer) requestTransformerClass.newInstance();
				inSupplier.setOutboundTransformer(requestTransformer);
			}
			catch (IllegalAccessException e) {
				String fatal = "IllegalAccessException when invoking '" + 
					requestTransformerClassName + ".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			catch (InstantiationException e) {
				String fatal = "InstantiationException when invoking '" +
					requestTransformerClassName + ".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
		}
		else { inSupplier.setOutboundTransformer(null); }

		log.log(Level.FINE,"Configuring Response Transformer");
		
		// Inbound (response) Transformer
		String responseTransformerClassName = null;
		try {
			responseTransformerClassName = (String) 
				ic.lookup(RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY);
		}
		catch (NamingException e) {
			String fatal = "NamingException when looking up '" + 
				RESPONSE_TRANSFORMER_CLASS_NAME_ENV_ENTRY + "'";
			log.log(Level.SEVERE,fatal,e);
			closeResources(ic);
			throw new SupplierException(fatal,e);
		}
		log.log(Level.FINE,"Response Transformer Class Name is '" + responseTransformerClassName + "'");
		// An unset name clears the inbound transformer in the same way.
		if (responseTransformerClassName != null && !responseTransformerClassName.equals("") 
			&& !responseTransformerClassName.equals("null")) {
			Class responseTransformerClass = null;
			try {
				log.log(Level.FINE,"invoking '" + responseTransformerClassName + ".forName()'");
				responseTransformerClass = Class.forName(responseTransformerClassName);
			}
			catch (ClassNotFoundException e) {
				String fatal = "ClassNotFoundException when invoking '" + 
					responseTransformerClassName + ".forName()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			try {
				log.log(Level.FINE,"invoking '" + responseTransformerClassName + ".newInstance()'");
				// The instance becomes the supplier's inbound transformer, even though its entry
				// and variable names say response.
				Transformer responseTransformer = (Transformer) responseTransformerClass.newInstance();
				inSupplier.setInboundTransformer(responseTransformer);
			}
			catch (IllegalAccessException e) {
				String fatal = "IllegalAccessException when invoking '" +
					responseTransformerClassName + ".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			catch (InstantiationException e) {
				String fatal = "InstantiationException when invoking '" +
					responseTransformerClassName + ".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
		}
		else { inSupplier.setInboundTransformer(null); }

		log.log(Level.FINE,"Configuring Forwarding Conduit");

		// Forward conduit
		String forwardConduitClassName = null;
		try {
			forwardConduitClassName = (String) ic.lookup(FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY);
		}
		catch (NamingException e) {
			String fatal = "Unable to lookup '" + FORWARD_CONDUIT_CLASS_NAME_ENV_ENTRY + "'";
			log.log(Level.SEVERE,fatal,e);
		}
		log.log(Level.FINE,"Forward Conduit Class Name is '" + forwardConduitClassName + "'");
		// With a null, empty or "null" name, the conduit is set to null and a FINE warning is
		// logged.
		if (forwardConduitClassName != null && !forwardConduitClassName.equals("") 
			&& !forwardConduitClassName.equals("null")) {
			Class forwardConduitClass = null;
			try {
				log.log(Level.FINE,"invoking '" + forwardConduitClassName + ".forName()'");
				// From here on, failures follow the same close-then-throw pattern as the earlier
				// parts.
				forwardConduitClass = Class.forName(forwardConduitClassName);
			}
			catch (ClassNotFoundException e) {
				String fatal = "ClassNotFoundException when invoking '" + forwardConduitClassName +
					".forName()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			try {
				log.log(Level.FINE,"invoking '" + forwardConduitClassName + ".newInstance()'");
				// The loaded class must implement ForwardConduit.
				ForwardConduit myForwardConduit = (ForwardConduit) forwardConduitClass.newInstance();
				inSupplier.setForwardConduit(myForwardConduit);
			}
			catch (IllegalAccessException e) {
				String fatal = "IllegalAccessException when invoking '" + 
					forwardConduitClassName + ".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			catch (InstantiationException e) {
				String fatal = "InstantiationException when invoking '" + forwardConduitClassName +
					".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
		}
		else {
			log.log(Level.FINE,
				"EJBSupplierConfiguratorBean:WARNING:setting forward conduit to null");
			inSupplier.setForwardConduit(null);
		}
		
		log.log(Level.FINE,"Configuring Validator");

		// Response validator
		String validatorClassName = null;
		try {
			validatorClassName = (String) ic.lookup(RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY);
		}
		catch (NamingException e) {
			String fatal = "unable to lookup '" + RESPONSE_VALIDATOR_CLASS_NAME_ENV_ENTRY + "'";
			log.log(Level.SEVERE,fatal,e);
			closeResources(ic);
			throw new SupplierException(fatal,e);
		}
		log.log(Level.FINE,"validator class is '" + validatorClassName + "'");
		// Validator is the last part handled, so a failure here leaves every earlier part already
		// configured on the supplier.
		if (validatorClassName != null && !validatorClassName.equals("") 
			&& !validatorClassName.equals("null")) {
			Class validatorClass = null;
			try {
				log.log(Level.FINE,"invoking '" + validatorClassName + ".forName()'");
				validatorClass = Class.forName(validatorClassName);
			}
			catch (ClassNotFoundException e) {
				String fatal = "ClassNotFoundException when invoking '" + validatorClassName + 
					".forName()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			try {
				log.log(Level.FINE,"invoking '" + validatorClassName + ".newInstance()'");
				// The loaded class must implement Validator; an unset name calls
				// setValidator(null) instead.
				Validator validator = (Validator) validatorClass.newInstance();
				inSupplier.setValidator(validator);
			}
			catch (IllegalAccessException e) {
				String fatal = "IllegalAccessException when invoking '" + validatorClassName +
					".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
			catch (InstantiationException e) {
				String fatal = "InstantiationException when invoking '" + validatorClassName +
					".newInstance()'";
				log.log(Level.SEVERE,fatal,e);
				closeResources(ic);
				throw new SupplierException(fatal,e);
			}
		}
		else { inSupplier.setValidator(null); }
		
		log.log(Level.FINE,"finished configuring");
		// The context lives only for this call and is closed on the success path too, so nothing
		// from JNDI is held between configure calls.
		closeResources(ic);
	} // end method

} // end class
