/*
 * Exception thrown by XMLFactory and XMLInfo that passes a message and an optional cause to
 * DralevikException.
 */
package org.dralevik.monk;

import org.dralevik.DralevikException;

public class XMLInfoException extends DralevikException {
    
    public XMLInfoException() {
        super();
    }
    public XMLInfoException(String inMsg) {
        super(inMsg);
     }
    public XMLInfoException(String inMsg, Exception inOriginal) {
        super (inMsg, inOriginal);
     }
    
    
}
