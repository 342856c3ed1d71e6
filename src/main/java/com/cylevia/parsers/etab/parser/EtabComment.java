/*
 * Has no members; EtabObject holds one as the comment block before an object.
 */
package com.cylevia.parsers.etab.parser;

public class EtabComment {

}
