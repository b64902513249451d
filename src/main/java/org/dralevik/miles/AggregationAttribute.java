package org.dralevik.miles;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on getter methods to define the attributes that will be used to
 * represent the getter's value in directory names and queries.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AggregationAttribute {

    /**
     * Declares the DN attribute name to which this getter shall be mapped.
     * @return The DN attribute name.
     */
    String dnName();

    /**
     * Declares the from clause name to which this getter shall be mapped.
     * @return The from clause name.
     */
    String fromClauseName();

    /**
     * Declares the where clause name to which this getter shall be mapped.
     * @return The where clause name.
     */
    String whereClauseName();

    /**
     * Declares whether the value referred to by this getter will require
     * quotes in order to be used in a query.
     * @return True or False.
     */
    boolean requiresQuotes();

    /**
     * Determines whether a time value is represented as a long number of
     * milliseconds.
     * @return True or False.  Default is False.
     */
    boolean isTimeInMillis() default false;
}
