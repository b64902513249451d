/*
 * Builds unwrapping logic from three named properties fetched through a JNDIArranger, then unwraps
 * objects by reflection. The constructor resolves the target class, confirms the declared return
 * class can be loaded, and looks up a public no-argument method on the target class. Any
 * configuration failure is logged and rethrown as IllegalStateException, so a caller never
 * receives a half-configured instance. transform then accepts only instances of exactly the target
 * class and returns whatever the stored method returns for them.
 */
package org.dralevik.backbeat.transformer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;
import org.dralevik.ellington.Arranger;
import org.dralevik.ellington.JNDIArranger;

/**
 * Extracts the contents of a wrapper object by invoking a configured
 * no-argument method on it.
 */
public class ObjectUnwrapperTransformer implements Transformer {
    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    /**
     * Resolved once in the constructor; transform compares each input's class against it for exact
     * equality.
     */
    private Class   targetClass = null;
    /**
     * Public no-argument method of targetClass, found in the constructor and invoked on every
     * transform call.
     */
    private Method  extractor   = null;
    
	public ObjectUnwrapperTransformer() {
		// The code below reads these names by index (0 for the class, 1 for the method, 2 for the
		// return class), so their order must be kept.
		String[] propertyNames = new String[] {
            "target-class-name",
            "extraction-method-name",
            "extraction-method-return-class-name"
        };
		
        Arranger arranger = new JNDIArranger();
        Map<String, Object> properties = null;
        
        try {
            // Values are read back from the returned map under these same names; a
            // DralevikException here aborts construction.
            properties = arranger.arrange(propertyNames);
            
        } catch (DralevikException ex) {
            String err = ex.getClass().getName()
                       + " when trying to configure a "
                       + this.getClass().getName();
            log.log(Level.SEVERE, err, ex);
            // Rethrown unchecked, so the constructor needs no throws clause and construction
            // simply fails.
            throw new IllegalStateException(err, ex);
        }

        String targetClassName = null;
        try {
            targetClassName = (String)properties.get( propertyNames[0] );
            
            // A missing class name is reported explicitly; this IllegalStateException is not
            // caught by the ClassNotFoundException handler below and propagates directly.
            if (targetClassName == null) {
                String err = "Unable to find a property named \""
                           + propertyNames[0]
                           + "\"";
                log.log(Level.SEVERE, err);
                throw new IllegalStateException(err);
            }
            
            targetClass = Class.forName(targetClassName);
            
        } catch (ClassNotFoundException cnfe) {
            String err = "Unable to find a class named \""
                       + targetClassName
                       + "\" in your Classpath.";
            log.log(Level.SEVERE, err, cnfe);
            throw new IllegalStateException(err, cnfe);
        }
        
        String returnTypeName = null;
        
        returnTypeName = (String)properties.get( propertyNames[2] );

        if (returnTypeName == null) {
            String err = "unable to find a property named \""
                       + propertyNames[2]
                       + "\"";
            log.log(Level.SEVERE, err);
            throw new IllegalStateException(err);
        }
        
        try {
            // Loads the class only to confirm it is on the classpath; the result is discarded, and
            // the name is used afterwards only in the error message for a missing method.
            Class.forName(returnTypeName);
            
        } catch (ClassNotFoundException cnfe) {
            String err = "Unable to find a class named \""
                       + returnTypeName
                       + " in your classpath.";
            log.log(Level.SEVERE, err, cnfe);
            throw new IllegalStateException(err, cnfe);
        }
        
        String extractorMethodName = null;
        
		try {
            // Relies on targetClass having been set above, which is why the class is resolved
            // before the method.
            extractorMethodName = (String)properties.get( propertyNames[1] );
            
            // the extractor is a no-argument method
            extractor  = targetClass.getMethod( extractorMethodName,
                                                (Class[])null );
            
        } catch (NoSuchMethodException nsme) {
            String err = "Unable to find a method with signature \""
                       + targetClass.getName()
                       + "."
                       + extractorMethodName
                       + "():"
                       + returnTypeName
                       + "\"";
            log.log( Level.SEVERE, err, nsme );
            throw new IllegalStateException(err, nsme);
        }
    }

    /*************************************************************************\
     * Extracts contents from a wrapper type
     * @precondition inRawData SHOULD be an instance of the wrapper type
     \************************************************************************/
	public Object transform(Object inRawData) throws TransformerException {
        // Null input is logged as a warning and yields null instead of an exception.
        if (inRawData == null) {
            String err = "Unable to extract anything from a null object";
            log.log(Level.WARNING, err);
            return null;
        }
        
        Class inClass = inRawData.getClass();
        
        // Exact class match: an instance of a subclass of targetClass fails this test and causes a
        // TransformerException, even though it would have the extraction method.
        if (!inClass.equals(targetClass)) {
            String err = "Expected an instance of \""
                       + targetClass.getName()
                       + "\", found an instance of \""
                       + inClass.getName()
                       + "\"";
            log.log( Level.WARNING, err);
            throw new TransformerException(err);
        }
        
        try {
            // A null argument array invokes the method with no arguments; its return value,
            // possibly null, is returned unchanged.
            return extractor.invoke(inRawData, (Object[])null);
            
        } catch (InvocationTargetException ex) {
            // Unwraps the reflection exception so that the logged and rethrown cause is the
            // exception thrown by the extraction method itself.
            Throwable cause =ex.getCause();
            String err = cause.getClass().getName()
                       + " when invoking "
                       + targetClass.getName()
                       + "."
                       + extractor.getName()
                       + "()";
            log.log( Level.SEVERE, err, cause );
            throw new TransformerException(err, cause);
            
        } catch (IllegalArgumentException cause) {
            // Reported like the other reflection failures, with the exception's class name
            // followed by the target method's name.
            String err = cause.getClass().getName()
                       + " when invoking "
                       + targetClass.getName()
                       + "."
                       + extractor.getName()
                       + "()";
            log.log( Level.SEVERE, err, cause );
            throw new TransformerException(err, cause);
            
        } catch (IllegalAccessException cause) {
            String err = cause.getClass().getName()
                       + " when invoking "
                       + targetClass.getName()
                       + "."
                       + extractor.getName()
                       + "()";
            log.log( Level.SEVERE, err, cause );
            throw new TransformerException(err, cause);
        }
	}
}
