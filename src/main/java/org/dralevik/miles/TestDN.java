/*
 * Parses a DN from the single command-line argument, or from a built-in sample otherwise, then
 * clones it and prints both. It then lists each node of the original and of the clone (left side,
 * right side, rollup flag, original left side) so the two can be compared line by line.
 */
package org.dralevik.miles;

import java.util.Collection;

public class TestDN {
    public TestDN()
    {}
    public static void main(String[] argv)
    {
        String dnStr = null;
        if (argv.length == 1)
            dnStr = argv[0];
        else
            dnStr = "org=Example Org,principal=Pat Sample,category=EDIT,week=01/25/2006";
        DN dn = null;
        DN cloned = null;
        try
        { 
            dn = new DN(dnStr);
            System.out.println("original dn is '" + dn.toString() + "'");
            cloned = (DN)dn.clone();
            System.out.println("new dn is '" + cloned.toString() + "'");
        }
        catch (AggregationException ae)
        {
            // A parse or clone failure exits with status -1, so the loops below run only once both
            // dn and cloned are set.
            System.err.println("Exception on dn '" + dnStr + "':  " + ae.toString());
            System.exit(-1);
        }
        
        Collection<DNNode<String, String>> nodes = dn.getNodes();
        for (DNNode<String, String> currNode : nodes)
        {
            System.out.println(currNode.LHS + "==>" + currNode.RHS + ":  " + currNode.isLhsRollup() + ":" + currNode.getOriginalLHS());
        }
        for (DNNode<String, String> currNode : cloned.getNodes())
        {
            System.out.println("[clone]" + currNode.LHS + "==>" + currNode.RHS + ":  " + currNode.isLhsRollup() + ":" + currNode.getOriginalLHS());
        }
    }
}
