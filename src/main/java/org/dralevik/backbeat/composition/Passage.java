package org.dralevik.backbeat.composition;

import java.util.Collection;

import org.dralevik.backbeat.bandstand.Bandstand;

/**
 * A Composition is comprised of Passages.
 * 
 * A passage is simply an instance of a class together with some methods to execute with injected
 * values from an environment.
 * 
 */
public interface Passage {

    /**
     * @param history The history of the piano roll to date.
     * @return Object the new result.
     */
    public Object play(Object history);

    public int getOrder();

    public void setOrder(int order);

    public void setBandstand(Bandstand bandstand);

    /**
     * PassageDelegate injects immediately using its current Bandstand, so call setBandstand before
     * this.
     */
    public void setInjections(Collection<Injection> injections);

    /**
     * If the Passage is a delegate (facade) then return the wrapped instance,
     * otherwise return this.
     */
    public Object getImplementation();

    public void setMethodName(String methodName);

    /**
     * PassageDelegate resolves the class name at once and throws IllegalStateException if it is
     * unknown.
     */
    public void setMethodArgTypeName(String methodArgTypeName);
}
