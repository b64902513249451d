/*
 * Builds a Blueprints map keyed by XML name from a blueprints document and resolves each entry's
 * target. A bootstrap Monk, created once when the class loads, parses the document into
 * EClassMetaData entries. buildEBlueprints then walks the entries and, according to each EBuilder,
 * loads a constructor class, instantiates or selects a factory class and finds its factory method,
 * or looks up a factory object in JNDI. One JNDI context is opened per build and closed on every
 * exit. The String and Class overloads only open the input and delegate to the InputStream
 * version.
 */
package org.dralevik.chambers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.monk.Blueprints;
import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;

public class EBlueprints extends Blueprints {
  private static final Logger log = Logger.getLogger("org.dralevik.chambers");
  private static Monk eBootstrapFactory = null;

  static {
    try {
    log.log (Level.FINEST, "Eblueprints static initializer");
    // A failure here is thrown as Error, so the class fails to initialize and no buildEBlueprints
    // call can run.
    eBootstrapFactory = Monk.createMonk(EBlueprints.class);
    } catch (MonkException ofe) {
      String err = "Unable to create bootstrap Monk";
      log.log(Level.SEVERE, err, ofe);
      throw new Error(err, ofe);
    }
  }

  /**
   * Swallows any Throwable from close, so that cleanup never replaces the exception the caller is
   * about to throw.
   */
  private static void closeResources(InitialContext ic) {
    // clean up the JNDI context
    if (ic != null)
      try { ic.close(); } catch (Throwable e) {}

  }

  public static final EBlueprints buildEBlueprints(InputStream blueprintsFile) throws MonkException {
    InitialContext ctx = null;
    try {
      ctx = new InitialContext();
    } catch (NamingException ne) {
      String fatal = "Unable to obtain a JNDI InitialContext";
      log.log(Level.SEVERE, fatal, ne);
      throw new MonkException(fatal, ne);
    }

    // Read the blueprint entries with the static bootstrap Monk
    EBlueprints blueprints = new EBlueprints();

    Collection blueprintsCollection = null;
    try {
      // The cast expects the bootstrap Monk to return a Collection of EClassMetaData; on a parse
      // failure the context is closed and the exception is rethrown unchanged.
      blueprintsCollection = (Collection) eBootstrapFactory.create(blueprintsFile);
    } catch (MonkException ofe) {
      closeResources(ctx);
      throw ofe;
    }

    // A null and an empty collection both count as a failed read, so a document with zero entries
    // never yields an empty Blueprints.
    if (blueprintsCollection == null || blueprintsCollection.size() == 0) {
      String err = ":no blueprints available";
      log.log(Level.SEVERE, err);
      closeResources(ctx);
      throw new MonkException(err);
    }

    // Go through the entries and resolve their targets and factory
    // methods, checking that they exist
    Iterator blueprintIter = blueprintsCollection.iterator();

    while (blueprintIter.hasNext()) {
      EClassMetaData blueprint =
        (EClassMetaData) blueprintIter.next();
      String xmlName = blueprint.getXmlName();
      EBuilder b = blueprint.getEBuilder();

      Class[] argClasses = b.getFormalArgumentClasses();

      Object targetObj = null;

      // Three cases follow: a constructor entry, a factory-method entry without a JNDI name, and a
      // JNDI-backed entry. Deferred entries in the first two cases skip resolution here and get no
      // target set, while the JNDI case resolves whether or not the entry is deferred.
      if (b.isCtor()) {
        if (!b.getIsDeferred()) {
          // if it is a deferred ctor, then it gets fired off later, and therefore
          // is not an error that the class doesn't exist now.
          // so, assert only if this is NOT deferred
          try {
            // Loading the class by name here makes a wrong name in a non-deferred constructor
            // entry fail the whole build at once.
            Class targetClass = Class.forName(b.getTargetName());
            b.setTarget(targetClass);
          } catch (ClassNotFoundException CNFE) {
            String err = ":Unable to find class mentioned in blueprints:" + b.getTargetName() + ":" + CNFE;
            log.log(Level.SEVERE, err);
            closeResources(ctx);
            throw new MonkException(err, CNFE);
          }
        }
      } else if (b.getJndiName() == null) {
        Class factoryClass = null;

        if (!b.getIsDeferred()) {
          // if it is a deferred method, then it gets fired off later, and therefore
          // is not an error that the object doesn't exist now.
          // so, assert only if this is NOT deferred
          try {
            factoryClass = Class.forName(b.getTargetName());
            // an abstract class cannot be instantiated, so its
            // factory method must be static
            int factoryClassModifiers = factoryClass.getModifiers();
            // An abstract class cannot be instantiated, so the Class object itself becomes the
            // target and the factory method is marked static.
            if (Modifier.isAbstract(factoryClassModifiers)) {
              log.info(b.getTargetName() + " is abstract, therefore its method must be static");
              b.setAbstractFactoryClass(true);
              b.setStaticMethod(true);
              targetObj = factoryClass;
            } else
              targetObj = factoryClass.newInstance();
          } catch (IllegalAccessException ex1) {
            String err = ":ERROR:IllegalAccessException when trying to instantiate a " + b.getTargetName() + ":" +
                                 ex1;
            log.log(Level.SEVERE, err);
            closeResources(ctx);
            throw new MonkException(err, ex1);
          } catch (InstantiationException ex1) {
            String err = ":ERROR:InstantiationException when trying to instantiate a " + b.getTargetName() +
                                 ":" + ex1;
            log.log(Level.SEVERE, err);
            closeResources(ctx);
            throw new MonkException(err, ex1);
          } catch (ClassNotFoundException ex) {
            String err = ":ERROR:unable to find factory class " + b.getTargetName() + ":" + ex;
            log.log(Level.SEVERE, err);
            closeResources(ctx);
            throw new MonkException(err, ex);
          }

          b.setTarget(targetObj);
          try {

            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match argClasses exactly; for a factory taking (String, int), argClasses must be
            // {String.class, int.class}.
            if (b.getAbstractFactoryClass()) {
              // cast the target obj back to a class again
              Method factoryMethod =
                ((Class) targetObj).getMethod(b.getFactoryMethodName(),
                                              argClasses);

              b.setFactoryMethod(factoryMethod);
              b.setStaticMethod(true);
            } else {
              Method factoryMethod =
                targetObj.getClass().getMethod(b.getFactoryMethodName(),
                                               argClasses);
              b.setFactoryMethod(factoryMethod);
              // check to see if the factory method is static
              if (Modifier.isStatic(factoryMethod.getModifiers())) {
                b.setStaticMethod(true);
              }
            }
          } catch (SecurityException ex2) {
            String err =
              ":unable to find method named " + b.getFactoryMethodName() +
              " in class " +
              targetObj.getClass() + ":" + ex2;
            log.log(Level.SEVERE, err, ex2);
            closeResources(ctx);
            throw new MonkException(err);
            } catch (NoSuchMethodException ex2) {
          String err =
            ":unable to find method named " + b.getFactoryMethodName() +
            " in class " +
            targetObj.getClass() + ":" + ex2;
          log.log(Level.SEVERE, err, ex2);
          closeResources(ctx);
          throw new MonkException(err);
          }
        }
      } else {
        // object has a JNDI name, so look it up via JNDI
        try {
          // The method is looked up on the runtime class of the JNDI object, so it must be public
          // on that class or on a supertype.
          targetObj = ctx.lookup(b.getJndiName());

          if (targetObj == null) {
            String err = "JNDI returned a NULL object for \"" +
              b.getJndiName() + "\"";
            log.log(Level.SEVERE, err);
            closeResources(ctx);
            throw new MonkException(err);
          }

          b.setTarget(targetObj);

          Method factoryMethod = targetObj.getClass().getMethod(b.getFactoryMethodName(),
              argClasses);
          b.setFactoryMethod(factoryMethod);

        } catch (NamingException ne) {
          String err = "NamingException when looking up \"" +
            b.getJndiName() + "\"";
          log.log(Level.SEVERE, err, ne);
          // Unlike the other branches, these exceptions carry the failing entry's metadata, and
          // for a missing method also the method name, so callers can report which blueprint
          // failed.
          MonkException ofe = new MonkException(err, ne);
          ofe.setClassMetaData(blueprint);
          closeResources(ctx);
          throw ofe;
        } catch (NoSuchMethodException NSME) {
          String err =
            "NoSuchMethodException when trying to find method \"" +
            targetObj.getClass().getName() + "." +
            b.getFactoryMethodName() +
            "\"";
          log.log(Level.SEVERE, err, NSME);
          MonkException ofe = new MonkException(err, NSME);
          ofe.setClassMetaData(blueprint);
          ofe.setErrantAttributeName(b.getFactoryMethodName());
          closeResources(ctx);
          throw ofe;
        }
      }
      log.log(Level.FINEST, "Eblueprint entry:  " +
                          xmlName + "==>" +
                          blueprint.getSubjectName());
      // Only entries that passed resolution reach this put; any earlier failure has already
      // thrown, so the build returns every entry or none.
      blueprints.put(xmlName, blueprint);
    }
    // all done getting our resources, release them back to the system
    closeResources(ctx);
    return blueprints;
  }

  /**
   * The stream is closed in finally after the build, whether or not it succeeded; a file that
   * cannot be opened is reported as MonkException.
   */
  public static final Blueprints buildEBlueprints(String fileName) throws MonkException {

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(fileName);
      return buildEBlueprints(fis);
    } catch (FileNotFoundException ex) {
        String err = "unable to open blueprints file named '" + fileName + "'";
        log.log(Level.SEVERE, err, ex);
        throw new MonkException (err, ex);
    } finally {
      if (fis != null)
        try { fis.close(); } catch (Throwable e) {}
    }
  }

  public static final Blueprints buildEBlueprints(Class forClass, String fileName) throws MonkException {
    InputStream resourceStream = null;
    // The name follows Class.getResourceAsStream rules: it is relative to forClass's package
    // unless it starts with a slash.
    resourceStream = forClass.getResourceAsStream(fileName);
    return buildEBlueprints(resourceStream);
  }
}
