package org.dralevik;

/**
 * The root of the toolkit's checked exceptions. It keeps the exception that caused it, given to
 * the constructor or set later, as its original exception.
 */
public class DralevikException extends Exception {

    private Throwable originalException = null;

    public DralevikException() {
        super();
    }

    public DralevikException(String inMsg) {
        super(inMsg);
    }

    public DralevikException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
        originalException = inOriginal;
    }

    /**
     * @return the exception given to the constructor or set later, else null
     */
    public Throwable getOriginalException() {
        return originalException;
    }

    /**
     * Records the original exception; the cause is left as it is.
     */
    public void setOriginalException(Throwable inOriginal) {
        originalException = inOriginal;
    }
}
