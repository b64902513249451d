package org.dralevik.backbeat.transformer;

/**
 * Simply wraps a value passed as a String to its setter.
 */
public class ObjectWrapper {
    private Object contents = null;

    public Object getContents() { return contents; }
    /**
     * The String is stored as-is; getContents returns it typed as Object.
     */
    public void setContents(String value) { 
        contents = value;
    }
}
