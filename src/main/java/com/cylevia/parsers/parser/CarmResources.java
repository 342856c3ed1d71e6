/*
 * Declares a public class with no fields or methods.
 */
package com.cylevia.parsers.parser;

public class CarmResources {

}
