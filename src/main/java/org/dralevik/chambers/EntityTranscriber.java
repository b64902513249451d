package org.dralevik.chambers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;
import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;
import org.w3c.dom.Document;

/**
 * <p>This <a href="package-summary.html#EntityRetriever">EntityRetriever</a>
 * class transcribes (that is, marshals into some form) Primary Keys into
 * entities, using a <b>Monk</b> built from an externalized
 * <em>Blueprints</em> file.
 *
 * <p>The name of the blueprints file is looked up in JNDI under
 * <code>java:comp/env/blueprints-file-name</code>.  A Primary Key may be
 * given either as a <b>Document</b> or as a <b>String</b>.
 */
public class EntityTranscriber
  implements EntityRetriever
{

  /**
   * This Logger is used to report on unexpected, unlooked-for, perhaps
   * exceptional, events by <b>EntityTranscriber</b> methods.
   */
  private final static Logger log =
    Logger.getLogger("org.dralevik.chambers");

  /**
   * This Monk does the work of this <b>EntityTranscriber</b>: it
   * transcribes or marshals and returns an entity.
   */
  private Monk transcriber = null;

  /**
   * The object bound under this JNDI name is cast to String below, so it must be a String naming
   * the blueprints file.
   */
  private static final String BLUEPRINTS_KEY = "java:comp/env/blueprints-file-name";

  /**
   * Closes the context if one was obtained. Any failure while closing is ignored, so it never
   * replaces the exception the constructor is about to throw.
   */
  private static void closeResources
    (InitialContext ic)
  {
    if (ic != null) {
      try {
        ic.close();
      } catch (Throwable t) {
        // ignore, nothing to be done.
      }
    }
  }

  /**
   * Builds an EntityTranscriber whose Monk is created from the blueprints
   * file named in JNDI.
   *
   * @throws BackBeatException thrown if the JNDI Context, the blueprints
   *                           file name or the blueprints file cannot be
   *                           obtained, or if the blueprints file is
   *                           ill-formed.
   */
  public EntityTranscriber()
    throws BackBeatException
  {
    InitialContext ic = null;

    // Every later step needs this context. Nothing has been opened yet, so there is nothing to
    // release on failure.
    try {
      ic = new InitialContext();
    } catch (NamingException ne) {
      String fatal = "Unable to acquire a JNDI Context:  ";
      log.log(Level.SEVERE, fatal, ne);
      throw new BackBeatException(fatal, ne);
    }

    String blueprintsFileName = null;
    FileInputStream blueprintsStream = null;

    try {
      blueprintsFileName = (String) ic.lookup(BLUEPRINTS_KEY);
    } catch (NamingException ex) {
      String fatal =
        "Unable to find "+BLUEPRINTS_KEY+" in JNDI";
      log.log(Level.SEVERE, fatal, ex);
      // The context is closed by hand on each early exit, because the finally block below covers
      // only the last step.
      closeResources(ic);
      throw new BackBeatException(fatal, ex);
    }

    try {
      // A relative name is resolved against the working directory, as FileInputStream does. A
      // missing file arrives here as FileNotFoundException, which is an IOException.
      blueprintsStream = new FileInputStream(blueprintsFileName);
    } catch (IOException ioe) {
      String fatal =
        new StringBuilder("Unable to open the blueprints file named '")
          .append(blueprintsFileName).append("'").toString();
      log.log(Level.SEVERE, fatal, ioe);
      closeResources(ic);
      throw new BackBeatException(fatal, ioe);
    }

    try {
      transcriber =
        Monk.createMonk(blueprintsStream);
    } catch (MonkException ofe) {
      String fatal = "Ill-formed blueprints file";
      log.log(Level.SEVERE, fatal, ofe);
      throw new BackBeatException(fatal, ofe);
    } finally {
      // Both the context and the stream are released whether or not the Monk was built. Close
      // failures are ignored, so they cannot hide a MonkException.
      closeResources(ic);
      if (blueprintsStream != null) {
        try {
          blueprintsStream.close();
        } catch (Throwable t) {
          // ignore, nothing to be done.
        }
      }
    }
  }

  /**
   * <p>Transcribes the entity identified by a Primary Key.
   *
   * @param pk The Primary Key, either a <b>Document</b> or a <b>String</b>;
   *           may be <em>null</em>, in which case <em>null</em> is returned.
   *
   * @return a Data Snippet transcribed or marshaled into some form.
   *
   * @throws RetrieverException thrown if the transcription fails or if the
   *                            Primary Key is of an unsupported type.
   */
  public Object retrieve
    (Object pk)
    throws RetrieverException
  {
    // A null key gives a null entity and a warning, not an exception.
    if (pk == null) {
      String warn = "null PK, therefore returning null entity";
      log.warning(warn);
      return null;
    } else {
      Object answer = null;
      // Document is tested before String, and any other type is rejected below.
      if (pk instanceof Document) {
        Document doc = (Document) pk;
        try {
          answer = transcriber.create(doc);
          return answer;
        } catch (MonkException ofe) {
          String err = "Unable to transcribe Document";
          log.log(Level.SEVERE, err, ofe);
          throw new RetrieverException(err, ofe);
        }
      } else if (pk instanceof String) {
        // The characters reach the Monk as UTF-8, the encoding a document without a declaration
        // is read in.
        InputStream docStream =
          new ByteArrayInputStream(((String) pk).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try {
          answer = transcriber.create(docStream);
          return answer;
        } catch (MonkException ofe) {
          // The whole key text goes into the message and the log.
          String err = new StringBuilder("Unable to transcribe String ").append((String) pk).toString();
          log.log(Level.SEVERE, err, ofe);
          throw new RetrieverException(err, ofe);
        } finally {
          if (docStream != null) {
            try {
              docStream.close();
            } catch (Throwable t) {
              // ignore, as we can do nothing
            }
          }
        }
      } else {
        // The message names the runtime class of the rejected key.
        String err = new StringBuilder("Unable to process PKs of type ").append(pk.getClass().getName()).toString();
        log.log(Level.SEVERE, err);
        throw new RetrieverException(err);
      }
    }
  }
}
