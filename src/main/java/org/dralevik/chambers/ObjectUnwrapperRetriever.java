package org.dralevik.chambers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;
import org.dralevik.ellington.Arranger;
import org.dralevik.ellington.JNDIArranger;

/**
 * <p>This <a href="package-summary.html#EntityRetriever">EntityRetriever</a>
 * class extracts or unwraps Objects from particular (perhaps wrapper)
 * classes.  Your configuration should contain three properties, as shown
 * below:<pre>
 *
 *  our-target-class-name=java.sql.Clob
 *  our-extraction-method-name=getAsciiStream
 *  our-extraction-method-return-class-name=java.io.InputStream
 * </pre>
 *
 * <p>Note that this class relies on Reflection to extract the object to be
 * retrieved.
 */
public class ObjectUnwrapperRetriever
  implements EntityRetriever
{

  /**
   * This Logger is used to report on unexpected, unlooked-for, perhaps
   * exceptional, events by <b>ObjectUnwrapperRetriever</b> methods.
   */
  private final static Logger log =
    Logger.getLogger("org.dralevik.backbeat");

  /**
   * Both fields are set once, in the constructor. Construction throws rather than leaving either
   * null, so retrieve relies on them being set.
   */
  private Class targetClass = null;
  private Method extractor = null;

  /**
   * Builds an EntityRetriever class which makes use of a wrapper class
   * to extract a second-class Object from some wrapper class' first class
   * Object.
   */
  public ObjectUnwrapperRetriever() {

  // Here we fetch and verify information which we should have read
  // from our configuration file into our configuration provider.

    final String[] propertyNames = {
      "our-target-class-name",
      "our-extraction-method-name",
      "our-extraction-method-return-class-name"
    };

    // The indices 0, 1 and 2 used below refer to this array's order. Reordering the names changes
    // which property each step reads.
    final Arranger arranger = new JNDIArranger();
    Map<String,Object> properties = null;

    try {
      // Configuration failures cannot be recovered at run time, so every failure in this
      // constructor ends as an IllegalStateException.
      properties = arranger.arrange(propertyNames);
    } catch (DralevikException ex) {
      // A configuration failure cannot be remedied on the fly, so it
      // is reported as an IllegalStateException.

      final String err =
        new StringBuilder(ex.getClass().getName())
        .append(" when trying to configure a ")
        .append(this.getClass().getName())
        .toString();
      log.log(Level.SEVERE, err, ex);
      throw new IllegalStateException(err, ex);
    }

    // Here we load the target class named in our configuration.

    String targetClassName = null;

    try {
      // This null check comes before Class.forName, which would otherwise fail with a
      // NullPointerException and a less useful message.
      targetClassName = (String) properties.get(propertyNames[0]);
      if (targetClassName == null) {
        final String err =
          new StringBuilder("Unable to find a property named \"")
            .append(propertyNames[0])
            .append("\"")
            .toString();
        log.log(Level.SEVERE, err);
        throw new IllegalStateException(err);
      }
      // The class is loaded by this class's loader and initialized here, so static initializers
      // run at construction time.
      targetClass = Class.forName(targetClassName);
    } catch (ClassNotFoundException cnfe) {
      final String err =
        new StringBuilder("Unable to find a class named \"")
          .append(targetClassName)
          .append("\" in your Classpath.")
          .toString();
      log.log(Level.SEVERE, err, cnfe);
      throw new IllegalStateException(err, cnfe);
    }

    // Now we verify the configured return class, then look up the
    // Method which we later use to invoke the extraction method on
    // all of our wrapper objects.

    // The return class must exist on the classpath, or construction fails. Its name also appears
    // in the method lookup's error message.
    String returnTypeName = (String) properties.get(
                              propertyNames[2]
                            );
    if (returnTypeName == null) {
      final String err =
        new StringBuilder("unable to find a property named \"")
          .append(propertyNames[2])
          .append("\"")
          .toString();
      log.log(Level.SEVERE, err);
      throw new IllegalStateException(err);
    } else {
      try {
        Class.forName(returnTypeName);
      } catch (ClassNotFoundException cnfe) {
        final String err =
          new StringBuilder("Unable to find a class named \"")
            .append(returnTypeName)
            .append(" in your classpath.")
            .toString();
        log.log(Level.SEVERE, err, cnfe);
        throw new IllegalStateException(err, cnfe);
      }
    }

    String extractorMethodName = null;

    try {
      extractorMethodName = (String) properties.get(propertyNames[1]);
      // getMethod finds only public methods, inherited ones included, and here only those that
      // take no parameters.
      extractor =
        targetClass.getMethod(extractorMethodName, new Class[] {});
    } catch (NoSuchMethodException nsme) {
      final String err =
        new StringBuilder("Unable to find a method with signature \"")
          .append(targetClass.getName())
          .append(".")
          .append(extractorMethodName)
          .append("():")
          .append(returnTypeName)
          .append("\"")
          .toString();
      log.log(Level.SEVERE, err, nsme);
      throw new IllegalStateException(err, nsme);
    }
  }

  /**
   * <p>Extracts the <code>target</code> Object from a wrapper by invoking
   * the configured no-argument extraction method on it.
   *
   * @param inRawData the wrapper Object from which we will extract<br/>
   *                  the <em>target</em> Object; it must be an instance
   *                  of the configured target class or interface.
   *
   * @return the <em>target</em> Object, or <b>null</b> if
   *         <em>inRawData</em> is <b>null</b>.
   *
   * @throws RetrieverException thrown if <em>inRawData</em> is of another
   *                            class or if the extraction fails.
   */
  public Object retrieve
    (Object inRawData)
    throws RetrieverException
  {
    // A null wrapper gives a null result with a warning, not an exception.
    if (inRawData == null) {
      final String err =
        "Unable to extract anything from a null object";
      log.log(Level.WARNING, err);
      return null;
    } else {
      final Class inClass = inRawData.getClass();
      // Instances of subclasses or implementing classes are accepted, as the method applies to them.
      if (!targetClass.isInstance(inRawData)) {
        final String err =
          new StringBuilder("Expected an instance of \"")
            .append(targetClass.getName())
            .append("\", found an instance of \"")
            .append(inClass.getName())
            .append("\"")
            .toString();
        log.log(Level.WARNING, err);
        throw new RetrieverException(err);
      } else {
        Object answer = null;
        try {
          // An empty argument array matches the no-argument method. A primitive return value comes
          // back boxed.
          answer = extractor.invoke(inRawData, new Object[] {});
        } catch (InvocationTargetException ex) {
          // The exception thrown by the extraction method itself is unwrapped, so the
          // RetrieverException carries the real cause rather than the reflection wrapper.
          final Throwable cause = ex.getCause();
          final String err =
            new StringBuilder(cause.getClass().getName())
              .append(" when invoking ")
              .append(targetClass.getName())
              .append(".")
              .append(extractor.getName())
              .append("()")
              .toString();
          log.log(Level.SEVERE, err, cause);
          throw new RetrieverException(err, cause);
        } catch (IllegalArgumentException cause) {
          final String err =
            new StringBuilder(cause.getClass().getName())
              .append(" when invoking ")
              .append(targetClass.getName())
              .append(".")
              .append(extractor.getName())
              .append("()")
              .toString();
          log.log(Level.SEVERE, err, cause);
          throw new RetrieverException(err, cause);
        } catch (IllegalAccessException cause) {
          final String err =
            new StringBuilder(cause.getClass().getName())
              .append(" when invoking ")
              .append(targetClass.getName())
              .append(".")
              .append(extractor.getName())
              .append("()")
              .toString();
          log.log(Level.SEVERE, err, cause);
          throw new RetrieverException(err, cause);
        }

        return answer;
      }
    }

  }
}
