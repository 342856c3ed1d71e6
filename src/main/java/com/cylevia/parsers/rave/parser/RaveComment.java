package com.cylevia.parsers.rave.parser;

/**
 * Holds one comment from a rave source.
 */
public class RaveComment {
  /**
   * the comment text
   */
  String comment;
  /**
   * Flag for the kind of comment.
   */
  boolean commentType;
}
