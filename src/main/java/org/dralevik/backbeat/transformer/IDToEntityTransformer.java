package org.dralevik.backbeat.transformer;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;
import org.dralevik.chambers.EntityBeanRetriever;
import org.dralevik.chambers.RetrieverException;
import org.dralevik.ellington.Arranger;
import org.dralevik.ellington.JNDIArranger;

/**
 * Use an EntityBeanRetriever to look up an object from an EntityBean
 * using its PK.
 *
 * The expected PK class name is read from the property
 * &quot;entity-retriever-pk-class-name&quot;, which must be set.
 */
public class IDToEntityTransformer implements Transformer {
	/**
	 * All transformers in this package log to the shared "org.dralevik.backbeat" logger.
	 */
	private static final Logger log = Logger.getLogger("org.dralevik.backbeat");
	
	private EntityBeanRetriever retriever = null;
	private Arranger arranger = new JNDIArranger();
	private static final String[] propertyNames = { "entity-retriever-pk-class-name" };
	private String pkClassName = null;
	
	
	/**
	 * Create a new IDToEntityTransformer
	 */
	public IDToEntityTransformer() {
		Map<String,Object> properties = null;
          
		try {
			retriever = new EntityBeanRetriever();
		} catch (RetrieverException ex) {
			String err = "RetrieverException when trying to create a new EntityBeanRetriever";
			log.log(Level.SEVERE, err, ex);
			throw new IllegalStateException(err, ex);
		}
		
		try {
			properties = this.arranger.arrange(propertyNames);
		} catch (DralevikException ex) {
			String err = "Unable to read properties from JNDIArranger";
			log.log(Level.SEVERE, err);
		 	throw new IllegalStateException(err, ex);
		} 
          
		// The property value is cast to String, so a non-String value fails here with
		// ClassCastException.
		this.pkClassName = (String) properties.get(IDToEntityTransformer.propertyNames[0]);
		if (null == this.pkClassName) {
			String err = "Unable to find a value for property \"" + IDToEntityTransformer.propertyNames[0] + "\"";
			log.log(Level.SEVERE, err);
			throw new IllegalStateException(err);
		}
	}
	
	
	
	/**
	 * Replace a PK with the entity object it identifies.
	 *
	 * @param inRawData The PK; its class name must match the
	 * configured PK class name
	 * @return The retrieved object, or null if inRawData is null
	 * @throws TransformerException If the PK has the wrong class or
	 * the object cannot be retrieved
	 */
	public Object transform(Object inRawData) throws TransformerException {
		// Null input is logged and passed through as null, not treated as an error.
		if (null == inRawData) {
			String warn = "Unable to transform raw objects, returning null.";
			log.log(Level.WARNING, warn);
			return null;
		} 
		
		// Only the exact runtime class name is accepted, so an instance of a subclass of the PK
		// class is rejected.
		if (!inRawData.getClass().getName().equals(this.pkClassName)) {
			String err = "Expected a \"" + this.pkClassName + "\", found a \"" + inRawData.getClass().getName() + "\"";
			log.log(Level.SEVERE, err);
			throw new TransformerException(err);
		}

		try {
			// A retrieval failure is wrapped so callers see only TransformerException.
			return this.retriever.retrieve(inRawData);
	    } catch (RetrieverException ex) {
	      String err = "RetrieverException when trying to retrieve object with PK \"" + inRawData.toString() + "\"";
	      log.log(Level.SEVERE, err);
	      throw new TransformerException(err, ex);
	    }
	}
}
