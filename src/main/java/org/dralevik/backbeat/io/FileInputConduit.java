/*
 * Holds one BufferedReader and forwards every read, skip, mark, reset and close call straight to
 * it, so it acts as an adapter over ordinary Java input sources. The reader is set by a
 * constructor, by setInput, or by getData, which builds a new reader from a path name, File,
 * FileDescriptor or InputStream and returns it. Callers must set a reader before reading, since
 * the no-argument constructor leaves it null.
 */
package org.dralevik.backbeat.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.backbeat.BackBeatException;

/**
 * <p>Title: FileInputConduit </p>
 * <p>Description: Adaptor / Pipe to send input data from standard Java
 * input sources, such as File, FileDescriptor, and InputStream,
 * to a reader. </p>
 */

public class FileInputConduit implements InputConduit {

	private static final String CLASS =
		FileInputConduit.CLASS;
	private static Logger log =
		Logger.getLogger("org.dralevik.backbeat");

	/**
	 * The one reader shared by all forwarding methods; it stays null after the no-argument
	 * constructor until setInput or getData assigns it.
	 */
	private BufferedReader input;

	public FileInputConduit() {}

	public FileInputConduit(FileDescriptor fileDescriptor) {
		this.input = new BufferedReader(new FileReader(fileDescriptor));
	}

	public FileInputConduit(File file) throws FileNotFoundException {
		this.input = new BufferedReader(new FileReader(file));
	}

	public FileInputConduit(String fileName) throws FileNotFoundException {
		this.input = new BufferedReader(new FileReader(fileName));
	}

	public BufferedReader getInput() {
		return input;
	}

	public void setInput(BufferedReader aInput) {
		this.input = aInput;
	}

	public int read() throws IOException {
		return input.read();
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		return input.read(cbuf, off, len);
	}

	public String readLine() throws IOException {
		return input.readLine();
	}

	public long skip(long n) throws IOException {
		return input.skip(n);
	}

	public boolean ready() throws IOException {
		return input.ready();
	}

	public boolean markSupported() {
		return input.markSupported();
	}

	public void mark(int readAheadLimit) throws IOException {
		input.mark(readAheadLimit);
	}

	public void reset() throws IOException {
		input.reset();
	}

	public void close() throws IOException {
		input.close();
	}

	public Object getData(Object data) throws BackBeatException {
		// A null argument is logged and returned as null instead of raising an exception, and the
		// current reader is left unchanged.
		if (null == data) {
			String err = "Precondition 1 failed -- data IS NULL";
			log.log(Level.WARNING, err);
			return data;
		}
		else {
			try {
				// Types are tested in this order; a String is taken as a file path, so "in.txt"
				// opens that file relative to the working directory.
				if (data instanceof String) {
					this.input =
						new BufferedReader(
							new FileReader((String) data));
				}
				else if (data instanceof File) {
					this.input =
						new BufferedReader(
							new FileReader((File) data));
				}
				else if (data instanceof FileDescriptor) {
					this.input =
						new BufferedReader(
							new FileReader((FileDescriptor) data));
				}
				else if (data instanceof InputStream) {
					// InputStreamReader decodes the stream's bytes with the platform default
					// charset.
					this.input =
						new BufferedReader(
							new InputStreamReader((InputStream) data));
				}
				else {
					// Any other type, such as an Integer, is logged as severe and rejected with
					// BackBeatException, leaving the earlier reader in place.
					String err =
						"expected a String, File,"
							+ " FileDescriptor, or InputStream, found a \""
							+ data.getClass().getName()
							+ "\"";
					log.log(Level.SEVERE, err);
					throw new BackBeatException(err);
				}
				return this.input;
			}
			catch (FileNotFoundException fe) {
				String err = "FileNotFoundException:  " + data.toString();
				log.log(Level.WARNING, err, fe);
				throw new BackBeatException(err, fe);
			}
		}
	}

}
