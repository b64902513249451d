package org.dralevik.backbeat.transformer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 *	Writes a String to a File on the File system.
 */
public class XMLToFileTransformer implements Transformer {

    /**
     *	The Constructor.
     */
    public XMLToFileTransformer()
            throws TransformerException {
    }

    /**
     *	Writes the given String to the file named by that String and returns null.
     *@param inRawData a java.lang.String; any other type is rejected.
     */
    public Object transform(Object inRawData)
            throws TransformerException {

        if (inRawData == null) {
            return null;
        }

        PrintWriter writer = null;
        FileOutputStream fos = null;
        try {

            if (!(inRawData instanceof String)) {
                throw new TransformerException("Expected a String, got a " + inRawData.getClass().getName());
            }
            fos = new FileOutputStream((String) inRawData);
            writer = new PrintWriter(fos);
            writer.println((String) inRawData);
            writer.flush();
            writer.close();
            return (null);
        } catch (IOException ioe) {
            throw new TransformerException("XMLToFileTransformer:transform:ERROR:IOException:" + ioe, ioe);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable eatIt) { ;}
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable eatIt) { ;}
            }
        }
    }
}
