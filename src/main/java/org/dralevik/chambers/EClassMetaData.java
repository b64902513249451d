package org.dralevik.chambers;

import org.dralevik.monk.ClassMetaData;

/**
 * A blueprint entry whose builder is an EBuilder.
 */
public class EClassMetaData extends ClassMetaData {

  public EBuilder getEBuilder() {
    return (EBuilder) getBuilder();
  }
}
