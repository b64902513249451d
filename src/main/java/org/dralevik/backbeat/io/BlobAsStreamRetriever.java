package org.dralevik.backbeat.io;

import java.io.StringBufferInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.chambers.EntityRetriever;
import org.dralevik.chambers.RetrieverException;

public class BlobAsStreamRetriever 
	implements EntityRetriever {
	
	private static final Logger log =
        Logger.getLogger(
            "org.dralevik.backbeat");			
			
	/**
	 * Given a BLOB (some sort of PrimaryKey piece of information), the
	 * retrieve() method tries to open a StringBufferInputStream and uses
	 * the pk data value to intialize the StringBuffer.  In this case,
	 * the pk is expected to be a String.
	 * 
	 * @param pk An Object that provides enough data to actually get to the data requested
	 * @return the entire requested content, as a StringBufferInputStream;
	 *         null if pk is null, or pk itself if it is not a String
	 */
	
	public Object retrieve(Object pk) throws RetrieverException {
		// A null key is not an error here; it is logged at FINE and yields null.
		if (pk == null) {
			String err = "pk is null, therefore returning a null";
			log.log(Level.FINE,err);
			return null;
		}
		if (pk instanceof String) {
			String blob = (String) pk;
			// Each char becomes one byte holding only its low eight bits, so 'A' (65) reads back
			// as 65 but a char above 255 does not round-trip.
			return new StringBufferInputStream(blob);
		} else {
			String warn = "expected a String, got a " + pk.getClass().getName();
			log.log(Level.WARNING,warn);
			return pk;
		}
	}
	
	public static void main(String[] args) {
	}
}
