package org.dralevik.monk;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Blueprints object is a collection of associations between an XML subject
 * and an object to be constructed.  Blueprints objects are used to open the
 * door between XML and Java by providing the information required to build 
 * Java objects from XML trees.
 */
public class Blueprints implements Map {
	
	private Map impl = new HashMap();
	private static Monk bootstrapFactory = null;
	
	protected static final Logger log = Logger.getLogger("org.dralevik.monk");
	
	/**
	 * Throwing an Error here makes class loading fail, so no Blueprints can be built without a
	 * working bootstrap Monk; later uses of the class then fail as well.
	 */
	static
	{
			try
			{ bootstrapFactory = Monk.createMonk();
			} catch(MonkException ofe)
			{ String err = "Unable to create bootstrap Monk";
				log.log(Level.SEVERE, err, ofe);
				throw(new java.lang.Error(err, ofe));
			}
	}
	
	public static Monk getBootstrapFactory()
	{ return bootstrapFactory;
	}
	
	/**
	 * This is static, so replacing it changes how every later buildBlueprints call parses its XML.
	 */
	public static void setBootstrapFactory(Monk aBootstrapFactory)
	{ bootstrapFactory = aBootstrapFactory;
	}
	
	public Blueprints()
	{
	}
	/**
	*  The top-level initialization method.
	*  This method creates a Blueprints objects from the xml contained in the InputStream
	*           that is passed in.
	*/
	public static Blueprints buildBlueprints(InputStream blueprintsFile) throws MonkException
	{ Blueprints blueprints = new Blueprints();
		//first, turn our XML into a Collection of ClassMetaData objects.
		Collection blueprintsCollection = (Collection) bootstrapFactory.create(blueprintsFile);
		// A null or empty result is rejected, so a returned Blueprints always holds at least one
		// entry.
		if((blueprintsCollection == null) || (blueprintsCollection.size()==0)){
			String err = ":no blueprints available";
			log.log(Level.SEVERE, err);
			throw new MonkException(err);
		}
		Iterator blueprintIter = blueprintsCollection.iterator();
		while (blueprintIter.hasNext()){
			ClassMetaData blueprint = (ClassMetaData) blueprintIter.next();
			String xmlName = blueprint.getXmlName();
			Builder b = blueprint.getBuilder();
			Class[] argClasses = b.getFormalArgumentClasses();
			Object targetObj = null;
			// Deferred builders skip resolution here but are still put in the map below.
			if(b.isCtor()){ //we have a ctor and not a factory
				if (!b.getIsDeferred()){
					try{ 
						Class targetClass = Class.forName(b.getTargetName());
						// The resolved Class is kept on the builder so construction need not look
						// the class up again.
						b.setTarget(targetClass); //set this for later, if necessary
					}
					catch (ClassNotFoundException CNFE){
						String err = new StringBuilder().append(":Unable to find class mentioned in blueprints:")
							.append(b.getTargetName()).append(":").append(CNFE).toString();
						log.log(Level.SEVERE, err);
						throw new MonkException(err, CNFE);
					}
				}
			}
			else{//we have a factory
				Class factoryClass = null;
				if (!b.getIsDeferred())
				{ try {
						//try to force the instantiation of the factory class.  That way we know if it works
						factoryClass = Class.forName(b.getTargetName());
						int factoryClassModifiers = factoryClass.getModifiers();
						// An abstract class cannot be instantiated, so the Class object itself
						// becomes the target and its factory method is treated as static.
						if (Modifier.isAbstract(factoryClassModifiers)) {
							//case of an abstract factory class.  Abstract classes can't
							//be instantiated, so we need to get a reference to
							//the class and pass that instead of an instance of the class
							log.info(new StringBuilder().append(b.getTargetName())
									.append(" is abstract, therefore its method must be static").toString());
							b.setAbstractFactoryClass(true);
							b.setStaticMethod(true);
							//and pass the class as the target.
							targetObj = factoryClass;
						} else { //	Normal case
							// A concrete factory needs a no-argument constructor that this code
							// can reach, or one of the exceptions below is raised.
							targetObj = factoryClass.newInstance();
						}
					} catch (IllegalAccessException ex) {
						String err = new StringBuilder().append(":ERROR:IllegalAccessException when trying to instantiate a ")
							.append(b.getTargetName()).append(":").append(ex).toString();
						log.log(Level.SEVERE, err);
						throw new MonkException(err, ex);
					} catch (InstantiationException ex) {
						String err = new StringBuilder().append(":ERROR:InstantiationException when trying to instantiate a ")
							.append(b.getTargetName()).append(":").append(ex).toString();
						log.log(Level.SEVERE,err);
						throw new MonkException(err, ex);
					} catch (ClassNotFoundException ex){
						String err = new StringBuilder().append(":ERROR:unable to find factory class ")
							.append(b.getTargetName()).append(":").append(ex).toString();
						log.log(Level.SEVERE,err);
						throw new MonkException(err, ex);
					}
					//we made it here, so the factory class was loaded.
					//set the target object to be the factory before we forget 
					b.setTarget(targetObj);
					//But we're not done.  The factory is only part of the problem.  Now we have to
					//find the method that returns the object.  Use java reflection to find the method
					//on the factory that we can invoke later.
					try{ 
						// For an abstract factory, the method is looked up on the Class held as
						// target and is always flagged static.
						if(b.getAbstractFactoryClass()){//the target object is a class instance
							Method factoryMethod = ((Class) targetObj).getMethod(b.getFactoryMethodName(), argClasses);
							b.setFactoryMethod(factoryMethod);
							b.setStaticMethod(true);
						}
						else{
							// For a concrete factory, the method is looked up on the instance's
							// class, and the static flag is set only if the method really is
							// static.
							Method factoryMethod = targetObj.getClass().getMethod(b.getFactoryMethodName(), argClasses);
							b.setFactoryMethod(factoryMethod);
							if (Modifier.isStatic(factoryMethod.getModifiers())){
								b.setStaticMethod(true);
							}
						}
					}catch(java.lang.SecurityException ex){
						String err = new StringBuilder().append(":unable to find method named ")
							.append(b.getFactoryMethodName())
							.append(" in class ")
							.append(targetObj.getClass()).append(":").append(ex).toString();
						log.log(Level.SEVERE,err);
						log.log(Level.SEVERE,ex.toString());
						throw new MonkException(err);
					}catch(java.lang.NoSuchMethodException ex){
						String err = new StringBuilder().append(":unable to find method named ")
							.append(b.getFactoryMethodName())
							.append(" in class ")
							.append(targetObj.getClass()).append(":").append(ex).toString();
						log.log(Level.SEVERE,err);
						log.log(Level.SEVERE,ex.toString());
						throw new MonkException(err);
					}
				} //deferred blueprints are resolved later
			}
			log.log(Level.FINE,new StringBuilder().append("blueprint entry:  ").append(xmlName)
					.append("==>").append(blueprint.getSubjectName()).toString());
					// Entries are keyed by XML name, so a later blueprint with the same name
					// replaces an earlier one.
					blueprints.put(xmlName, blueprint);
		}
		return blueprints;
	}
	
	/**
	* @param fileName  the name of the xml blueprints file to be processed to create this Blueprints object.
	* The contract with the caller is that the blueprints file that is passed in follows the standard syntax for
	* blueprints.
	* @return a new Blueprints object
	*/
	public static Blueprints buildBlueprints(String fileName) throws MonkException
	{ FileInputStream fis = null;  //create a ref to the feeding FileInputStream so we can shut it down
		try {
			fis = new FileInputStream(fileName);
			return buildBlueprints(fis);
		}
		catch (java.io.FileNotFoundException ex){
			String err = new StringBuilder().append("unable to open blueprints file named '")
			.append(fileName).append("'").toString();
			log.log(Level.SEVERE,err, ex);
			throw new MonkException(err, ex);
		}
		finally{ //we open the file, so we close the file.
			// The stream is closed even when parsing throws, and close failures are swallowed so
			// they cannot hide the result or the first exception.
			if (fis != null) {
				try {fis.close();} catch (Throwable e){}
				}
			}
	}
	
	/**
	* @param forClass  this Class is served to step through the resource loader to the desired file
	* @param fileName  the name of the file holding blueprints.
	* The contract with the caller is that the blueprints file that is passed in follows the standard syntax for
	* blueprints.
	* @return a new Blueprints object
	*/
	public static Blueprints buildBlueprints(Class forClass, String fileName) throws MonkException
	{ InputStream stream = null;
		// A name without a leading slash resolves relative to the package of forClass; a missing
		// resource yields null.
		stream = forClass.getResourceAsStream(fileName);
		try {
			return buildBlueprints(stream);
		}
		finally { // we open the resource, so we close it.
			if (stream != null) {
				try {stream.close();} catch (Throwable e){}
			}
		}
	}
	
	//=========================================================
	//  Map method pass-through to the delegate map.
	
	public int size() {
		return getImpl().size();
	}
	
	public boolean isEmpty() {
		return getImpl().isEmpty();
	}
	
	public boolean containsKey(Object key) {
		return getImpl().containsKey(key);
	}
	
	public boolean containsValue(Object value) {
		return getImpl().containsValue(value);
	}
	
	public Object get(Object key) {
		return getImpl().get(key);
	}
	
	public Object put(Object key, Object value) {
		return getImpl().put(key, value);
	}
	
	public Object remove(Object key) {
		return getImpl().remove(key);
	}
	
	public void putAll(Map map) {
		getImpl().putAll(map);
	}
	
	public void clear() {
		getImpl().clear();
	}
	
	public Set keySet() {
		return getImpl().keySet();
	}
	
	public Collection values() {
		return getImpl().values();
	}
	
	public Set entrySet() {
		return getImpl().entrySet();
	}
	
	/**
	 * Equality and hash code follow the backing map, so a Blueprints equals any Map with the same
	 * entries.
	 */
	public boolean equals(Object other) {
		return getImpl().equals(other);
	}
	
	public int hashCode() {
		return getImpl().hashCode();
	}
	protected Map getImpl() {
		// A null map, for example after setImpl(null), is replaced with an empty HashMap on next
		// use.
		if (impl == null) {
			impl = new HashMap();
		}
		return impl;
	}
	
	protected void setImpl(Map inImpl) {
		impl = inImpl;
	}
	
	//  --  end of map-like methods --
	
}
