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
     * Maps a type node to a DataType by its raw token type number. These numbers must match the
     * generated parser's token constants. Null input gives Unknown.
     */
    public static DataType parse(Tree child) {
        if (child == null) {
            return DataType.Unknown;
        }
        if (child.getType() == 15) {
            // Wrapper node without its own data type: take the type of its first child
            return DataType.parse(child.getChild(0));
        }
        if (child.getType() == 118) {
            return AbsTime;
        }
        if (child.getType() == 121) {
            return Bool;
        }
        if (child.getType() == 117) {
            return Int;
        }
        if (child.getType() == 119) {
            return RelTime;
        }
        if (child.getType() == 120) {
            return String;
        }
        if (child.getType() == 22) {
            return Enum;
        }
        return DataType.Unknown;
    }
    
    
}
