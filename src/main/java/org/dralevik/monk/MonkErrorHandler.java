/*
 * Handles SAX parser errors, fatal errors and warnings by logging each one at WARNING with its
 * exception class, message, line and column. None of the three methods rethrows, so a problem
 * surfaces only in the log. Whether parsing goes on after a fatal error is left to the parser.
 */
package org.dralevik.monk;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MonkErrorHandler implements ErrorHandler {
    
    private static final Logger log = Logger.getLogger( "org.dralevik.monk" );

    public void error( SAXParseException exception ) throws SAXException {
        
        int lineNumber = exception.getLineNumber();
        int colNumber = exception.getColumnNumber();
        
        String info = 
        "Encountered an error " + 
        		exception.getClass().getName() + ":  " + 		
        		exception.getMessage() + ": line " + lineNumber + ": column " + colNumber;
        
        log.log( Level.WARNING, info );  
    } // error

    /**
     * Logged at the same WARNING level as plain warnings; only the message prefix tells a fatal
     * error apart.
     */
    public void fatalError( SAXParseException exception ) throws SAXException {

        int lineNumber = exception.getLineNumber();
        int colNumber = exception.getColumnNumber();
        
        String info = 
        "Encountered a fatal error " + 
        		exception.getClass().getName() + ":  " + 		
        		exception.getMessage() + ": line " + lineNumber + ": column " + colNumber;
        
        log.log( Level.WARNING, info );    

    } // fatalError

    public void warning(SAXParseException exception) throws SAXException {
        
        int lineNumber = exception.getLineNumber();
        int colNumber = exception.getColumnNumber();
        
        String info = 
        "Encountered a warning " + 
        		exception.getClass().getName() + ":  " + 		
        		exception.getMessage() + ": line " + lineNumber + ": column " + colNumber;
        
        log.log( Level.WARNING, info );    

    } // warning
    
} // MonkErrorHandler
