/*
 * Grammar of external tables (.etab files), read by EtabTable. The token numbers the code reads
 * are pinned in imports/etableVocab.tokens.
 *
 * An etab is a column count, the columns and then the rows:
 *
 *   4
 *   Screw_id "Crew id",        column: type letter and name, optional title, comma
 *   Imax_legs,
 *   "10001", 4,                row values, each followed by a comma; rows are sliced by the
 *   "10002", 5,                column count, so line breaks do not matter
 *
 * Values: strings, integers, abstimes (01JAN2020 or 01JAN2020 10:00) and reltimes (10:00).
 * Any other character, or a string without its closing quote, makes a bad
 * row, which is reported and skipped. A missing or extra token is a syntax error.
 * Comments are on channel 99, white space on channel 100.
 */
grammar etable;

options {
    output = AST;
    tokenVocab = etableVocab;
}

tokens {
    ABSTIME_VALUE; INT_VALUE; STRING_VALUE; HEADER; ROW; BAD_ROW; COLUMN;
}

@header { package com.cylevia.parsers.etab.parser; }
@lexer::header { package com.cylevia.parsers.etab.parser; }

/* A missing or extra token is thrown to EtabTable, which reports it, instead of being repaired. */
@members {
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
            throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow)
            throws RecognitionException {
        throw e;
    }
}

@rulecatch {
    catch (RecognitionException re) {
        throw re;
    }
}

header
    : INT item* -> ^(HEADER INT item*)
    ;

item
    : column
    | values
    | badRow
    ;

/* The column node carries the column text; its first child is the title or, without one, the comma. */
column
    : IDENT STRING COMMA -> ^(COLUMN[$IDENT] STRING)
    | IDENT COMMA -> ^(COLUMN[$IDENT] COMMA)
    ;

values
    : (options { greedy = true; } : value COMMA)+ -> ^(ROW value+)
    ;

value
    : INT -> ^(INT_VALUE INT)
    | STRING -> ^(STRING_VALUE STRING)
    | ABSTIME -> ^(ABSTIME_VALUE ABSTIME)
    | RELTIME
    ;

badRow
    : (b=BAD | b=COMMA) -> ^(BAD_ROW $b)
    ;

/* At the end of input a row is no tree at all. */
row
    : values
    | EOF ->
    ;

INT : '-'? DIGIT+ ;

RELTIME : '-'? DIGIT+ ':' DIGIT DIGIT ;

ABSTIME
    : DIGIT DIGIT? LETTER LETTER LETTER DIGIT DIGIT (DIGIT DIGIT)?
      ( ((' ' | '\t')+ DIGIT DIGIT? ':') => (' ' | '\t')+ DIGIT DIGIT? ':' DIGIT DIGIT )?
    ;

IDENT : LETTER (LETTER | DIGIT | '_')* ;

/* A string without its closing quote is a bad token, so it makes a bad row. */
STRING : '"' (~('"' | '\r' | '\n'))* ('"' | { $type = BAD; }) ;

COMMA : ',' ;

WS : (' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = 100; } ;

COMMENT : '/*' .* '*/' { $channel = 99; } ;

LINE_COMMENT : '//' ~('\r' | '\n')* { $channel = 99; } ;

BAD : . ;

fragment DIGIT : '0'..'9' ;

fragment LETTER : 'a'..'z' | 'A'..'Z' ;
