/*
 * Builds PrimaryKey objects from two getter method names and prints whether a key equals itself.
 * Exit status -1 means a getter was not found, and -2 means building a key failed.
 */
package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Collection;

public class TestPrimaryKey implements Cloneable {
    public Object clone()
    {
        // getID() is unboxed to int for the constructor, and the constructor always sets id, so it
        // is never null here.
        TestPrimaryKey newOne = new TestPrimaryKey(getCusip(), getID());
        // The clone gets its own list holding the same strings, so afterwards obj3 holds Strings
        // 1, 2, 3 and obj1 holds Strings 1, 2, 4.
        newOne.strings.addAll(strings);
        return newOne;
    }
    private Collection strings = new ArrayList();
    private String cusip = null;
    public String getCusip()
    {
        return cusip;
    }
    private Integer id = null;
    public Integer getID()
    {
        return id;
    }
    
    public TestPrimaryKey(String inCusip, int inID)
    {
        cusip = inCusip;
        id = new Integer(inID);
    }
    public static void main(String[] argv)
    {
        Collection getters = new ArrayList(2);
        try
        {
            // A null parameter-type array selects the no-argument getter, and only its name is
            // kept.
            getters.add(TestPrimaryKey.class.getMethod("getCusip", null).getName());
            getters.add(TestPrimaryKey.class.getMethod("getID", null).getName());
        }
        catch (NoSuchMethodException nsme)
        {
            System.err.println("NSME:  " + nsme);
            System.exit(-1);
        }
        TestPrimaryKey obj1 = new TestPrimaryKey("00112233", 100);
        obj1.strings.add("String 1");
        obj1.strings.add("String 2");
        TestPrimaryKey obj3 = (TestPrimaryKey)obj1.clone();
        obj3.strings.add("String 3");
        obj1.strings.add("String 4");
        
        TestPrimaryKey obj2 = new TestPrimaryKey("33445566", 200);
        
        try
        {
            PrimaryKey pk1 = new PrimaryKey(obj1, getters);
            new PrimaryKey(obj2, getters);
            System.out.println
                ("obj1 == obj1 ? " + pk1.equals(pk1));
        }
        catch (AggregationException ae)
        {
            System.err.println("ae:  " + ae);
            System.exit(-2);
        }
    }
}
