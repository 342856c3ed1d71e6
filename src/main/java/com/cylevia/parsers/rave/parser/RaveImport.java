/*
 * Carries one public flag, resolved, which starts out false.
 */
package com.cylevia.parsers.rave.parser;

public class RaveImport
{
  public boolean resolved = false;
}
