package org.dralevik.beans;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;

/**
 * Describes JavaBeans; hands on to java.beans.Introspector.
 */
public class Introspector {

    public static BeanInfo getBeanInfo(Class inClass) throws IntrospectionException {
        return java.beans.Introspector.getBeanInfo(inClass);
    }
}
