package org.dralevik.chambers;

/**
 * This EntityRetriever returns its input unchanged.
 */
public class NullRetriever
  implements EntityRetriever
{

  /**
   * This is the identity: null gives null, and nothing is ever thrown.
   */
  public Object retrieve
    (Object inRaw)
    throws RetrieverException
  {
    return inRaw;
  }
}
