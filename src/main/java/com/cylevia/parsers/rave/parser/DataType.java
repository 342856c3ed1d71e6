package com.cylevia.parsers.rave.parser;

import org.antlr.runtime.tree.Tree;

public enum DataType {
    Unknown,
    AbsTime,
    Bool,
    Enum,
    Int,
    RelTime,
    String,
    Leg;

    /**
     * Maps a type node to a DataType by its token type. Null input gives Unknown.
     */
    public static DataType parse(Tree child) {
        if (child == null) {
            return DataType.Unknown;
        }
        if (child.getType() == raveParser.TYPE) {
            // Wrapper node without its own data type: take the type of its first child
            return DataType.parse(child.getChild(0));
        }
        if (child.getType() == raveParser.ABSTIME_T) {
            return AbsTime;
        }
        if (child.getType() == raveParser.BOOL_T) {
            return Bool;
        }
        if (child.getType() == raveParser.INT_T) {
            return Int;
        }
        if (child.getType() == raveParser.RELTIME_T) {
            return RelTime;
        }
        if (child.getType() == raveParser.STRING_T) {
            return String;
        }
        if (child.getType() == raveParser.IDENT) {
            return Enum;
        }
        return DataType.Unknown;
    }
    
    
}
