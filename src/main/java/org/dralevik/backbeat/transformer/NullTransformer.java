package org.dralevik.backbeat.transformer;

/**
 * Implementation of <code>Transformer</code> which merely returns
 * the object it receives, making no alterations.
 */
public class NullTransformer implements Transformer {

  /**
   * The same reference comes back, null included, so callers share any mutable state.
   */
  public Object transform(Object original) throws TransformerException {
    return original;
  }
}
