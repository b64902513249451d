/*
 * Renders a Collection of JavaBeans, or a single object that it wraps in a one-element list, as
 * the plain-text body of an Email. The Introspector supplies property descriptors for each
 * non-null element. Each readable property declared directly in that element's own class is read
 * and appended as a "name:  value" line, and the lines from all elements run together with no
 * separator between beans. Any introspection or getter failure ends the whole call with a
 * TransformerException, so no partial Email is ever returned.
 */
package org.dralevik.backbeat.transformer;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.backbeat.io.Email;

/**
 * Return an Email message listing all the JavaBean properties of
 * each object in a Collection.
 */
public class JavaBeanCollectionToEmail implements Transformer {

  private static Logger log = Logger.getLogger("org.dralevik.backbeat");

  /**
   * Transform a Collection of objects into an Email whose body
   * lists each object's JavaBean properties
   *
   * @param inRawData The object(s) to transform
   * @return An Email describing the objects
   * @throws TransformerException If we hit a problem transforming
   * the data
   */
  public Object transform(Object inRawData) throws TransformerException {
    // A null input yields null rather than an empty Email.
    if (inRawData == null) {
      return null;
    }

    Collection input = null;
    if (!(inRawData instanceof Collection)) {
      String warn = "Expected a java.util.Collection, got a " +
        inRawData.getClass().getName() + ".  Wrapping it in a Collection on your behalf.";
      log.log(Level.WARNING, warn);
      // The lone object is wrapped so the loop below handles both input forms the same way.
      input = new ArrayList(1);
      input.add(inRawData);
    } else {
      input = (Collection) inRawData;
    }

    Email answer = new Email();
    // Gathers the lines of every element; a bean whose getId() returns 7 contributes "id:  7\n".
    StringBuffer output = new StringBuffer();

    Iterator inputIter = input.iterator();
    while (inputIter.hasNext()) {
      Object currBean = inputIter.next();
      // Null elements add nothing to the body and do not stop the loop.
      if (currBean == null) {
        continue;
      }

      try {
        BeanInfo beanInfo = Introspector.getBeanInfo(currBean.getClass());
        if (beanInfo == null) {
          continue;
        }
        PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
        if ((properties == null) || (properties.length == 0)) {
          continue;
        }

        for (int propIdx = 0; propIdx < properties.length; propIdx++) {
          PropertyDescriptor currProperty = properties[propIdx];
          String propertyName = currProperty.getName();
          // Skips the property that every object exposes through getClass().
          if (propertyName.equals("class")) {
            continue;
          }
          Method getter = currProperty.getReadMethod();
          // A write-only property still gets a line, with [null] in place of a value.
          if (getter == null) {
            output.append(propertyName + ":  [null]\n");
            continue;
          }
          // Only report getters declared directly in the bean's own class
          Class declaredIn = getter.getDeclaringClass();
          // Getters inherited from a superclass are left out. A getter that the bean's class
          // overrides is kept, because its declaring class is then the bean's own class.
          if (!declaredIn.equals( currBean.getClass() )) {
            String info = getter.getName() + " not declared in " +
              currBean.getClass().getName() + ", skipping....";
            log.info(info);
            continue;
          }
          try {
            Object propertyValue = getter.invoke(currBean, (Object[]) null);
            // String.valueOf prints a null return as "null", which differs from the [null] written
            // for a missing getter.
            output.append(propertyName + ":  " + String.valueOf(propertyValue) + "\n");
          } catch (InvocationTargetException ex) {
            // The getter's own exception is what gets logged, while the wrapping exception becomes
            // the cause of the TransformerException.
            Throwable orig = ex.getCause();
            String err = "Method " + getter.getName() + " of class " +
              currBean.getClass().getName() + " threw an exception:  " + orig;
            log.log(Level.SEVERE, err, orig);
            throw new TransformerException(err, ex);
          } catch (IllegalArgumentException ex) {
            String err = "IllegalArgumentException when invoking " + currBean.getClass().getName() +
              "." + getter.getName();
            log.log(Level.SEVERE, err, ex);
            throw new TransformerException(err, ex);
          } catch (IllegalAccessException ex) {
            String err = "IllegalArumentException when invoking " + currBean.getClass().getName() +
              "." + getter.getName();
            log.log(Level.SEVERE, err, ex);
            throw new TransformerException(err, ex);
          }
        }
      } catch (IntrospectionException ex) {
        String err = "Unable to introspect object of class " + currBean.getClass().getName();
        log.log(Level.SEVERE, err, ex);
        throw new TransformerException(err, ex);

      }
    }

    // The body is set once, only after every element has been processed without error.
    answer.setBody(output);
    return answer;
  }
}
