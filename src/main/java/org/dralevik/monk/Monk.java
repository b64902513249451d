/*
 * Builds Java objects from an XML DOM tree through reflection, one object per element, and
 * attaches each child's object to its parent's object. Without blueprints, an element's class
 * comes from its "meta-name" attribute, from the special tag "java-lang-string", or from classMap,
 * which is loaded from a properties resource. The object is then made by a no-arg constructor or
 * by a String constructor fed from "ctor-argument", and its other attributes go through
 * setAttribute. With blueprints (a Map of tag name to ClassMetaData), createInstance uses a
 * constructor or factory method, and the walk keeps a stack of enclosing objects so that "../"
 * arguments can read from them. The public create overloads parse a file or stream with external
 * entities and external DTD loading turned off, then choose one of the two paths.
 */
package org.dralevik.monk;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * A simple XML-object mapping system.
 *
 * Monk is a lightweight XML to Object mapping framework.  Without
 * blueprints, Monk maps XML tags to POJO classes through a class map
 * loaded from a properties file (see {@link #setClassMap(Map) Monk.setClassMap(Map)}),
 * or through a "meta-name" attribute holding the class name, and
 * initializes the corresponding POJO with the tag's attribute values.
 */
public class Monk {
    /**
     * Static, so one value is shared by every Monk; it is resolved through
     * Class.getResourceAsStream, which looks next to the given class's package unless the name
     * starts with '/'.
     */
    private static String propFileName = "Monk.props"; /*The name of the default class property file.*/
    /**
     * Set to true only at the end of a load that threw nothing, so after a failed load each create
     * call tries loading again.
     */
    private boolean configLoaded=false; /*True if the configuration has been loaded.*/
    private static final Logger log = Logger.getLogger("org.dralevik.monk");
    /**
     * Blueprints consulted by create(Document): null or size zero selects the class-map path,
     * anything else the blueprint path.
     */
    private Blueprints domain = null;
    /**
     * Values must be Class objects, because findBestClass casts them; loadConfiguration adds
     * entries into whatever map is here and never clears it.
     */
    private Map classMap = new HashMap(); /*Map of XML tags (the keys) to POJO classes (the values).*/

    /**
     * Loads the class map from Monk.class's resource before storing the blueprints, so a missing
     * or bad properties resource fails construction with MonkException. Used by the createMonk
     * overloads that build blueprints.
     */
    private Monk(Blueprints domainBlueprints) throws MonkException {
        loadConfiguration();
        setDomain(domainBlueprints);
    }

    /**
     * Construct a Monk and load default configuration.  
     */
    public Monk() throws MonkException {
        // An empty Blueprints is set first, so create(Document) on this Monk takes the class-map
        // path unless setDomain replaces it.
        setDomain(new Blueprints());
        loadConfiguration();
    }

    /**
     * Reads the properties resource relative to bootstrapConfigClass instead of Monk.class.
     * loadConfiguration logs every failure at SEVERE before throwing, and the MonkException is
     * replaced here by an unchecked IllegalStateException that names only the class, so this
     * constructor declares no checked exception.
     */
    public Monk(Class bootstrapConfigClass) {
        setDomain(new Blueprints());
        try {
            loadConfiguration(bootstrapConfigClass);
        } catch (MonkException ex) {
            String fatal = new StringBuilder("unable to bootstrap a Monk from ").append(bootstrapConfigClass.getName()).toString();
            throw new IllegalStateException(fatal);
        }
    }

    private Monk(InputStream domainBlueprints) throws MonkException {
    }

    /**
     *
     * @return The domain blueprints
     */
    public Blueprints getDomain() {
        return domain;
    }

    /**
     *
     * @param aDomain The domain to set
     */
    public void setDomain(Blueprints aDomain) {
        this.domain = aDomain;
    }

    /**
     * Default lookup, relative to Monk.class; the lazy loads inside the create methods always come
     * here, never to a bootstrap class.
     */
    private void loadConfiguration() throws MonkException {
        loadConfiguration(Monk.class);
    }
    /**
     * Load the default mapping of XML tags to POJO classes.
     * The configuration file is a simple key=value file, looked up as a
     * resource of the given class.
     *
     */
    private void loadConfiguration(Class thisClass) throws MonkException {
        InputStream fis = null;
        try {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so the null case is turned into a MonkException here.
            fis = thisClass.getResourceAsStream(propFileName);
            if (fis == null) {
                String err = ":unable to local Monk.props file, cannot proceed";
                log.log(Level.SEVERE,err);
                throw new MonkException(err);
            }
            Properties classProps = new Properties();
            classProps.load(fis);
            fis.close();
            // Each key=value pair maps a tag name to a fully qualified class name; for example
            // "point=java.awt.Point" stores the Point class under "point". Properties iterates in
            // hash order, so when one class name cannot be loaded, the entries put before it stay
            // in classMap and configLoaded stays false.
            Iterator mapIter = classProps.keySet().iterator();
            while (mapIter.hasNext()) {
                String xmlName = (String) mapIter.next();
                String className = (String) classProps.get(xmlName);
                try {
                    Class c = Class.forName(className);
                    classMap.put(xmlName, c);
                } catch (ClassNotFoundException CNFE) {
                    String err = new StringBuilder(":ClassNotFoundException when searching for ").append(className).append(":").append(CNFE).toString();
                    log.log(Level.SEVERE, err, CNFE);
                    throw new MonkException(err, CNFE);
                }
            }
        } catch (IOException e) {
            String err = new StringBuilder(":caught IOException when reading Monk.props:").append(e).toString();
            log.log(Level.SEVERE, err, e);
            throw new MonkException(err, e);
        } finally {
            // The finally block also closes the stream on the exception paths; any failure while
            // closing is swallowed so it cannot hide the exception already thrown.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable t) {
            }
        }
        configLoaded = true;
    }

    /**
     * Blueprint-side class lookup. Comment nodes give null, which callers take as "skip this
     * node". Any other node must have a ClassMetaData under its tag name whose subject class is
     * non-null, or a MonkException is thrown. Because of that, the metadata is known to be
     * non-null whenever this returns a class.
     */
    private Class findBestClass(Node inNode, Map blueprints)
            throws MonkException {
        String nodeName = inNode.getNodeName();
        if (nodeName != null && nodeName.equals("#comment")) {
            String info = "skipping #comment node";
            log.info(info);
            return null;
        }
        // blueprints must be non-null here; the tag name is the only key used.
        ClassMetaData metaData = (ClassMetaData) blueprints.get(nodeName);
        if (metaData == null) {
            String err = new StringBuilder(":no metadata for XML node ").append(nodeName).toString();
            log.log(Level.SEVERE,err);
            throw new MonkException(err);
        }
        Class answer = metaData.getSubjectClass();
        if (answer == null) {
            String err = new StringBuilder(":null subjectClass in ").append(nodeName).append("'s metadata").toString();
            log.log(Level.SEVERE,err);
            MonkConfigurationException ofe = new MonkConfigurationException(err);
            ofe.setErrantNode(inNode);
            throw ofe;
        }
        return answer;
    }

    /**
     * Class-map-side lookup, tried in this order: a "meta-name" attribute holding a class name for
     * Class.forName, then the tag "java-lang-string" mapped to String, then classMap. DOM gives a
     * null attribute map only for non-element nodes such as comments, so those return null and are
     * skipped, while an element with no attributes still gets an empty map and is resolved by tag
     * name.
     */
    private Class findBestClass(Node inNode)
            throws MonkException {
        // The exception records the null node itself as the errant node.
        if (inNode == null) {
            String err  = ":inNode is null";
            log.log(Level.SEVERE, err);
            MonkConfigurationException ofe = new MonkConfigurationException(err);
            ofe.setErrantNode(inNode);
            throw ofe;
        }
        NamedNodeMap nnm = inNode.getAttributes();
        if (nnm != null) {
            Node metaNode = nnm.getNamedItem("meta-name");
            if (metaNode != null) {
                try {
                    return Class.forName(metaNode.getNodeValue());
                } catch (ClassNotFoundException CNFE) {
                    String err = new StringBuilder(":meta-name ").append(metaNode.getNodeValue()).append(" is an unknown Class").toString();
                    log.log(Level.SEVERE,err,CNFE);
                    MonkException ofe = new MonkException(err, CNFE);
                    ofe.setErrantNode(inNode);
                    throw ofe;
                }
            } // from if (metaNode != null) 
            String nodeName = inNode.getNodeName();
            // For example <java-lang-string value="abc"/> resolves to String, and create(Node)
            // then returns "abc" itself.
            if (nodeName.equals("java-lang-string")) {
                return String.class;
            } // from if (nodeName equals "java-lang-string")
            Class correspondingClass = (Class) classMap.get(nodeName);
            if (correspondingClass == null) {
                String err = new StringBuilder(":unable to find corresponding class for node named ").append(nodeName).toString();
                log.log(Level.SEVERE,err);
                MonkException ofe = new MonkException(err);
                ofe.setErrantNode(inNode);
                throw ofe;
            } // from if (correspondingClass = null)
            return correspondingClass;
        } // from if nnm (!= null)
        else {
            String info = "Encountered a node with no attributes (probably a comment)";
            log.info(info);
            return null;
        }
    }

    /**
     * Create a POJO based on an XML document's node, using the
     * {@link org.dralevik.monk.ClassMetaData ClassMetaData} that the
     * <tt>blueprints</tt> Map holds for the node's tag name.  Starts with
     * an empty context stack.
     *
     * @param inNode The XML document node to create a POJO for.
     * @param blueprints Map of XML tag names to ClassMetaData.
     * @return The POJO created for the node, or null.
     * @throws org.dralevik.monk.MonkException
     */
     public Object create(Node inNode, Map blueprints)
        throws MonkException {
        // The context stack starts empty, so any "../" constructor argument met through this
        // overload finds no enclosing object and resolveParentReference throws.
        return create(inNode,blueprints,new Stack()); 
     }
            /**
     * Create a POJO from an XML node tag without blueprints.  The class is
     * taken from the node's "meta-name" attribute or, failing that, from
     * the class map; the node's other attributes are then set on the POJO.
     */
     public Object create(Node inNode)
        throws MonkException {
        if (inNode == null) {
            String err = ":null Node";
            log.log(Level.SEVERE, err);
            throw new MonkException(err);
        }
        // Lazy load from Monk.class's resource on first use, or after setConfigLoaded(false).
        if (!configLoaded) { 
            loadConfiguration();
        }
        try {
            Class correspondingClass=findBestClass(inNode);
            // A null class comes only from a node without an attribute map (a comment, for
            // example); returning null makes processNode skip it.
            if (correspondingClass == null) {
                return null;
            }
            if (correspondingClass.equals(java.lang.String.class)) {
                // A String node needs a "value" attribute, because that attribute's text is
                // returned as the object.
                return inNode.getAttributes().getNamedItem("value").getNodeValue();
            } // from if correspondingClass = String.class

            NamedNodeMap attribs=inNode.getAttributes();
            // With "ctor-argument" the object comes from a public one-String constructor, so <n
            // meta-name="java.lang.Integer" ctor-argument="42"/> yields Integer 42. Without it, a
            // public no-arg constructor is required, or newInstance throws and the exception is
            // wrapped below.
            Node ctorArg = attribs.getNamedItem("ctor-argument");
            Object newNode = null;
            if (ctorArg != null) {
              newNode = constructFromString(ctorArg.getNodeValue(),correspondingClass);
            } else {
              newNode = correspondingClass.newInstance();
            } 
            NamedNodeMap nnm = inNode.getAttributes();
            // Every other attribute is applied as a String through setAttribute with no metadata,
            // in NamedNodeMap order; "meta-name" and "ctor-argument" are excluded because they
            // were already used to pick and build the object.
            for (int attrIdx = 0; attrIdx < nnm.getLength(); attrIdx++) {
                Node currAttr = nnm.item(attrIdx);
                if (!(currAttr.getNodeName().equals("meta-name")) && !currAttr.getNodeName().equals("ctor-argument")) {
                  Object currValue=currAttr.getNodeValue();
                  setAttribute(correspondingClass,newNode,currAttr.getNodeName(),currValue,null);
                }
            } //from for attrIdx
            return newNode;
          } //from try

        catch (IllegalAccessException IAE) {
            String err = new StringBuilder(":IllegalAccessException:").append(IAE).toString();
            log.log(Level.SEVERE, err, IAE);
            MonkException ofe = new MonkException(err, IAE);
            ofe.setErrantNode(inNode);
            throw ofe;
        } //catch IAE
        catch (InstantiationException IE) {
            String err = new StringBuilder(":InstantiationException:").append(IE).toString();
            log.log(Level.SEVERE, err, IE);
            MonkException ofe = new MonkException(err, IE);
            ofe.setErrantNode(inNode);
            throw ofe;
        } //from catch IE
    } // from create(Node)

    /**
     * Create a POJO from an XML document.  Uses this Monk's domain
     * blueprints if there are any, otherwise the class map.
     */
     public Object create(Document inDocument)
             throws MonkException {
         // Chooses the path: without domain blueprints the class-map walk runs from the root
         // element; otherwise the domain is passed as the blueprint Map.
         Blueprints bp=getDomain();
         if (bp==null || bp.size()==0) {
             Node rootNode = inDocument.getDocumentElement();
             return  processNode(rootNode);
         }
         else
             return create(inDocument,getDomain());
     }
    /**
     * Create a POJO from an XML document.  Also specify a set of
     * domain specifications in the form of {@link org.dralevik.monk.ClassMetaData ClassMetaData}
     * objects.
     *
     */
    public Object create(Document inDocument, Map blueprints)
            throws MonkException {
        // Loads the class map even on the blueprint path, so a missing properties resource also
        // fails here.
        if (!configLoaded) {
            loadConfiguration();
        }
        Node root = inDocument.getDocumentElement();
        try {
	    // A new stack for each document, so contexts left over from an earlier call are never seen
	    // by this one.
	    Stack contextStack = new Stack();
            return processNode(root, blueprints,contextStack);
        } catch (MonkException OFE) {
            String err = new StringBuilder(":MonkException:").append(OFE).toString();
            log.log(Level.SEVERE, err, OFE);
            throw OFE;
        }
    } // from create(Document,Map)


    /**
     * Create a POJO and initialize its attributes from an XML document tag.
     *
     */
    private Object processNode(Node inNode, Map blueprints)
            throws MonkException {
        if (inNode == null) {
            //
            // If original root node was null, just return null
            //
            String info = ":inNode is null, ergo returning null";
            log.info(info);
            return null;
        } // from if root == null
        // create(Node,Map) starts a new empty stack for every node, so in this walk "../"
        // arguments never see a parent object.
        Object answer = create(inNode, blueprints);
        if (answer == null) {
            String info = ":answer is null, ergo returning null";
            log.info(info);
            return answer;
        }

        ClassMetaData nodeMetaData = (ClassMetaData) blueprints.get(inNode.getNodeName());

        NodeList kids = inNode.getChildNodes();

        //
        // The following loop is about to ask, "is my manifestation one
        // of the kiddies?"
        //
        for (int kidIdx = 0; kidIdx < kids.getLength(); kidIdx++) {
            Node currKid = kids.item(kidIdx);
            // Only text nodes are filtered out here; comment nodes reach create and come back
            // null, so they are skipped by the null check below.
            if (currKid.getNodeType() != Node.TEXT_NODE) {
                Object appDomainManifestation = processNode(kids.item(kidIdx), blueprints);
                //
                // This next "if" asks if inNode's app-domain manifestation is
                // to be added to current node's list.
                // We get here only if the kid is a non-null object.
                // So: Should inNode's manifestation be added to answer?
                //
               if (appDomainManifestation != null) {
                  // The child's object is offered to the parent under the child's tag name,
                  // together with the parent's metadata, which can name an explicit setter.
                  setAttribute(answer.getClass(), answer, kids.item(kidIdx).getNodeName(),
                                   appDomainManifestation,nodeMetaData);
               } //from if 
            } //from if currKid node type
        } // from for loop
        return answer;
    } //from processNode


    /**
     * Process an XML document into a POJO.
     */
    private Object processNode(Node inNode) 
            throws MonkException {
        // Class-map walk: builds the node's object, then recurses depth-first into every non-text
        // child and attaches each non-null result to the parent.
        if (inNode == null) {
            //
            // If inNode is null, just return null
            //
            String info = ":null inNode, ergo returning null";
            log.info(info);
            return null;
        }
        // create(Node) returns null for nodes without an attribute map, so comments and CDATA
        // sections end the recursion here.
        Object answer = create(inNode);
        if (answer == null) {
            String info = ":null answer";
            log.info(info);
            return answer;
        }

        NodeList kids = inNode.getChildNodes();

        //
        // The following loop is for actually asking the
        // question, "is my manifestation one of the kiddies?"
        //

        for (int kidIdx = 0; kidIdx < kids.getLength(); kidIdx++) {
            Node currKid = kids.item(kidIdx);
            if (currKid.getNodeType() != Node.TEXT_NODE) {
                Object appDomainManifestation = processNode(kids.item(kidIdx));
                //
                // This next "if" asks if inNode's app-domain manifestation is
                // to be added to current node's list.
                // We get here only if the kid is a non-null object.
                // So: Should inNode's manifestation be added to answer?
                //
               if (appDomainManifestation != null) {
                  // For example, <order><line-item .../></order> offers the line-item object to
                  // the order object through setLineItem, or through add(Object) when no matching
                  // setter exists; no metadata is available on this path.
                  setAttribute(answer.getClass(), answer, kids.item(kidIdx).getNodeName(),
                                  appDomainManifestation,null);
               } //from if 
            } //from if currKid node type
        } // from for loop
        return answer;
    }

    /**
     * Turns a dashed XML name into camelCase: the first character is lowercased, each '-' is
     * dropped and the character after it is uppercased, and a trailing '-' is simply dropped.
     * Examples: "Line-item-count" gives "lineItemCount", "a-" gives "a", and "a--b" gives "a-b",
     * because the second dash is the character that gets uppercased.
     */
    private String javaName(String xmlName) {
        if (xmlName == null) return null;
        if (xmlName.length()==0) return "";
        StringBuffer answer = new StringBuffer();
        answer.append(Character.toLowerCase(xmlName.charAt(0)));
        char currChar;
        int idx=1;
        while (idx<xmlName.length()) {
          currChar=xmlName.charAt(idx);
          if (currChar != '-') {
            answer.append(currChar);
            idx++;
          } else { // from if (!= '-')
              idx++; // skip past the '-'
              if (idx<xmlName.length()) { // there are more chars!
                currChar=xmlName.charAt(idx); // pull another char and add it as upper case
                answer.append(Character.toUpperCase(currChar));
                idx++;
              } // from if there are more chars
          } // from else (current char is '-')
        } // from while
        return answer.toString();
    } //from javaName

    /**
     * Create an instance of the proper Java class, via constructor or
     * factory method, using the node's attribute values as arguments.
     */
    private Object createInstance(Node inNode, ClassMetaData metaData)
            throws MonkException {
        // Collects one String per constructor argument name, in the collection's iteration order,
        // from the node's attribute of that name; that order must match the formal parameters of
        // the constructor or factory method. A missing attribute is an error here, with no
        // literal, parent-reference or optional arguments.
        Collection argNames = metaData.getConstructorArgNames();
        String actualArg; //actual value of the formal arg from XML
        String formalArg; //name of the formal arg from XML
        String[] argValues=null; //the actual argvalues themselves
        Node actualArgNode; //the XML Node for the next formal arg
        Attribute formalArgAttribute;
        int argIdx=0;

        if (argNames != null && argNames.size() != 0) {
          // With no arguments the array stays null; reflective invoke and newInstance accept a
          // null argument array for a zero-parameter target.
          argValues=new String[argNames.size()];
        }
        else
          argValues=null;
        for (Iterator formalArgsIter=argNames.iterator();
              formalArgsIter.hasNext();) {
              formalArgAttribute = (Attribute) formalArgsIter.next();
              formalArg = formalArgAttribute.getXmlName();
              actualArgNode=inNode.getAttributes().getNamedItem(formalArg);
              if (actualArgNode==null) {
                String err = new StringBuilder(":formal argument ").append(formalArg).append(" has no matching actual ").append("argument value for class ").append(metaData.getSubjectName()).toString();
                MonkException ofe = new MonkException(err);
                ofe.setClassMetaData(metaData);
                ofe.setErrantNode(inNode);
                log.log(Level.SEVERE,err);
                throw ofe;
              }
              actualArg = actualArgNode.getNodeValue();
              argValues[argIdx++]=actualArg;
          }
          Method ctor = metaData.getFactoryMethod();
          // A factory method or a constructor builder is required; without either there is no way
          // to make the instance.
          if (ctor==null && !metaData.getBuilder().isCtor()) {
              String err = new StringBuilder(":no factory method specified for ").append(metaData.getSubjectName()).append("AND isCtor is false, therefore there is no way to construct an instance from ").append(metaData.getXmlName()).toString();
              log.log(Level.SEVERE,err);
              MonkConfigurationException ofe = new MonkConfigurationException(err);
              ofe.setClassMetaData(metaData);
              ofe.setErrantNode(inNode);
              throw ofe;
          }
          try {
              Object target = metaData.getFactoryMethodTarget();
              if (target == null) {
                 String err = new StringBuilder(":null target in ").append(metaData.getXmlName()).toString();
                 log.log(Level.SEVERE,err);
                 MonkConfigurationException ofe = new MonkConfigurationException(err);
                 ofe.setClassMetaData(metaData);
                 ofe.setErrantNode(inNode);
                 throw ofe;
              }
              // Constructor path: the target is the Class itself, and getConstructor finds only a
              // public constructor whose parameter types equal the builder's formal argument
              // classes.
              if (metaData.getBuilder().isCtor()) { // using NewInstance
                  Class targetClass = (Class) target;
                  Constructor constructor = targetClass.getConstructor(metaData.getBuilder().getFormalArgumentClasses());
                  return constructor.newInstance(argValues);
              } else { //using static method
                  // A true flag means the factory method is invoked with a null receiver, which
                  // only works for a static method; otherwise it is invoked on the target object.
                  if (metaData.getBuilder().getAbstractFactoryClass()) { // a class
                     return ctor.invoke(null,argValues);
                  } else { // an instance
                     return ctor.invoke(target,argValues);
                  }
              }
          } catch (IllegalAccessException IAE) {
                String err = new StringBuilder(":IllegalAccessException:").append(IAE).toString();
                log.log(Level.SEVERE,err);
                MonkException ofe = new MonkException(err, IAE);
                ofe.setClassMetaData(metaData);
                ofe.setErrantNode(inNode);
                throw ofe;
          } // catch IllegalAccessException
           catch (InvocationTargetException ITE) {
                // When the invoked code threw, its exception is logged, but the MonkException
                // carries only the message text, not that exception as its cause.
                Throwable orig=ITE.getTargetException();
                String err = new StringBuilder(":InvocationTargetException:").append(ITE).append(":(original:").append(orig).append(")").toString();
                log.log(Level.SEVERE,err);
                if (orig != null) {
                  log.log(Level.SEVERE,err,orig);
                  MonkException ofe = new MonkException(err);
                  ofe.setClassMetaData(metaData);
                  ofe.setErrantNode(inNode);
                  throw ofe;
                } else {
                  log.log(Level.SEVERE,err,ITE);
                  MonkException ofe = new MonkException(err, ITE);
                  ofe.setClassMetaData(metaData);
                  ofe.setErrantNode(inNode);
                  throw ofe;
                }
          } // catch InvocationTargetException
           catch (InstantiationException IE) {
               String err = new StringBuilder(":InstantiationException:").append(IE).toString();
               log.log(Level.SEVERE,err,IE);
               MonkException ofe = new MonkException(err, IE);
               ofe.setClassMetaData(metaData);
               ofe.setErrantNode(inNode);
               throw ofe;
          } // catch InstantiationException
           catch (NoSuchMethodException NSME) {
              String err = new StringBuilder(":NoSuchMethodException:").append(NSME).toString();
              log.log(Level.SEVERE,err,NSME);
              MonkConfigurationException ofe = new MonkConfigurationException(err, NSME);
              ofe.setClassMetaData(metaData);
              ofe.setErrantNode(inNode);
              throw ofe;
          } // catch NoSuchMethodException
    } // from createInstance


    /**
     * Create an instance of the proper Java class.  Arguments may be
     * literals, references to enclosing objects ("../"), the node's text
     * content ("[node]") or the node's attribute values.
     */
    private Object createInstance(Node inNode, ClassMetaData metaData, Stack contextStack)
            throws MonkException {
        // Context-aware version used by the blueprint walk. Each formal argument is filled
        // according to its kind: a literal passes its own XML name as the value; a name starting
        // with "../" is read from an enclosing object; "[node]" takes the element's text content;
        // anything else takes the attribute of that name, or null when the attribute is absent and
        // not mandatory.
        Collection argNames = metaData.getConstructorArgNames();
        String formalArg; //name of the formal arg from XML
        Object[] argValues=null; //the actual argvalues themselves
        Node actualArgNode; //the XML Node for the next formal arg
        Attribute formalArgAttribute;
        int argIdx=0;

        if (argNames != null && argNames.size() != 0) {
          argValues=new Object[argNames.size()];
        }
        else
          argValues=null;
        for (Iterator formalArgsIter=argNames.iterator();
              formalArgsIter.hasNext();) {
              formalArgAttribute = (Attribute) formalArgsIter.next();
              // Example: arguments literal "USD", "../getId", "[node]" and "amount" on <price
              // amount="9">12</price> give {"USD", parent.getId(), "12", "9"}, where the parent is
              // the top of the context stack.
              boolean isLiteral = formalArgAttribute.isLiteral();
              formalArg = formalArgAttribute.getXmlName();
              Object actualArgValue=null;
              if (isLiteral) { 
		  actualArgValue=formalArgAttribute.getXmlName(); 
		  argValues[argIdx++]=actualArgValue;
              }
              else { // not literal
                  if (formalArg.startsWith("../")) {
                      actualArgValue = resolveParentReference(formalArg,contextStack);                      
                  } else if (formalArg.equals("[node]")) {
                      actualArgValue = inNode.getTextContent();
                  } else {
		      actualArgNode=inNode.getAttributes().getNamedItem(formalArg);
		      if (actualArgNode==null && formalArgAttribute.isMandatory()) {
			  String err = new StringBuilder("mandatory formal argument ").append(formalArg).append(" has no matching actual ").append("argument value for class ").append(metaData.getSubjectName()).toString();
			  MonkException ofe = new MonkException(err);
			  ofe.setClassMetaData(metaData);
			  ofe.setErrantNode(inNode);
			  log.log(Level.SEVERE,err);
			  throw ofe;
		      }
		      if (actualArgNode==null && !formalArgAttribute.isMandatory())
			  actualArgValue=null;
		      else
			  actualArgValue = actualArgNode.getNodeValue();
                  }
                  // Every non-literal kind ends here. A missing mandatory attribute threw above,
                  // so a null value reaches the constructor only for optional attributes or for
                  // failed parent lookups.
                  argValues[argIdx++] = actualArgValue;
              }
          }
          // The factory method, like the target below, is asked of the builder with the context
          // stack, so either can depend on the enclosing objects.
          Method ctor = metaData.getBuilder().isCtor() ? null : metaData.getBuilder().getFactoryMethod(contextStack);
          if (ctor==null && !metaData.getBuilder().isCtor()) {
              String err = new StringBuilder(":no factory method specified for ").append(metaData.getSubjectName()).append("AND isCtor is false, therefore there is no way to construct an instance from ").append(metaData.getXmlName()).toString();
              log.log(Level.SEVERE,err);
              MonkConfigurationException ofe = new MonkConfigurationException(err);
              ofe.setClassMetaData(metaData);
              ofe.setErrantNode(inNode);
              throw ofe;
          }
          try {
              Object target = metaData.getBuilder().getTarget(contextStack);
              if (target == null) {
                 String err = new StringBuilder(":null target in ").append(metaData.getXmlName()).toString();
                 log.log(Level.SEVERE,err);
                 MonkConfigurationException ofe = new MonkConfigurationException(err);
                 ofe.setClassMetaData(metaData);
                 ofe.setErrantNode(inNode);
                 throw ofe;
              }
              if (metaData.getBuilder().isCtor()) { // using NewInstance
                  Class targetClass = (Class) target;
                  Constructor constructor = targetClass.getConstructor(metaData.getBuilder().getFormalArgumentClasses());
                  return constructor.newInstance(argValues);
              } else { //using static method
		  // The same static-versus-instance choice as in the two-argument version; the argument
		  // array here is Object[], so values need not be Strings.
		  if (metaData.getBuilder().getAbstractFactoryClass()) { // a class
		      return ctor.invoke(null,argValues);
		  } else { // an instance
		      return ctor.invoke(target,argValues);
		  }
              }
          } catch (IllegalAccessException IAE) {
                String err = new StringBuilder(":IllegalAccessException:").append(IAE).toString();
                log.log(Level.SEVERE,err);
                MonkException ofe = new MonkException(err, IAE);
                ofe.setClassMetaData(metaData);
                ofe.setErrantNode(inNode);
                throw ofe;
          } // catch IllegalAccessException
           catch (InvocationTargetException ITE) {
                Throwable orig=ITE.getTargetException();
                String err = new StringBuilder(":InvocationTargetException:").append(ITE).append(":(original:").append(orig).append(")").toString();
                log.log(Level.SEVERE,err);
                if (orig != null) {
                  log.log(Level.SEVERE,err,orig);
                  MonkException ofe = new MonkException(err);
                  ofe.setClassMetaData(metaData);
                  ofe.setErrantNode(inNode);
                  throw ofe;
                } else {
                  log.log(Level.SEVERE,err,ITE);
                  MonkException ofe = new MonkException(err, ITE);
                  ofe.setClassMetaData(metaData);
                  ofe.setErrantNode(inNode);
                  throw ofe;
                }
          } // catch InvocationTargetException
           catch (InstantiationException IE) {
               String err = new StringBuilder(":InstantiationException:").append(IE).toString();
               log.log(Level.SEVERE,err,IE);
               MonkException ofe = new MonkException(err, IE);
               ofe.setClassMetaData(metaData);
               ofe.setErrantNode(inNode);
               throw ofe;
          } // catch InstantiationException
           catch (NoSuchMethodException NSME) {
              String err = new StringBuilder(":NoSuchMethodException:").append(NSME).toString();
              log.log(Level.SEVERE,err,NSME);
              MonkConfigurationException ofe = new MonkConfigurationException(err, NSME);
              ofe.setClassMetaData(metaData);
              ofe.setErrantNode(inNode);
              throw ofe;
          } // catch NoSuchMethodException
    } // from createInstance
    

    /**
     * Resolves a "../"-style argument. Each ".." token pops one object from the stack, and pops
     * past the bottom are ignored. The last token names a public no-arg method to call on the last
     * popped object, or is ".." itself to mean that object. Tokens between the dots and the last
     * token are never consulted. With the stack [root, parent], where parent is on top,
     * "../../getName" pops parent, then root, and returns root.getName().
     */
    private Object resolveParentReference(String formalArgName, Stack contextStack) throws MonkException {
	Vector cache =new Vector(contextStack.size());
	StringTokenizer lex = new StringTokenizer(formalArgName,"/");
	Object context=null;
	String currToken=null;
	while (lex.hasMoreTokens()) {
	    currToken=lex.nextToken();
	    if (currToken.equals("..") && !(contextStack.isEmpty())) {
		context=contextStack.pop();
		cache.add(context);
	    }
	}
	// No pop happened, either because the stack was empty or because there was no ".." token, so
	// there is no object to read from.
	if (context==null) {
	    String err = "formal argument referred to a context (via ../) that does not exist";
	    log.log(Level.SEVERE,err);
	    throw new MonkException(err);
	}
	Object actualArgValue=null;
	Method formalArgGetter=null;
	String baseArgName=currToken;
	try {
	    if ("..".equals(baseArgName)) {
		actualArgValue=context;
	    } else {
		formalArgGetter = context.getClass().getMethod(baseArgName,null);
		actualArgValue = formalArgGetter.invoke(context,null);
	    }
	    return actualArgValue;
        } catch (SecurityException ex) {
	    String err = new StringBuilder("SecurityException when accessing formal arg ").append(formalArgName).toString();
	    log.log(Level.SEVERE,err,ex);
	    return null;
        } catch (NoSuchMethodException ex) {
	    String err = new StringBuilder("NoSuchMethodException when accessing formal arg ").append(formalArgName).toString();
	    log.log(Level.SEVERE,err,ex);
	    return null;	    
        } catch (IllegalAccessException ex) {
	    String err = new StringBuilder("IllegalAccessException when accessing formal arg ").append(formalArgName).toString();
	    log.log(Level.SEVERE,err,ex);
	    return null;
        } catch (InvocationTargetException ex) {
	    String err = new StringBuilder("InvocationTargetException(").append(ex.getCause().getClass().getName()).append(") when accessing formal arg ").append(formalArgName).toString();
	    Throwable cause = ex.getCause();
	    log.log(Level.SEVERE,err,cause);
	    return null;
	} finally {
	    // restore the popped contexts in their original order
	    int cacheIdx = cache.size()-1;
	    while (cacheIdx>=0) 
		contextStack.push(cache.elementAt(cacheIdx--));
	}
    }

    /**
     * Create a POJO from an XML document node tag and the 
     * {@link org.dralevik.monk.ClassMetaData ClassMetaData} defined in the
     * <tt>blueprints</tt> Map argument.
     */
    public Object create(Node inNode, Map blueprints, Stack contextStack)
            throws MonkException {
        // Unlike create(Node), a null node gives null here instead of an exception.
        if (inNode == null) {
            log.log(Level.SEVERE, ":null Node");
            return null;
        }
        if (blueprints == null) {
            String err = "null blueprints, proceeding with caution";
            log.log(Level.SEVERE, err);    
        }
        if (blueprints != null && blueprints.size() == 0) {
            log.log(Level.SEVERE, ":empty blueprints, proceeding with caution");
        }

        if (!configLoaded) {
            loadConfiguration();
        } // from if (!configLoaded)
        // A missing entry is only logged here; findBestClass then throws for any node that is not
        // a comment, so once a class is found, metaData is non-null for createInstance and
        // getBuilder.
        ClassMetaData metaData = (ClassMetaData) blueprints.get(inNode.getNodeName());
        if (metaData == null) {
            String info = new StringBuilder(":no metaData for node ").append(inNode.getNodeName()).toString();
            log.info(info);
        }
        // The stack's top is the parent's object, because processNode pushes a node's object only
        // after creating it.
        Class correspondingClass = findBestClass(inNode,blueprints);
        if (correspondingClass == null) {
            return null;
        }
        Object newNode=createInstance(inNode,metaData,contextStack);
        if (newNode == null){
            log.log(Level.SEVERE,new StringBuilder(":createInstance(Node,metadata) returned null for node ").append(inNode.getNodeName()).toString());
        }
        NamedNodeMap nnm = inNode.getAttributes();
        Builder builder = metaData.getBuilder();
        for (int attrIdx = 0; attrIdx < nnm.getLength(); attrIdx++) {
            Node currAttr = nnm.item(attrIdx);
            String currAttrName = currAttr.getNodeName();
            // Attributes already consumed as constructor arguments are not applied a second time;
            // the rest reach the six-argument setAttribute as Strings.
            if (!(currAttrName.equals("meta-name")) && !builder.isFormalArgument(currAttrName)) {
                Object currValue=currAttr.getNodeValue();
                setAttribute(correspondingClass,newNode,currAttr.getNodeName(),currValue,metaData,contextStack);
            }
        } //from for attrIdx
       return newNode;
    } // from create(Node,Map,Stack)

    /**
     * Tries, in this order: a public one-argument method named set+Name whose parameter accepts
     * the value's runtime class; an explicit setter named in the metadata; a bean property write
     * method fed through its parameter type's String constructor; and finally add(Object). The
     * first one that applies wins. Without metadata the second step is skipped.
     */
    private void setAttribute(Class inClass, Object inObject, String inAttributeName, Object inValue, 
                              ClassMetaData inMetaData)
                      throws MonkException {
        try {
            // String objects are taken whole from their "value" attribute, so nothing is ever set
            // on them.
            if (inClass.equals(String.class) && inValue instanceof String) {
               return;
            } // special processing for java strings
            // "line-item" gives "set" + "L" + "ineItem", i.e. "setLineItem"; the first letter is
            // taken from the raw name and the rest from javaName.
            String fullAttributeCapitalizedName = new StringBuilder().append("set").append(inAttributeName.substring(0,1).toUpperCase()).append(javaName(inAttributeName).substring(1)).toString();
            try {
	      /*Filter all methods looking for a 1-arg method with the right name. */
	      Method[] allOfThem=inClass.getMethods();
	      for (int methIdx=0;methIdx<allOfThem.length;methIdx++) {
		  Method currMeth=allOfThem[methIdx];
		  if (currMeth.getName().equals(fullAttributeCapitalizedName)) {
		      Class[] currMethArgs=currMeth.getParameterTypes();
		      // isAssignableFrom is false between a primitive and its wrapper, so a setAge(int)
		      // never matches an Integer or a String here; primitive setters are reached through
		      // the bean step below.
		      if (currMethArgs != null && currMethArgs.length==1 && currMethArgs[0].isAssignableFrom(inValue.getClass())) {
			  currMeth.invoke(inObject, inValue);
			  return;
		      }
		  }
	      }
                // The scan above has already ruled out every public method of this name that
                // accepts the value's class, so this lookup throws NoSuchMethodException and
                // control moves to the fallbacks.
                Method setFromStringMethod = inClass.getMethod(fullAttributeCapitalizedName, new Class[]{inValue.getClass()});
                setFromStringMethod.invoke(inObject, new Object[]{inValue});
                return;
            } // from try for simple String setter matching
            catch (NoSuchMethodException e) {
                String javaAttributeName = javaName(inAttributeName);
                Method setter;
                //first, I check for explicit getter/setter in the metadata (if any).
                if (inMetaData != null) {
                    // The attribute's Java class name must load, or a MonkException is thrown; the
                    // value is then passed to the named setter as it is.
                    Attribute attribute = inMetaData.getAttribute(inAttributeName);
                    if (attribute != null) {
                        String setterName = attribute.getSetterName();
                        String setteeClassName = attribute.getJavaClassName();
                        Class setteeClass = null;
                        try {
                            setteeClass = Class.forName(setteeClassName);
                        } catch (ClassNotFoundException CNFE) {
                            String err = new StringBuilder(":cannot find class ").append(setteeClassName).toString();
                            log.log(Level.SEVERE, err);
                            throw new MonkException(err);
                        }
                        if (setterName != null) {
                            setter = inClass.getMethod(setterName, setteeClass);
                            setter.invoke(inObject, inValue);
                            return;
                        }
                    }
                }
                //If no explicit getter/setter, look for generic 1-arg setter.
                BeanInfo theScoop = java.beans.Introspector.getBeanInfo(inClass);
                PropertyDescriptor[] descriptors = theScoop.getPropertyDescriptors();
                if (descriptors != null && descriptors.length>0) {
                  for (int descIdx = 0; descIdx<descriptors.length; descIdx++) {
                      PropertyDescriptor currDescriptor = descriptors[descIdx];
                      if (currDescriptor.getName().equals(javaAttributeName) && currDescriptor.getWriteMethod() != null) {
                          Method writer = currDescriptor.getWriteMethod();
                          Class[] writerArgs = writer.getParameterTypes();
                          if (writerArgs != null && writerArgs.length == 1) {
                              // a primitive parameter is built through its wrapper class's ctor(String)
                              Class setterArgClass = java.lang.invoke.MethodType.methodType(writerArgs[0]).wrap().returnType();
                              // A property type without a public String constructor throws
                              // NoSuchMethodException here, which skips the add fallback and
                              // reaches the outer handler, where the attribute is ignored.
                              Constructor fromString=setterArgClass.getConstructor(new Class[]{String.class});
                              if (fromString != null) {
                                  Object setterArgObj=null;
                                  try {
                                    // Only String values fit the String constructor; a child
                                    // object that reaches this point ends in
                                    // IllegalArgumentException, which becomes a MonkException.
                                    setterArgObj = fromString.newInstance(new Object[]{inValue});
                                  } catch (InvocationTargetException ex) {
                                      String err = new StringBuilder("InvocationTargetException when calling ").append(setterArgClass.getName()).append(".ctor(String)").toString();
                                      Throwable cause = ex.getCause();
                                      log.log(Level.SEVERE,err,cause);
                                      throw new MonkException (err,ex);
                                  } catch (IllegalArgumentException ex) {
		                      String err = new StringBuilder("IllegalArgumentException when calling ").append(setterArgClass.getName()).append(".ctor(String)").toString();
                                      log.log(Level.SEVERE,err,ex);
                                      throw new MonkException (err,ex);
                                  } catch (IllegalAccessException ex) {
                                      String err = new StringBuilder("IllegalAccessException when calling ").append(setterArgClass.getName()).append(".ctor(String)").toString();
                                      log.log(Level.SEVERE,err,ex);
                                      throw new MonkException (err,ex);
                                  } catch (InstantiationException ex) {
                                      String err = new StringBuilder("InstantiationException when calling ").append(setterArgClass.getName()).append(".ctor(String)").toString();
                                      log.log(Level.SEVERE,err,ex);
                                      throw new MonkException (err,ex);
                                  }
                                  writer.invoke(inObject, new Object[]{setterArgObj});
                                  return;
                              }
                          }
                      }
                  }
                }
		//Try for an "add" method.
		Method adder=null;
		// A parent with an add(Object) method, a collection for example, receives each value that
		// no setter took; any failure, including one thrown by add itself, is logged at FINEST and
		// the value is dropped.
		try {
		    adder = inClass.getMethod("add",java.lang.Object.class);
		    adder.invoke(inObject, new Object[]{inValue});
                    return;
		} catch (Throwable t) {
		    log.finest(new StringBuilder("no method found to set attribute \"").append(inAttributeName).append("\" in class ").append(inClass.getName()).append(", attribute will no be set.").toString());
		    return;
		}
            }
        } //from try (main)
        catch (IntrospectionException IE) {
                String err = new StringBuilder(":IntrospectionException:").append(IE).toString();
                log.log(Level.SEVERE, err, IE);
                MonkException ofe = new MonkException(err, IE);
                ofe.setErrantAttributeName(inAttributeName);
                ofe.setErrantClassName(inClass.getName());
                throw ofe;
        }
        catch (InvocationTargetException ITE) {
            // The invoked method's own exception is preferred for the message, while the
            // MonkException wraps the InvocationTargetException; the attribute name and class are
            // recorded for the caller.
            Throwable orig = ITE.getCause();
            if (orig == null) {
              orig = ITE;
            }
            String err = new StringBuilder(":InvocationTargetException:").append(orig).toString();
            log.log(Level.SEVERE, err, orig);
            MonkException ofe = new MonkException(err, ITE);
            ofe.setErrantAttributeName(inAttributeName);
            ofe.setErrantClassName(inClass.getName());
            throw ofe;
        } //catch ITE
        catch (IllegalAccessException IAE) {
            String err = new StringBuilder(":IllegalAccessException:").append(IAE).toString();
            log.log(Level.SEVERE, err, IAE);
            MonkException ofe = new MonkException(err, IAE);
            ofe.setErrantAttributeName(inAttributeName);
            ofe.setErrantClassName(inClass.getName());
            throw ofe;
        } // catch IAE
        catch (NoSuchMethodException NSME) {
            // No usable setter was found, so the attribute is left unset and the method returns
            // normally.
            String err = new StringBuilder("no setter for attribute.  attribute name = ").append(inAttributeName).append(", objectValue = ").append(inValue).toString();
            log.log(Level.FINEST,err);
            return;
        } // catch NSME
    } // from setAttribute


    /**
     * Same order of attempts as the five-argument version, with three differences: the method scan
     * and bean introspection use the object's runtime class; an explicit metadata setter gets a
     * value converted through the setter's class; and the add fallback drops failures without
     * logging. The runtime class matters because a factory method can return a different class
     * than the metadata's subject class.
     */
    private void setAttribute(Class inClass, Object inObject, String inAttributeName, Object inValue, 
                              ClassMetaData inMetaData, Stack contextStack)
                      throws MonkException {
        try {
            if (inClass.equals(String.class) && inValue instanceof String) {
               return;
            } // special processing for java strings
            String fullAttributeCapitalizedName = new StringBuilder().append("set").append(inAttributeName.substring(0,1).toUpperCase()).append(javaName(inAttributeName).substring(1)).toString();
            try {
	      /*Filter all methods looking for a 1-arg method with the right name. */
	      Method[] allOfThem=inObject.getClass().getMethods();
	      for (int methIdx=0;methIdx<allOfThem.length;methIdx++) {
		  Method currMeth=allOfThem[methIdx];
		  if (currMeth.getName().equals(fullAttributeCapitalizedName)) {
		      Class[] currMethArgs=currMeth.getParameterTypes();
		      if (currMethArgs != null && currMethArgs.length==1 && currMethArgs[0].isAssignableFrom(inValue.getClass())) {
			  currMeth.invoke(inObject, inValue);
			  return;
		      }
		  }
	      }
                Method setFromStringMethod = inClass.getMethod(fullAttributeCapitalizedName, new Class[]{inValue.getClass()});
                setFromStringMethod.invoke(inObject, new Object[]{inValue});
                return;
            } // from try for simple String setter matching
            catch (NoSuchMethodException e) {
                String javaAttributeName = javaName(inAttributeName);
                Method setter;
                //first, I check for explicit getter/setter in the metadata (if any).
                if (inMetaData != null) {
                    Attribute attribute = inMetaData.getAttribute(inAttributeName);
                    if (attribute != null) {
                        String setterName = attribute.getSetterName();
                        String setteeClassName = attribute.getJavaClassName();
                        Class setteeClass = null;
                        try {
                            setteeClass = Class.forName(setteeClassName);
                        } catch (ClassNotFoundException CNFE) {
                            String err = new StringBuilder(":cannot find class ").append(setteeClassName).toString();
                            log.log(Level.SEVERE, err);
                            throw new MonkException(err);
                        }
                        if (setterName != null) {
                            setter = inClass.getMethod(setterName, setteeClass);
                            // The declared class needs a public constructor taking exactly the
                            // value's runtime class; for example, with java.math.BigDecimal and
                            // the attribute value "9.50", it calls new BigDecimal("9.50") and then
                            // passes the result to the setter.
                            Constructor ctor=setteeClass.getConstructor(new Class[]{inValue.getClass()});
                            if (ctor != null) {
                              try {
                               Object newValue=ctor.newInstance(new Object[]{inValue});
                               setter.invoke(inObject, new Object[]{newValue});
                               return;
                              } catch (InstantiationException ie) {
                               log.log(Level.SEVERE,new StringBuilder("Cannot instantiate via constructor: ").append(ctor.toString()).toString(),ie);
                               throw new MonkException("Cannot instantiate via constructor.");
                              } 
                            }
			    // A setter name in the metadata ends the search here, so the bean and add
			    // fallbacks are not tried for that attribute.
			    return;
                        }
                    }
                }
                //If no explicit getter/setter, look for generic 1-arg setter.
                BeanInfo theScoop = java.beans.Introspector.getBeanInfo(inObject.getClass());
                PropertyDescriptor[] descriptors = theScoop.getPropertyDescriptors();
                if (descriptors != null && descriptors.length>0) {
                  for (int descIdx = 0; descIdx<descriptors.length; descIdx++) {
                      PropertyDescriptor currDescriptor = descriptors[descIdx];
                      if (currDescriptor.getName().equals(javaAttributeName) && currDescriptor.getWriteMethod() != null) {
                          Method writer = currDescriptor.getWriteMethod();
                          Class[] writerArgs = writer.getParameterTypes();
                          if (writerArgs != null && writerArgs.length == 1) {
                              // a primitive parameter is built through its wrapper class's ctor(String)
                              Class setterArgClass = java.lang.invoke.MethodType.methodType(writerArgs[0]).wrap().returnType();
                              Constructor fromString=setterArgClass.getConstructor(new Class[]{String.class});
                              if (fromString != null) {
                                  Object setterArgObj=null;
                                  try {
                                    setterArgObj = fromString.newInstance(new Object[]{inValue});
                                  } catch (InvocationTargetException ex) {
                                      String err = new StringBuilder("InvocationTargetException when calling ").append(setterArgClass.getName()).append(".ctor(String)").toString();
                                      Throwable cause = ex.getCause();
                                      log.log(Level.SEVERE,err,cause);
                                      throw new MonkException (err,ex);
                                  } catch (IllegalArgumentException ex) {
		                      String err = new StringBuilder("IllegalArgumentException when calling ").append(setterArgClass.getName()).append(".ctor(String)").toString();
                                      log.log(Level.SEVERE,err,ex);
                                      throw new MonkException (err,ex);
                                  } catch (IllegalAccessException ex) {
                                      String err = new StringBuilder("IllegalAccessException when calling ").append(setterArgClass.getName()).append(".ctor(String)").toString();
                                      log.log(Level.SEVERE,err,ex);
                                      throw new MonkException (err,ex);
                                  } catch (InstantiationException ex) {
                                      String err = new StringBuilder("InstantiationException when calling ").append(setterArgClass.getName()).append(".ctor(String)").toString();
                                      log.log(Level.SEVERE,err,ex);
                                      throw new MonkException (err,ex);
                                  }
                                  writer.invoke(inObject, new Object[]{setterArgObj});
                                  return;
                              }
                          }
                      }
                  }
                }
		//Try for an "add" method.
		Method adder=null;
		try {
		    // Same add(Object) fallback, but failures are dropped without any log entry.
		    adder = inClass.getMethod("add",java.lang.Object.class);
		    adder.invoke(inObject, new Object[]{inValue});
                    return;
		} catch (Throwable t) {
		    return;
		}
            }
        } //from try (main)
        catch (IntrospectionException IE) {
                String err = new StringBuilder(":IntrospectionException:").append(IE).toString();
                log.log(Level.SEVERE, err, IE);
                MonkException ofe = new MonkException(err, IE);
                ofe.setErrantAttributeName(inAttributeName);
                ofe.setErrantClassName(inClass.getName());
                throw ofe;
        }
        catch (InvocationTargetException ITE) {
            Throwable orig = ITE.getCause();
            if (orig == null) {
              orig = ITE;
            }
            String err = new StringBuilder(":InvocationTargetException:").append(orig).toString();
            log.log(Level.SEVERE, err, orig);
            MonkException ofe = new MonkException(err, ITE);
            ofe.setErrantAttributeName(inAttributeName);
            ofe.setErrantClassName(inClass.getName());
            throw ofe;
        } //catch ITE
        catch (IllegalAccessException IAE) {
            String err = new StringBuilder(":IllegalAccessException:").append(IAE).toString();
            log.log(Level.SEVERE, err, IAE);
            MonkException ofe = new MonkException(err, IAE);
            ofe.setErrantAttributeName(inAttributeName);
            ofe.setErrantClassName(inClass.getName());
            throw ofe;
        } // catch IAE
        catch (NoSuchMethodException NSME) {
            String err = new StringBuilder("no setter for attribute.  attribute name = ").append(inAttributeName).append(", objectValue = ").append(inValue).toString();
            // Unlike the five-argument version, a missing setter here is logged at WARNING, with
            // the exception attached.
            log.log(Level.WARNING,err,NSME);
            return;
        } // catch NSME
    } // from setAttribute



    /**
     * Create a POJO or a graph of POJOs from an XML file and return the object.
     * @param inFileName 
     * A String containing the XML file's name.
     * @return 
     * The Object describing the XML document's root node.
     */
    public Object create(String inFileName)
            throws MonkException {
      // The file is opened before the parser is set up, so every later failure path has to close
      // it.
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(inFileName); // acquiring resource
      }
      catch (FileNotFoundException ex) {
         String err = new StringBuilder("Unable to locate a file named '").append(inFileName).append("'").toString();
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
      }
      DocumentBuilderFactory docBuilderFactory
                = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = null;
      Document doc = null;

      try {
        // keep external entities and DTDs from being loaded
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilder = docBuilderFactory.newDocumentBuilder();
      }
      catch (ParserConfigurationException pce) {
         String err = "Parser configuration exception when creating a DocumentBuilderFactory";
         log.log(Level.SEVERE,err,pce);
         // The parse's finally block is never reached on this path, so the file is closed here.
         try { if (fis != null) {
           fis.close(); // close resource (to handle ctor error)
         }
         } catch (Throwable t) {}
         throw new MonkException(err,pce);
      }

      try {
        doc = docBuilder.parse (fis);
      } catch (IOException ex) {
         String err = new StringBuilder("IOException when parsing file named ").append(inFileName).toString();
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
      } 
      catch (org.xml.sax.SAXException ex) {
         String err = new StringBuilder("SAXException when parsing file named ").append(inFileName).toString();
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
      } finally {
         // Closes the file after both a successful and a failed parse; the object graph is built
         // from the in-memory Document afterwards.
         try { if (fis != null) {
           fis.close(); // close resource (may have been opened explicitly)
         }
         } catch (Throwable t) {}
      }
      return create(doc); //create object graph from file
    }

    /**
     * The caller keeps ownership of the stream, and this method never calls close on it. The
     * Document then goes through create(Document), which chooses a path from the domain.
     */
    public  Object create(InputStream fis)
      throws MonkException {
      if (fis==null) {
         String err = "Cannot process a null InputStream";
         log.log(Level.SEVERE,err);
         throw new MonkException(err);
      }
      DocumentBuilderFactory docBuilderFactory
                = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = null;
      Document doc = null;

      try {
        // keep external entities and DTDs from being loaded
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilder = docBuilderFactory.newDocumentBuilder();
      }
      catch (ParserConfigurationException pce) {
         String err = "Parser configuration exception when creating a DocumentBuilderFactory";
         log.log(Level.SEVERE,err,pce);
         throw new MonkException(err,pce);
      }

      try {
        doc = docBuilder.parse (fis);
      } catch (IOException ex) {
         String err = "IOException when parsing input stream's contents";
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
      } 
      catch (org.xml.sax.SAXException ex) {
         String err = "SAXException when parsing input stream's contents";
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
      } 
      return create(doc); //create object graph from stream
    }

    /**
     * Main blueprint walk. The node's object is created while the stack still has the parent on
     * top, then it is pushed so that its children's "../" arguments resolve to it. After all
     * children have been attached it is popped again. A node whose object is null returns before
     * the push, so push and pop stay paired.
     */
    private Object processNode(Node inNode, Map blueprints, Stack contextStack)
            throws MonkException {
        if (inNode == null) {
            //
            // If original root node was null, just return null
            //
            String info = ":inNode is null, ergo returning null";
            log.info(info);
            return null;
        } // from if root == null
        Object answer = create(inNode, blueprints,contextStack);
        if (answer == null) {
            String info = ":answer is null, ergo returning null";
            log.info(info);
            return answer;
        }
        contextStack.push(answer);

        ClassMetaData nodeMetaData = (ClassMetaData) blueprints.get(inNode.getNodeName());

        NodeList kids = inNode.getChildNodes();

        //
        // The following loop is about to ask, "is my manifestation one
        // of the kiddies?"
        //
        for (int kidIdx = 0; kidIdx < kids.getLength(); kidIdx++) {
            Node currKid = kids.item(kidIdx);
            // Text and CDATA children are skipped here; an element's text reaches objects only
            // through a "[node]" constructor argument.
            if (currKid.getNodeType() != Node.TEXT_NODE && currKid.getNodeType() != Node.CDATA_SECTION_NODE) {
              Object appDomainManifestation = processNode(kids.item(kidIdx), blueprints,contextStack);
              //
              // This next "if" asks if inNode's app-domain manifestation is
              // to be added to current node's list.
              // We get here only if the kid is a non-null object.
              // So: Should inNode's manifestation be added to answer?
              //
              if (appDomainManifestation != null) {
                // Children go through the context-aware setAttribute with the parent's metadata,
                // under the child's tag name.
                setAttribute(answer.getClass(), answer, kids.item(kidIdx).getNodeName(),appDomainManifestation,nodeMetaData,contextStack);
			      } //from if
            } //from if currKid node type
          } // from for loop
        // Pops the object pushed above; if a child threw, that pop never happens, which is why
        // create(Document,Map) starts each document with a new stack.
        if (!contextStack.isEmpty()) {
	  contextStack.pop();
	}
        return answer;
    } //from processNode

    /**
     * Builds an object through a public constructor taking one String; for example Integer with
     * "42" gives 42. A missing constructor and a failing one both become a MonkException.
     */
    private Object constructFromString(String inStringArg, Class inClass)
       throws MonkException {
       Constructor ctor=null;
       try {
         ctor=inClass.getConstructor(new Class[]{String.class});
       } catch (SecurityException ex) {
         String err = new StringBuilder("SecurityException when trying to find a String ctor in class ").append(inClass.getName()).toString();
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
       } catch (NoSuchMethodException ex) {
         String err = new StringBuilder("NoSuchMethodException when trying to find a String ctor in class ").append(inClass.getName()).toString();
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
       }
       Object answer = null;
       try {
         answer = ctor.newInstance(new Object[]{inStringArg});
       } catch (InvocationTargetException ex) {
         String err = new StringBuilder("InvocationTargetException when invoking string ctor on class ").append(inClass.getName()).toString();
         Throwable cause = ex.getCause();
         log.log(Level.SEVERE,err,cause);
         throw new MonkException(err,ex);
       } 
       catch (IllegalArgumentException ex) {
         String err = new StringBuilder("IllegalArgumentException when invoking string ctor on class ").append(inClass.getName()).toString();
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
       } 
       catch (IllegalAccessException ex) {
         String err = new StringBuilder("IllegalAccessException when invoking string ctor on class ").append(inClass.getName()).toString();
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
       } 
       catch (InstantiationException ex) {
         String err = new StringBuilder("IllegalAccessException when invoking string ctor on class ").append(inClass.getName()).toString();
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
       }
       return answer;
    }

    /**
     * Parses with the same restricted settings, then takes the blueprint path with the given map,
     * ignoring this Monk's domain; the stream is not closed here.
     */
    public Object create (InputStream inputStream, Map blueprints) throws MonkException {
      if (inputStream==null) {
         String err = "Cannot process a null InputStream";
         log.log(Level.SEVERE,err);
         throw new MonkException(err);
      }
      DocumentBuilderFactory docBuilderFactory
                = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = null;
      Document doc = null;

      try {
        // keep external entities and DTDs from being loaded
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilder = docBuilderFactory.newDocumentBuilder();
      }
      catch (ParserConfigurationException pce) {
         String err = "Parser configuration exception when creating a DocumentBuilderFactory";
         log.log(Level.SEVERE,err,pce);
         throw new MonkException(err,pce);
      }

      try {
        doc = docBuilder.parse (inputStream);
      } catch (IOException ex) {
         String err = "IOException when parsing input stream's contents";
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
      } 
      catch (org.xml.sax.SAXException ex) {
         String err = "SAXException when parsing input stream's contents";
         log.log(Level.SEVERE,err,ex);
         throw new MonkException(err,ex);
      } 
      return create(doc,blueprints); //create object graph from stream
    }


////////////////////////////////////////////////////////////////////
//                                                                //
// ACCESSOR methods for private members and other getters/setters //
//                                                                //
////////////////////////////////////////////////////////////////////
    public String getPropFileName() {
        return propFileName;
    }

    /**
     *
     * @param aPropFileName The
     * propFileName to set
     */
    public void setPropFileName(String aPropFileName) {
        // Writes the static field, so the new name applies to later loads in every Monk; since
        // every constructor has already loaded, a new file is read only after
        // setConfigLoaded(false), and its entries are added to the existing classMap.
        this.propFileName = aPropFileName;
    }

    /**
     *
     * @return True if the configuration has been loaded
     */
    public boolean getConfigLoaded() {
        return configLoaded;
    }

    /**
     *
     * @param aConfigLoaded The
     * configLoaded to set
     */
    public void setConfigLoaded(boolean aConfigLoaded) {
        // Setting false makes the next create call reload from Monk.class's resource, even for a
        // Monk bootstrapped from another class.
        this.configLoaded = aConfigLoaded;
    }

    /**
     *
     * @return The map of XML tags to POJO classes
     */
    public Map getClassMap() {
        return classMap;
    }

    /**
     *
     * @param aClassMap The
     * classMap to set
     */
    public void setClassMap(Map aClassMap) {
        // Values in the new map must be Class objects; a later lazy load adds entries into this
        // map.
        this.classMap = aClassMap;
    }

    /**
     *
     * @param inDomainSpecificationFileName The name of the domain specification file
     * @return A new Monk using the blueprints built from that file
     * @throws org.dralevik.monk.MonkException
     */
     public static final Monk createMonk(String inDomainSpecificationFileName)
       throws MonkException {
       // The blueprints are built before the Monk exists, and the constructor still loads the
       // class map, so both sources must be valid.
       Blueprints blueprints=Blueprints.buildBlueprints(inDomainSpecificationFileName);
       return new Monk(blueprints);
     }

    private static Blueprints readBlueprints(InputStream blueprintsStream) throws MonkException {
	return null;
    }

    /**
     *
     * @param inBlueprints The Map with all of the metadata settings for this Monk.
     * @return A new Monk using these blueprints
     * @throws org.dralevik.monk.MonkException
     */
     public static final Monk createMonk(Map inBlueprints)
       throws MonkException {
       // Starts from a default Monk, which also loads the class map, then replaces its empty
       // domain with one wrapping the given map.
       Monk answer = createMonk();
       Blueprints bp = new Blueprints();
       bp.setImpl(inBlueprints);
       answer.setDomain(bp);
       return answer;
     }

    /**
     *
     * @return A new Monk object configured with Monk's native settings, included XML/Java code
     * mappings.
     * @throws org.dralevik.monk.MonkException
     */
     public static final Monk createMonk()
       throws MonkException {
       return new Monk();
     }

  /**
     *
     * @param bootstrapConfigClass The class relative to which the configuration file is looked up
     * @return A new Monk configured from that class
     * @throws org.dralevik.monk.MonkException
     */
     public static final Monk createMonk(final Class bootstrapConfigClass)
       throws MonkException {
       // Declares MonkException, but a bootstrap failure surfaces as the IllegalStateException
       // thrown by the constructor.
       return new Monk(bootstrapConfigClass);
     }

     public static final Monk createMonk(InputStream inDomainSpecificationStream)
       throws MonkException {
       // Same as the file-name variant, with the blueprints read from a stream.
       Blueprints bp=Blueprints.buildBlueprints(inDomainSpecificationStream);
       return new Monk(bp);
     }

    
}
//eof
