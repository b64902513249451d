/*
 * Turns a key into an input stream: a File or path String is opened as a FileInputStream, an
 * InputStream is passed through as is, and null is returned as null. Any other type raises
 * RetrieverException.
 */
package org.dralevik.backbeat.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.chambers.EntityRetriever;
import org.dralevik.chambers.RetrieverException;

public class FileRetriever 
	implements EntityRetriever {

	private static Logger log =
		Logger.getLogger("org.dralevik.backbeat");

	public Object retrieve(Object pk)
		throws 
			RetrieverException {
		
		try {
			if (null==pk) {
				String warn = "Precondition 1 failed -- PK IS NULL";
				log.log(Level.WARNING,warn);
				return pk;
			} else if (pk instanceof File) {
				return new FileInputStream((File) pk);
			}	else if (pk instanceof String) {
				return new FileInputStream((String) pk);
			} else if (pk instanceof InputStream) {
				// The caller's own stream is returned unwrapped, so the caller still owns it and
				// must close it.
				return (InputStream) pk;
			} else {
				String err =
					"Expected a String, File, or InputStream, received a "
					   + pk.getClass().getName();
				log.log(Level.SEVERE, err);
				throw new RetrieverException(err);
			}
		} catch (IOException ioe) {
			String err = 
				"Unable to open a file named \"" + pk.toString() + "\"";
			log.log(Level.SEVERE,err,ioe);
			throw new RetrieverException(err,ioe);
		}
	}
}
