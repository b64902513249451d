package org.dralevik.chambers;

import org.dralevik.monk.Builder;

/**
 * A Builder whose target may also be named by a JNDI name.
 */
public class EBuilder extends Builder {

  private String jndiName = null;

  public String getJndiName() {
    return jndiName;
  }

  public void setJndiName(String inValue) {
    jndiName = inValue;
  }
}
