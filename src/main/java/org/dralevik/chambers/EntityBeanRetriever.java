package org.dralevik.chambers;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up an object from an EntityBean using its PK, through the findByPrimaryKey method of the
 * local home bound at java:comp/env/ejb/home-interface-name.
 */
public class EntityBeanRetriever implements EntityRetriever {
  private static final Logger log = Logger.getLogger("org.dralevik.chambers");

  private static String HOME_INTERFACE_ENV_ENTRY =
    "java:comp/env/ejb/home-interface-name";

  private static String FINDER_NAME = "findByPrimaryKey";

  private EJBLocalHome homeInterface = null;

  Method finder = null;

  public EntityBeanRetriever()
    throws RetrieverException {
    InitialContext ic = null;

    try {
      ic = new InitialContext ();
    } catch (NamingException ne) {
      String err = "Unable to obtain a JNDI InitialContext";
      log.log(Level.SEVERE, err, ne);
      throw new RetrieverException(err, ne);
    }

    try {
      // the concrete home interface class is unknown, so only the
      // generic local home type is used
      homeInterface =
        (EJBLocalHome)  ic.lookup(HOME_INTERFACE_ENV_ENTRY);

    } catch (NamingException ne) {
      String err =
        "NamingException when looking up " + HOME_INTERFACE_ENV_ENTRY;
      log.log(Level.SEVERE, err, ne);
      throw new RetrieverException(err, ne);
    }

    Method[] methods = homeInterface.getClass().getMethods();
    for (int i = 0; i < methods.length && finder == null; i++) {
      if (methods[i].getName().equals(FINDER_NAME) && methods[i].getParameterTypes().length == 1) {
        finder = methods[i];
      }
    }
    if (finder == null) {
      String err = "No " + FINDER_NAME + " method on home interface '" + HOME_INTERFACE_ENV_ENTRY + "'";
      log.log(Level.SEVERE, err);
      throw new RetrieverException(err);
    }
  }

  /**
   * Answers the entity whose primary key is pk.
   */
  public Object retrieve(Object pk) throws RetrieverException {
    try {
      return finder.invoke(homeInterface, new Object[] { pk });
    } catch (Exception ex) {
      String err = "Exception when finding the entity with PK [" + pk +
        "] through home interface '" + HOME_INTERFACE_ENV_ENTRY + "'";
      log.log(Level.SEVERE, err, ex);
      throw new RetrieverException(err, ex);
    }
  }
}
