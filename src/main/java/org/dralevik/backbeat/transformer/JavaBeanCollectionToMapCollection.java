/*
 * Converts a Collection of JavaBeans, or a single object wrapped in a one-element list, into an
 * ArrayList of Maps from property name to value, one Map per input element in iteration order.
 * Each Map is filled through Introspector property descriptors. Only getters declared in the
 * element's own class are used, and only values that are Serializable are stored. Elements that
 * are null or expose no descriptors still get an empty Map. As a result, the output size always
 * equals the input size unless a TransformerException ends the call.
 */
package org.dralevik.backbeat.transformer;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converter that relies on reflection to return a Collection
 * containing Map objects, each element of which holds the
 * properties of one element from a provided Collection.
 */
public class JavaBeanCollectionToMapCollection implements Transformer {

  private static Logger log = Logger.getLogger("org.dralevik.backbeat");

  /**
   * Transform of collection of objects into a list of Map objects,
   * each element of which contains that object's JavaBean properties
   *
   * @param inRawData The object(s) to transform
   * @return A list of transformed objects
   * @throws TransformerException If we hit a problem transforming
   * the data
   */
  public Object transform(Object inRawData) throws TransformerException {
    // A null input yields null, not an empty Collection.
    if (inRawData == null) {
      return null;
    }

    Collection input = null;
    if (!(inRawData instanceof Collection)) {
      String warn = "Expected a java.util.Collection, got a "  +
        inRawData.getClass().getName() + ".  Wrapping it in a Collection on your behalf.";
      log.warning(warn);
      input = new ArrayList(1);
      input.add(inRawData);
    } else {
      input = (Collection) inRawData;
    }

    // Sized to the input, since exactly one Map is added per element.
    Collection output = new ArrayList(input.size());

    Iterator inputIter = input.iterator();
    while (inputIter.hasNext()) {
      Object currBean = inputIter.next();
      if (currBean == null) {
        // An empty Map holds this element's position, so later Maps stay aligned with their source
        // elements.
        output.add( new HashMap() );
        continue;
      }

      try {
        BeanInfo beanInfo = Introspector.getBeanInfo(currBean.getClass());
        if (beanInfo == null) {
          output.add( new HashMap() );
          continue;
        }
        PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
        if ((properties == null) || (properties.length == 0)) {
          output.add( new HashMap() );
          continue;
        }

        // Allows one slot more than the descriptor count; the "class" entry is never stored.
        Map propertyAsMap = new HashMap(properties.length + 1);

        for (int propIdx = 0; propIdx < properties.length; propIdx++) {
          PropertyDescriptor currProperty = properties[propIdx];
          String propertyName = currProperty.getName();
          if (propertyName.equals("class")) {
            continue;
          }
          Method getter = currProperty.getReadMethod();
          if (getter == null) {
            // Write-only properties appear as keys mapped to null, which HashMap accepts.
            propertyAsMap.put(propertyName, null);
            continue;
          }
          // Only include getters declared directly in the bean's own class
          Class declaredIn = getter.getDeclaringClass();
          log.info("method " + getter.getName() + "declared in " +
            declaredIn.getName());
          // Inherited getters are skipped, so a bean whose getName() comes only from its
          // superclass gets no "name" key.
          if (!declaredIn.equals( currBean.getClass() )) {
            String info = getter.getName() + " not declared in " +
              currBean.getClass().getName() + ", skipping....";
            log.info(info);
            continue;
          }

          try {
            Object propertyValue = getter.invoke(currBean, (Object[]) null);
            // A null return fails the instanceof test, so a readable property whose value is null
            // leaves no key at all, unlike a write-only property.
            if (propertyValue instanceof Serializable) {
              propertyAsMap.put(propertyName, propertyValue);
            } else {
              log.info("object of class " + propertyValue + " is not Serializable, skipping");
            }
          } catch (InvocationTargetException ex) {
            // Logs the getter's own exception but chains the wrapping InvocationTargetException as
            // the cause.
            Throwable orig = ex.getCause();
            String err = "Method " + getter.getName() + " of class " +
              currBean.getClass().getName() + " threw an exception:  " + orig;
            log.log(Level.SEVERE, err, orig);
            throw new TransformerException(err, ex);
          } catch (IllegalArgumentException ex) {
            String err = "IllegalArgumentException when invoking " +
              currBean.getClass().getName() + "." + getter.getName();
            log.log(Level.SEVERE, err, ex);
            throw new TransformerException(err, ex);
          } catch (IllegalAccessException ex) {
            String err = "IllegalArumentException when invoking " +
              currBean.getClass().getName() + "." + getter.getName();
            log.log(Level.SEVERE, err, ex);
            throw new TransformerException(err, ex);
          }
        }

        // Reached only after every property has been read; any getter failure throws before this
        // point and discards the whole output.
        output.add(propertyAsMap);

      } catch (IntrospectionException ex) {
        String err = "Unable to introspect object of class " +
          currBean.getClass().getName();
        log.log(Level.SEVERE, err, ex);
        throw new TransformerException(err, ex);
      }
    }

    return output;
  }
}
