package com.cylevia.parsers.parser;

/**
 * One row of rave data.
 * 
 *
 */
public interface IRaveData {

	public Object getKeyword(String keyword);

	public IRaveData prev();

	public IRaveData next();
	
}
