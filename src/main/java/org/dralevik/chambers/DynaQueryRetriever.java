/*
 * Runs query-language strings passed to retrieve against a container-managed EntityManager and
 * returns the result list. The constructor looks up a local EJB home and the EntityManager through
 * JNDI and throws RetrieverException if either lookup fails, so a constructed object always holds
 * an EntityManager.
 */
package org.dralevik.chambers;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBLocalHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Query;

public class DynaQueryRetriever implements EntityRetriever {
  private static final Logger log = Logger.getLogger("org.dralevik.chambers");

  private static String HOME_INTERFACE_ENV_ENTRY =
    "java:comp/env/ejb/home-interface-name";

  private static String ENTITY_MANAGER_ENV_ENTRY =
    "java:comp/env/persistence/entity-manager";

  private EJBLocalHome homeInterface = null;

  Method finder = null;
  EntityManager em = null;
  
  public DynaQueryRetriever()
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

    try {
      em = (EntityManager) ic.lookup(ENTITY_MANAGER_ENV_ENTRY);
    } catch (NamingException ne) {
      String err =
        "NamingException when looking up " + ENTITY_MANAGER_ENV_ENTRY;
      log.log(Level.SEVERE, err, ne);
      throw new RetrieverException(err, ne);
    }
  }

  /**
   * Rejects null and non-String queries with RetrieverException before any database work; a String
   * is passed to dynaQuery unchanged.
   */
  public Object retrieve(Object query) throws RetrieverException {
    if (query == null) {
      String err = "Unable to find entities via a null query";
      log.log(Level.SEVERE, err);
      throw new RetrieverException(err);
    }

    if (!(query instanceof String)) {
      String err =
        "Expected a String, received a '" + query.getClass().getName() + "'";
      log.log(Level.SEVERE, err);
      throw new RetrieverException(err);
    }
    String queryStr = (String) query;
    return dynaQuery(queryStr);

  }

  public Collection dynaQuery(String ejbQLQuery)
    throws RetrieverException {
    // createQuery sits outside the try, so a query string the EntityManager rejects surfaces as
    // that call's own runtime exception, not as RetrieverException; only failures while executing
    // are wrapped.
    Query query = em.createQuery (ejbQLQuery);
    try {
      // Exception is caught broadly, so any failure from getResultList, checked or runtime, is
      // logged and rethrown as RetrieverException carrying the query text.
      return query.getResultList();
    } catch (Exception ex) {
      String err = "FinderException when executing query [" + ejbQLQuery +
        "] against home interface '" + HOME_INTERFACE_ENV_ENTRY + "'";
      log.log(Level.SEVERE, err, ex);
      throw new RetrieverException(err, ex);
    }
  }
}
