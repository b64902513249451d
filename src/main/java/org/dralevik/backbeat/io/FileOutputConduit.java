package org.dralevik.backbeat.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/**
 * <p>Title: FileOutputConduit</p>
 */

public class FileOutputConduit implements OutputConduit {

    private static final Logger log = Logger.getLogger("org.dralevik.backbeat");

    // The PrintWriter adds the autoflush and convenient print methods
    private PrintWriter output;

    public FileOutputConduit() {
    }

    /**
     * Closes the naming context if one was created; any failure on close is swallowed, so this
     * never throws.
     */
    public void closeResources(final InitialContext ic) {
        if (ic != null) {
            try {
                ic.close();
            } catch (final Throwable eatIt) {
            }
        }
    }

    /**
     *
     * @param out an output stream
     * @param autoFlush boolean to set flush on newline
     */
    public FileOutputConduit(final OutputStream out, final boolean autoFlush) {
        // With autoFlush true, println, printf and format flush the writer; plain write and print
        // do not.
        output = new PrintWriter(out, autoFlush);
    }

    /**
     *
     * @param out An output stream
     */
    public FileOutputConduit(final OutputStream out) {
        // Without autoFlush, output reaches the stream only on flush or close.
        output = new PrintWriter(out);
    }

    /**
     *
     * @param out a writer
     * @param autoFlush auto flush  "\n"
     */
    public FileOutputConduit(final Writer out, final boolean autoFlush) {
        output = new PrintWriter(out, autoFlush);
    }

    /**
     * Constructor with the Writer being specified
     *
     * @param out A writer
     */
    public FileOutputConduit(final Writer out) {
        output = new PrintWriter(out);
    }

    /**
     *
     * @return The default output stream
     */
    public PrintWriter getOutput() {
        return output;
    }

    /**
     *
     * @param aOutput Set the default output stream.
     */
    public void setOutput(final PrintWriter aOutput) {
        // Replaces the writer without flushing or closing the previous one.
        output = aOutput;
    }

    /**
     * Flushes the stream.
     */
    public void flush() {
        output.flush();
    }

    /**
     * Flushes, then closes the stream and releases
     * any system resources associated with the stream.
     */
    public void close() {
        output.close();
    }

    /**
     * Flushes the stream and checks its error state.
     * Returns <code>true</code> if the stream has encountered an error,
     * either on the underlying output stream
     * or during a format conversion.
     *
     * @return <code>true</code> if and only if the stream has encountered an
     *         error.
     */
    public boolean checkError() {
        // PrintWriter never throws IOException from its print and write methods, so this is the
        // only way to learn that a write failed.
        return output.checkError();
    }

    /**
     * Does nothing.
     */
    protected void setError() {
    }

    /**
     * Writes a single character.
     *
     * @param c an integer.
     */
    public void write(final int c) {
        output.write(c);
    }

    /**
     * Writes an array of characters.
     *
     * @param buf An array
     * @param off offset to start
     * @param len length to print
     */
    public void write(final char[] buf, final int off, final int len) {
        output.write(buf, off, len);
    }

    /**
     * Writes an array, buf, of characters.
     *
     * @param buf An array
     */
    public void write(final char[] buf) {
        output.write(buf);
    }

    /**
     * Writes a portion of a string.
     *
     * @param s A string
     * @param off Offset to start
     * @param len Length to print
     */
    public void write(final String s, final int off, final int len) {
        output.write(s, off, len);
    }

    /**
     * Writes a string.
     *
     * @param s A string
     */
    public void write(final String s) {
        output.write(s);
    }

    /**
     * Prints out the specified boolean.
     *
     * @param b A boolean
     */
    public void print(final boolean b) {
        output.print(b);
    }

    /**
     * Prints out the specified character.
     *
     * @param c A character
     */
    public void print(final char c) {
        output.print(c);
    }

    /**
     *
     * @param i An integer
     */
    public void print(final int i) {
        output.print(i);
    }

    /**
     *
     * @param l A long number
     */
    public void print(final long l) {
        output.print(l);
    }

    /**
     *
     * @param f A float
     */
    public void print(final float f) {
        output.print(f);
    }

    /**
     *
     * @param d A double
     */
    public void print(final double d) {
        output.print(d);
    }

    /**
     *
     * @param s Array of chars
     */
    public void print(final char[] s) {
        output.print(s);
    }

    /**
     *
     * @param s A string
     */
    public void print(final String s) {
        output.print(s);
    }

    /**
     *
     * @param obj Object to print
     */
    public void print(final Object obj) {
        output.print(obj);
    }

    public void println() {
        output.println();
    }

    /**
     *
     * @param x Boolean to add to stream
     */
    public void println(final boolean x) {
        output.println(x);
    }

    /**
     *
     * @param x Char to add to stream
     */
    public void println(final char x) {
        output.println(x);
    }

    /**
     *
     * @param x Integer to add to stream
     */
    public void println(final int x) {
        output.println(x);
    }

    /**
     *
     * @param x Long to add to stream
     */
    public void println(final long x) {
        output.println(x);
    }

    /**
     *
     * @param x Float to add to stream
     */
    public void println(final float x) {
        output.println(x);
    }

    /**
     *
     * @param x Double to add to stream
     */
    public void println(final double x) {
        output.println(x);
    }

    /**
     *
     * @param x Array of chars to output
     */
    public void println(final char[] x) {
        output.println(x);
    }

    /**
     *
     * @param x String to print
     */
    public void println(final String x) {
        output.println(x);
    }

    /**
     *
     * @param x Object to print
     */
    public void println(final Object x) {
        output.println(x);
    }

    /**
     * Copies data into the file named by the LOCAL_FILE_PATH environment entry and always returns
     * null. Accepts a String, or a FileInputStream, InputStreamReader, File, FileReader or
     * BufferedReader, which is read line by line. Any other type still leaves the file created and
     * empty. data must be non-null, since its class is logged before any type check.
     */
    public Object writeData(final Object data) throws BackBeatException {

        InitialContext ic = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        String line;

        try {
            ic = new InitialContext();

            final String localFilePath =
                (String) ic.lookup("java:comp/env/LOCAL_FILE_PATH");
            // FileWriter uses the platform default charset and creates or truncates the file
            // before any data is read.
            bw = new BufferedWriter(new FileWriter(new File(localFilePath)));

            log.log(Level.FINEST, "Data class: " + data.getClass().getName());

            if (data instanceof String) {
                bw.write((String) data);
            } else {

                if (data instanceof FileInputStream) {
                    br =
                        new BufferedReader(
                            new InputStreamReader(
                                (FileInputStream) data));
                } else {
                    if (data instanceof InputStreamReader) {
                        br = new BufferedReader((InputStreamReader) data);
                    } else {
                        if (data instanceof File) {
                            br = new BufferedReader(new FileReader((File) data));
                        } else {
                            if (data instanceof FileReader) {
                                br = new BufferedReader((FileReader) data);
                            } else {
                                if (data instanceof BufferedReader) {
                                    br = (BufferedReader) data;
                                }
                            }
                        }
                    }
                }

                if (br != null) {
                    log.log(Level.FINEST, "Writing data");
                    // Lines are rejoined with the platform separator and no trailing one, so
                    // "a\nb\n" is written as "a", separator, "b"; the original terminators, CR or
                    // LF, are not kept.
                    line = br.readLine();
                    if (line != null) {
                        bw.write(line);
                        line = br.readLine();
                        while (line != null) {
                            bw.newLine();
                            bw.write(line);
                            line = br.readLine();
                        }
                    }
                }
            }

        } catch (final NamingException ne) {
            log.log(Level.SEVERE, ne.getMessage(), ne);
            closeResources(ic);
            // Only the message of the failure is carried over; the original exception is logged
            // above.
            throw new BackBeatException(
                "Error in looking up environment entries: " +
                 ne.getMessage());
        } catch (final IOException ie) {
            log.log(Level.SEVERE, ie.getMessage(), ie);
            closeResources(ic);
            throw new BackBeatException(
                "Error in looking up environment entries: " +
                 ie.getMessage());
        } finally {
            // Make sure all resources are closed
            if (br != null) {
                // Closing br also closes whatever the caller passed in, including a
                // caller-supplied BufferedReader or stream. Close failures are ignored so they
                // cannot mask an exception already being thrown.
                try {
                    br.close();
                } catch (final IOException eatIt) {
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (final IOException eatIt) {
                }
            }
        }
        // Only reached on success; both catch paths already closed the context before rethrowing.
        closeResources(ic);
        return null;
    }
}
