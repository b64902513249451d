package org.dralevik.backbeat.io;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dralevik.backbeat.BackBeatException;

/**
 * <p>
 * This conduit looks up a Session Bean (through a local reference)
 * and invokes a Java method on it with each piece of data.
 * </p>
 * <p>
 * A method of one parameter is called with the data being written; a method of none with
 * nothing; a method of several with the elements of the data, an Object[].
 * </p>
 * <p>
 * The following variables must be available in the JNDI context (e.g., in the env-entries of the deployment descriptor).
 * <ul>
 * <li><b>local-session-bean-ref</b> -- must be an EJB reference to a Session Bean which has a local interface.</li>
 * <li><b>method-name</b> -- the name of the method to be invoked upon the given local interface.</li>
 * <li><b>method-parameter-types</b> -- a comma delimited String of class names (e.g., java.lang.String, boolean, my.org.PersonObject, com.DataObject).
 * </ul>
 * </p>
 */
public class SessionBeanMethodConduit30 implements OutputConduit, ForwardConduit
{
  /**
   * All conduits in this package log through the shared "org.dralevik.backbeat" logger.
   */
  private static final Logger log = Logger.getLogger( "org.dralevik.backbeat" );
  private Object target = null;
  private Method conduitMethod = null;
  /**
   * Parameter type names without a '.' are looked up here and mapped to their primitive TYPE
   * classes instead of being loaded by name.
   */
  private static Map<String,Class> primitives = null;
  static {
    primitives = new HashMap<String,Class>();
    primitives.put( "boolean", Boolean.TYPE );
    primitives.put( "byte", Byte.TYPE );
    primitives.put( "char", Character.TYPE );
    primitives.put( "double", Double.TYPE );
    primitives.put( "float", Float.TYPE );
    primitives.put( "int", Integer.TYPE );
    primitives.put( "long", Long.TYPE );
  }
  
  /**
   * Resolves the bean, the method name and the parameter types once, so each write only invokes
   * the cached Method. A missing JNDI context or bean reference throws IllegalStateException; a
   * method that cannot be resolved throws BackBeatException.
   */
  public SessionBeanMethodConduit30()
    throws BackBeatException
  {
    InitialContext ic = null;
    try {
      ic = new InitialContext();
    } catch (NamingException ne) {
      final String err = "Unable to obtain a JNDI InitialContext.  This object can ONLY run within a J2EE container's JVM.";
      log.log( Level.SEVERE, err, ne );
      throw new IllegalStateException( err, ne );
    }
    
    try {
      this.target = ic.lookup( "java:comp/env/local-session-bean-ref" );
    } catch (NamingException ne) {
      final String err = "Unable to find \"java:comp/env/local-session-bean-ref\" in JNDI.  Please check your deployment descriptor.";
      log.log( Level.SEVERE, err, ne );
      throw new IllegalStateException( err, ne );
    }
    
    // The method is looked up on the runtime class of the bound object, not on a declared
    // interface.
    final Class targetClass = this.target.getClass();
    String conduitMethodName = null;
    try {
      conduitMethodName = (String)ic.lookup( "java:comp/env/method-name" );
    } catch (NamingException ex2) {
      final String err = ":unable to find JNDI entry java:comp/env/method-name";
      log.log( Level.SEVERE, err, ex2 );
      closeResources( ic );
      throw new BackBeatException( err, ex2 );
    }
    Class[] methodParmTypes = null;
    // A null result means the method takes no parameters.
    methodParmTypes = getMethodParameterTypes( ic );
    
    try {
      // getMethod finds only public methods, inherited ones included, and the parameter types must
      // match exactly.
      this.conduitMethod = targetClass.getMethod( conduitMethodName, methodParmTypes );
    } catch (SecurityException ex3) {
      final String err = ":SecurityException:" + ex3;
      log.log( Level.SEVERE, err, ex3 );
      // The context is closed before each throw and once more after success.
      closeResources( ic );
      throw new BackBeatException( err, ex3 );
    } catch (NoSuchMethodException ex3) {
      final String err = ":NoSuchMethodException:" + ex3;
      log.log( Level.SEVERE, err, ex3 );
      closeResources( ic );
      throw new BackBeatException( err, ex3 );
    }
    
    closeResources( ic );
  }
  
  /**
   * Splits the entry on commas and trims each token. For example,
   * "int, java.lang.String" gives {int.class, String.class}. A missing entry or a list with no
   * tokens returns null.
   */
  private Class[] getMethodParameterTypes( InitialContext ic )
      throws BackBeatException
  {
    final String PARM_TYPES_KEY = "java:comp/env/method-parameter-types";
    String parmTypeNames = null;
    try {
      parmTypeNames = (String)ic.lookup( PARM_TYPES_KEY );
    } catch (NamingException ne) {
      final String warn = "no parameter types specified, assuming no-parm method";
      log.log( Level.INFO, warn );
      return (Class[])null;
    }
    final List<Class> parmClasses = new ArrayList<Class>();
    final StringTokenizer lex = new StringTokenizer( parmTypeNames, "," );
    while ( lex.hasMoreTokens() ) {
      final String className = lex.nextToken().trim();
      // A name with no dot must be one of the keys in primitives, or construction fails.
      if ( ! className.contains( "." ) ) {
        final Class primitiveType = primitives.get( className );
        if ( primitiveType == null ) {
          final String err = "\"" + className + "\" is an unknown primitive";
          log.log( Level.SEVERE, err );
          throw new BackBeatException( err );
        } else {
          parmClasses.add( primitiveType );
        }
      } else {
        try {
          Class clazz = Class.forName( className );
          parmClasses.add( clazz );
        } catch (Throwable t) {
          final String err = t.getClass().getName() + " when trying to load class \"" + className + "\"";
          log.log( Level.SEVERE, err, t );
          throw new BackBeatException( err, t );
        }
      }
    }
    // An empty or all-comma entry gives no tokens and is treated the same as a missing entry.
    if ( parmClasses.size() == 0 ) {
      return (Class[])null;
    }
    final Class[] finalAnswer = new Class[parmClasses.size()];
    parmClasses.toArray( finalAnswer );
    return finalAnswer;
  }
  
  public Object forwardData( Object data )
      throws BackBeatException
  {
    // Forwarding behaves exactly like writing.
    return this.writeData( data );
  }
  
  public Object writeData( Object data )
      throws BackBeatException
  {
    // Null data is logged and returned without calling the bean.
    if ( data == null ) {
      final String info = "unable to process null objects";
      log.log( Level.INFO, info );
      return data;
    }
    Object answer = null;
    try {
      // The data is the single argument, no argument, or the arguments. An exception thrown by the
      // bean arrives as InvocationTargetException and is wrapped like any other failure.
      final int parmCount = conduitMethod.getParameterCount();
      answer = conduitMethod.invoke( this.target, (parmCount == 1) ? new Object[] { data } : (parmCount == 0) ? new Object[0] : (Object[]) data );
    } catch (Throwable t) {
      final String err = t.getClass().getName() + "when invoking " + target.getClass().getName() + "." + conduitMethod.getName() + "(" + data.getClass().getName();
      log.log( Level.SEVERE, err );
      throw new BackBeatException( err, t );
    }
    return answer;
  }
  
  /**
   * Accepts null, and ignores any failure on close.
   */
  public void closeResources( InitialContext ic )
  {
    if (ic != null) {
      try {
        ic.close();
      } catch (Throwable eatIt) {
      }
    }
  }
}
