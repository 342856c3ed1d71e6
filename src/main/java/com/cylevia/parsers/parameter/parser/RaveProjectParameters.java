/*
 * Keeps one shared instance, created eagerly when the class loads. The private constructor and a
 * clone override that always throws stop a second instance from being made.
 */
package com.cylevia.parsers.parameter.parser;

/**
 * 
 * Singleton for parameter management
 *
 */
public class RaveProjectParameters {

	private RaveProjectParameters() {
	}
	
	private static RaveProjectParameters instance = new RaveProjectParameters();
	
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Dude, no 2 singletons!");
	}
	
	public static RaveProjectParameters get() {
		return instance;
	}
}
