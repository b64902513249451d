package org.dralevik.miles;

import java.io.Serializable;

/**
 * A serializable pair of two non-null values.
 */

public class Pair<Left extends Serializable, Right extends Serializable >
implements Serializable {

  public Left LHS;
  public Right RHS;

  public Pair() {}

  /**
   * @param inLHS - left-hand side object
   * @param inRHS - right-hand side object
   */
  public Pair(Left inLHS, Right inRHS) {
    // The constructor rejects nulls so hashCode and equals can dereference both sides. The
    // no-argument constructor leaves both null.
    if ((inLHS == null) || (inRHS == null)) {
      throw new IllegalArgumentException("Pair does not accept null objects");
    } // end if

    this.LHS = inLHS;
    this.RHS = inRHS;
  } // end ctor

  /**
   * @return LHS's hashcode XOR RHS's hashcode
   */
  public int hashCode() {
    // XOR makes the hash order-blind: hashes 6 and 3 give 5 either way. Equal halves always give
    // 0.
    return this.LHS.hashCode() ^ this.RHS.hashCode();
  } // end hashCode

  /**
   * @return true if LHS.equals(rho.LHS) and RHS.equals(rho.RHS), false otherwise
   */
  public boolean equals(Object inRHS) {
    // cannot use instanceof, must eat ClassCastException
    try {
      Pair<Left, Right> rho = (Pair<Left, Right>) inRHS;
      if (this.LHS.equals(rho.LHS)
        && this.RHS.equals(rho.RHS)) {
        return true;
      } // end if instances for LHS and RHS are .equals to same in rho
    } catch (ClassCastException cce) {
      return false;
    } // end try/catch block

    return false;
  } // end equals(Object)
} // end class Pair
