/*
 * Places a Long relative to a BinaryRange's Long floor and ceiling, returning 0 inside, 1 below
 * the floor and -1 above the ceiling.
 */
package org.dralevik.miles;

import java.util.Comparator;

public class BinaryRangeComparator implements Comparator {

    public int compare(Object o1, Object o2) {

	Long LHSFloor = null;
	Long LHSCeiling = null;
	Long RHSLong = null; 

        if (o1 instanceof BinaryRange) {
	    LHSFloor = (Long) ((BinaryRange) o1).getFloor();
	    LHSCeiling = (Long) ((BinaryRange) o1).getCeiling();
	}

	if (o2 instanceof Long) {
               RHSLong = (Long) o2;
               // Unboxing needs o1 to be a BinaryRange whose floor and ceiling are non-null Longs.
               long floorLong = LHSFloor;
               long ceilingLong = LHSCeiling;
               long rhsLong = RHSLong;

	       // Both bounds count as inside, whatever the inclusive flags; floor 10, ceiling 20,
	       // value 25 gives -1.
	       if (rhsLong >= floorLong && rhsLong <= ceilingLong) {
	          return 0; // it's a match, so we're equal
               } else if (rhsLong < floorLong) {
	          return 1; // RHS is before bin
               } else {
                  return -1; // RHS is after bin
	       }
	} else throw new IllegalStateException("RHS should be a Long, got a " + o2.getClass().getName());
    }
}
