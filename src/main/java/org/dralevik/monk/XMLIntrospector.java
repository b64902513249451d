package org.dralevik.monk;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.Map;

class XMLIntrospector

{

    /**

        Array of strings containing package names to search

        for XMLInfo classes.<p>

        

        The thing to remember is that there is a certain naming

        convention that must be adhered to with XMLInfo classes:<p>

        

            The class must be named identically to the bean

            that is being introspected, with "XMLInfo" tacked on

            to the end of it.<p>

                

        So, if you have a class org.dralevik.example.Garp, you must

        either have your XMLInfo class be org.dralevik.example.GarpXMLInfo or

        it must be called GarpXMLInfo in one of the packages listed

        in beanInfoSearchPaths.  So "org.dralevik.monk.GarpXMLInfo"

        would work.

    */

    private static String [] beanInfoSearchPaths = { "org.dralevik.monk" };



    public static String [] getBeanInfoSearchPaths () { return beanInfoSearchPaths; }

    /**
     * Replaces the whole list; the getter returns this same array.
     */
    public static void       setBeanInfoSearchPaths (String [] newValue) { beanInfoSearchPaths = newValue; }



    /**
     * Lookup order is the XMLInfo class next to the bean first, then each search path in array
     * order, then a generated XMLInfo. The first class found wins.
     */
    static XMLInfo getXMLInfo (Class forWhom) throws XMLInfoException

    {

        String      infoName = forWhom.getName() + "XMLInfo";

        Class       infoClass = null;

        XMLInfo     answer = null;



        try

        {

            infoClass = Class.forName (infoName);



            try

            {

                answer = (XMLInfo) infoClass.newInstance();



                return (answer);

            }

            catch (IllegalAccessException ex)

            {

                String err = "IllegalAccessException: " + ex;

                throw new XMLInfoException (err, ex);

            }

            catch (InstantiationException ex)

            {

                String err = "InstantiationException:  " + ex;

                throw new XMLInfoException (err, ex);

            }

        }

        catch (XMLInfoException ex)

        {

            throw ex;

        }

        catch (Exception cnfe)

        {

            // Okay, that blew.  So let's track through the

            // list of searchPaths and try them all out.



            int                 lastDot = infoName.lastIndexOf (".");

            String              currTry;

            String []           paths = getBeanInfoSearchPaths();



            // Drops the package so the bare name can be tried in each search path, e.g.
            // "org.dralevik.example.GarpXMLInfo" becomes "GarpXMLInfo". For a class with no
            // package, lastDot is -1 and the whole name is kept.
            infoName = infoName.substring (lastDot + 1);



            // With a null or empty search list, no further lookup is made and the info is
            // generated.
            if (paths == null || paths.length == 0)

                return (autoGenerate (forWhom));



            for (int i = 0;  i < paths.length; i++)

            {

                // For example "org.dralevik.monk" + "." + "GarpXMLInfo" gives
                // "org.dralevik.monk.GarpXMLInfo".
                currTry = paths[i] + "." + infoName;



                try

                {

                    infoClass = Class.forName (currTry);

                }

                catch (ClassNotFoundException ex)

                {

                    // A missing class in one path is not an error; the next path is tried.
                    continue;

                }



                // Okay, we found it.  Let's go for it.



                try

                {

                    answer = (XMLInfo) infoClass.newInstance();



                    return (answer);

                }

                catch (IllegalAccessException ex)

                {

                    String err = "IllegalAccessException:  " + ex;

                    throw new XMLInfoException (err, ex);

                }

                catch (InstantiationException ex)

                {

                    String err = "InstantiationException:  " + ex;

                    throw new XMLInfoException (err, ex);

                }

            }   // for (int i = 0; i < paths.length; i++)...



            // Nothing found in any search path; build one from the bean's properties.



            return (autoGenerate (forWhom));

        } 



    } // getXMLInfo (Class)



    /**
     * This overload looks only beside the object's own class and never consults
     * beanInfoSearchPaths.
     */
    static XMLInfo getXMLInfo (Object forWhom) throws XMLInfoException

    {

        try

        {

            Class       forWhichClass = forWhom.getClass();

            String      infoName = forWhichClass.getName() + "XMLInfo";

            Class       infoClass = Class.forName (infoName);

            XMLInfo     answer = (XMLInfo) infoClass.newInstance();



            return (answer);

        }

        catch (ClassNotFoundException CNFE)

        {

            // No XMLInfo class for it; fall through to autoGenerate.

        }

        catch (ClassCastException CCE)

        {

            throw new XMLInfoException (forWhom.getClass().getName () + " is not an XMLInfo subclass.", CCE);

        }

        catch (IllegalAccessException IAE)

        {

            throw new XMLInfoException (forWhom.getClass().getName () + "'s ctor caused an IllegalAccessException", IAE);

        }

        catch (InstantiationException IE)

        {

            throw new XMLInfoException (forWhom.getClass().getName () + "'s ctor caused an InstantiationException", IE);

        }



        return (autoGenerate (forWhom));



    } // getXMLInfo (Object)





    /**
     * forWhom is not read; the result only carries Map.Entry as its object class.
     */
    private static XMLInfo autoGenerateMapEntry (Object forWhom)

    {

        XMLInfo         answer = new XMLInfo();



        answer.setObjectClass (Map.Entry.class);



        return (answer);

    }



    private static XMLInfo autoGenerate (Object forWhom)

    {

        if (forWhom == null)

            return (null);



        return (autoGenerate (forWhom.getClass()));

    }



    /**
     * Returns null on a null class or on any introspection failure, never a partly built XMLInfo,
     * so callers must handle null.
     */
    private static XMLInfo autoGenerate (Class forWhom)

    {

        if (forWhom == null)

            return (null);



        XMLInfo                 answer = new XMLInfo();



        try

        {

            PropertyDescriptor []   descs = Introspector.getBeanInfo (forWhom).getPropertyDescriptors ();



            for (int i = 0; i < descs.length; i++)

            {

                PropertyDescriptor  currProperty = descs[i];



                // Every bean reports a "class" property from getClass(); it is skipped so it never
                // becomes an attribute or element.
                if (currProperty.getName().equals ("class"))

                    continue;



                Class               propertyClass = currProperty.getPropertyType();



                // Primitives, java.lang types and the two Date classes become attributes. Every
                // other property, arrays included, becomes a nested element.
                if (isFundamentalType (propertyClass))

                {

                    answer.addAttribute (currProperty);

                }

                else

                {

                    answer.addElement (currProperty);

                }

            }



            // For example "org.dralevik.example.Garp" gives the element name
            // "org-dralevik-example-Garp".
            answer.setElementName (dotToDash (forWhom.getName ()));

            answer.setObjectClass (forWhom);



            // Any Collection or Map subtype is flagged, whatever properties it also exposes.
            if (Collection.class.isAssignableFrom (forWhom) || Map.class.isAssignableFrom (forWhom))

                answer.setTreatAsCollection (true);



        }

        catch (IntrospectionException IE)

        {

            // The bean's properties can't be introspected; give up quietly.



            return (null);

        }

        catch (XMLInfoException ex)

        {

            // The XMLInfo rejected a property; give up quietly as well.



            return (null);

        }

        

        return (answer);

    }



    /** "org.dralevik.monk.NodeList" ==> "org-dralevik-monk-NodeList" */

    private static String dotToDash (String dotted)

    {

        return (dotted.replace ('.', '-'));

    }



    private static boolean isFundamentalType (Class inClass)

    {

        if (inClass == null)

            return (false);



        if (inClass.isPrimitive ())

            return (true);



        if (inClass.isArray())

            return (false);



        Package pkg = inClass.getPackage ();



        // Classes without a Package object are treated as non-fundamental, so they become
        // elements, and a warning is printed.
        if (pkg == null)

        {

            System.err.println ("Warning:  Class " + inClass.getName () + " has a null package");

            return (false);

        }



        String pkgName = pkg.getName ();



        if (pkgName == null)

        {

            System.err.println ("Warning:  Class " + inClass.getName () + " has an empty package name");

            return (false);

        }



        // Only java.lang itself matches, not its subpackages.
        if (pkgName.equals ("java.lang"))

            return (true);



        if (inClass.getName ().equals ("java.sql.Date") || inClass.getName ().equals ("java.util.Date"))

            return (true);



        return (false);



    } // isFundamentalType ()



} // class XMLIntrospector
