/*
 * Grammar of the Rave rule language: rule sets, modules and expressions. The code model reads the
 * trees by token number; the numbers are pinned in imports/raveVocab.tokens.
 *
 * Choices where the code does not settle the surface syntax:
 * - Keywords are case-insensitive identifiers; `times` and `above` stay identifiers.
 * - A module file starts with `[root] module <name> [inherits <parent>] [;]`, a super rule set
 *   with `root ruleset <name> [;]`; any other file (rule set, required file) is a plain list of
 *   statements under an imaginary FILE root.
 * - Conditionals: `#if product(gpc) ... #endif`, `#if version(17) ... #endif`.
 * - Super-if: `if <expr> then <statement> [else <statement>]`.
 * - Definitions end with `;`; tables, rules, constraints and accumulators with `end [;]`.
 *   A parameter is `%p% = parameter <value> [minvalue <c>] [maxvalue <c>]`, an abstract variable
 *   `%x% = int;`, a function argument `int a [in <set or range>]` (the cache specification),
 *   locals `let a = <expr>, b = <expr>;` before the value, remarks
 *   `remark "text" [, <department> "text"]` before the `;`.
 * - Sets: `set s = "a", "b";`, `set s = parameter 1, 2;`, `set s = external string <table> "col";`.
 * - Enums: `enum e = [remark ...] v1 [remark ...], v2;`; levels: `level l = when <expr>;` or
 *   `level l = <reference>;`; groups `group g = r1, r2;`;
 *   iterators `iterator i = partition(<level>) by(<expr>, ...);`.
 * - Tables: `[table|matrix] t(args) = [let ...;] conds -> %cols%; [external <expr>;] rows end`,
 *   a row `cells -> values;`, a lone `;` an empty row; cells are `-` (any value), an enum value,
 *   `(1, 5(` ranges (`(` includes on the left, excludes on the right), `> 3`, `>= 1 and < 9` or a
 *   constant. A matrix has a header line of cells without `->`.
 * - Rules and constraints: `rule [on|off] r = <body>; ... end`, with `valid <expr>;`,
 *   `<key>[(args)] = <expr>;` (failtext, severity, cost, ...), `legal <ref>;`, `remark ...;`,
 *   `foreach x in <set> [where|while <expr>];` and the condition `<expr>;`.
 * - Binary operators nest to the left, so RaveBinaryOperatorExpression has nothing to rotate.
 * - Traversers: `sum(leg(duty), <expr>) where(<expr>) from(current) to(last) forwards`.
 * - `void(int)` is a typed void literal; `void(<expr>)` calls the built-in function.
 * - Block and line comments are on channel 99, white space on channel 100.
 */
grammar rave;

options {
    output = AST;
    superClass = ParserCore;
    tokenVocab = raveVocab;
}

tokens {
    VARIABLE; REF; CONST; CALLARGS; ARGS; TABLE_CONDS; TABLE_RESULT; TABLE_ROW; TESTCASE;
    TRAVERSER; TYPE; MODIFIERS; INVALID; FILE; RELTIME; DATE;
    ROOT; RULE; SET; IF; THEN; ELSE; MODULE; INHERITS; RULESET; IMPORT; REQUIRE; REDEFINE;
    GLOBAL; EXPORT; USE; GROUP; ACCUMULATOR; PARAMETER; EXTERNAL; ENUM; END; LET; MINVALUE;
    MAXVALUE; ITERATOR; PARTITION; BY; TABLE; MATRIX; COUNT; SUM; FIRST; AVG; MAX; MIN; ALL;
    AND; OR; LEVEL; LAST; ANY; IS_FIRST; WHEN; IS_LAST; FORWARDS; BACKWARDS; REMARK; ON; OFF;
    CAT; LEGAL; VALID; CONSTRAINT; FOREACH; IN; WHERE; WHILE; NOT; MOD; MAP; VOID; NEXT; PREV;
    FROM; TO; CURRENT; CONTEXT; INT_T; ABSTIME_T; RELTIME_T; STRING_T; BOOL_T; VOID_INT;
    VOID_STRING; VOID_RELTIME; VOID_ABSTIME; VOID_BOOL; TRUE; FALSE;
}

@header { package com.cylevia.parsers.rave.parser; }

@lexer::header {
package com.cylevia.parsers.rave.parser;

import java.util.HashMap;
import java.util.Locale;
}

@lexer::members {
    private static final HashMap<String, Integer> KEYWORDS = new HashMap<String, Integer>();
    static {
        Object[] pairs = {
            "root", ROOT, "rule", RULE, "set", SET, "if", IF, "then", THEN, "else", ELSE,
            "module", MODULE, "inherits", INHERITS, "ruleset", RULESET, "import", IMPORT,
            "require", REQUIRE, "redefine", REDEFINE, "global", GLOBAL, "export", EXPORT,
            "use", USE, "group", GROUP, "accumulator", ACCUMULATOR, "parameter", PARAMETER,
            "external", EXTERNAL, "enum", ENUM, "end", END, "let", LET, "minvalue", MINVALUE,
            "maxvalue", MAXVALUE, "iterator", ITERATOR, "partition", PARTITION, "by", BY,
            "table", TABLE, "matrix", MATRIX, "count", COUNT, "sum", SUM, "first", FIRST,
            "avg", AVG, "max", MAX, "min", MIN, "all", ALL, "and", AND, "or", OR, "level", LEVEL,
            "last", LAST, "any", ANY, "is_first", IS_FIRST, "when", WHEN, "is_last", IS_LAST,
            "forwards", FORWARDS, "backwards", BACKWARDS, "remark", REMARK, "on", ON, "off", OFF,
            "cat", CAT, "legal", LEGAL, "valid", VALID, "constraint", CONSTRAINT,
            "foreach", FOREACH, "in", IN, "where", WHERE, "while", WHILE, "not", NOT, "mod", MOD,
            "map", MAP, "void", VOID, "next", NEXT, "prev", PREV, "from", FROM, "to", TO,
            "current", CURRENT, "context", CONTEXT, "int", INT_T, "abstime", ABSTIME_T,
            "reltime", RELTIME_T, "string", STRING_T, "bool", BOOL_T, "void_int", VOID_INT,
            "void_string", VOID_STRING, "void_reltime", VOID_RELTIME, "void_abstime", VOID_ABSTIME,
            "void_bool", VOID_BOOL, "true", TRUE, "false", FALSE };
        for (int i = 0; i < pairs.length; i += 2) {
            KEYWORDS.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
    }
}

/* Errors go up to the statement that holds them (or to the caller of toplevel/expression). */
@rulecatch {
    catch (RecognitionException re) {
        throw re;
    }
}

// ---------------------------------------------------------------------------------------------
// Files and statements

toplevel
    : ROOT? MODULE n=IDENT (INHERITS p=IDENT)? SEMI? statement* EOF
        -> ^(MODULE ROOT? $n INHERITS? $p? statement*)
    | ROOT RULESET n=IDENT SEMI? statement* EOF -> ^(ROOT $n statement*)
    | statement* EOF -> ^(FILE statement*)
    ;

/* A statement that does not parse becomes an INVALID node spanning the tokens skipped. */
statement
@init { int fsp = state._fsp; }
    : importStatement
    | useStatement
    | requireStatement
    | conditional
    | superIf
    | definition
    ;
    catch [RecognitionException re] {
        state._fsp = fsp;
        reportError(re);
        recover(input, re);
        retval.stop = input.LT(-1);
        retval.tree = (Object) adaptor.create(INVALID, retval.start);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }

importStatement : IMPORT IDENT SEMI -> ^(IMPORT IDENT) ;

useStatement : USE IDENT SEMI -> ^(USE IDENT) ;

requireStatement : REQUIRE STRING SEMI -> ^(REQUIRE STRING) ;

conditional
    : CONDITIONAL k=IDENT LPAREN (v=IDENT | v=INTEGER) RPAREN statement* ENDIF
        -> ^(CONDITIONAL $k $v statement*)
    ;

superIf
    : IF expression THEN statement (options { greedy = true; } : ELSE statement)?
        -> ^(IF expression ^(THEN statement+))
    ;

definition
    : variableDef
    | setDef
    | enumDef
    | levelDef
    | tableDef
    | iteratorDef
    | ruleDef
    | constraintDef
    | groupDef
    | accumulatorDef
    ;

modifiers : modifier+ -> ^(MODIFIERS modifier+) ;

modifier : REDEFINE | GLOBAL | EXPORT ;

// ---------------------------------------------------------------------------------------------
// Definitions

variableDef
    : modifiers? VARNAME formalArgs? EQ letClause? variableValue remarkClause? SEMI
        -> ^(VARIABLE modifiers? VARNAME formalArgs? letClause? variableValue remarkClause?)
    ;

variableValue
    : PARAMETER v=expression (MINVALUE mn=expression)? (MAXVALUE mx=expression)?
        -> PARAMETER $v ^(MINVALUE $mn)? ^(MAXVALUE $mx)?
    | typeKeyword -> ^(TYPE typeKeyword)
    | expression
    ;

formalArgs
    : LPAREN (formalArg (COMMA formalArg)*)? RPAREN -> ^(ARGS formalArg*)
    ;

formalArg
    : typeName n=IDENT (IN c=expression)? -> ^($n typeName ^(IN $c)?)
    ;

letClause
    : LET letItem (COMMA letItem)* SEMI -> ^(LET letItem+)
    ;

letItem : IDENT EQ expression -> ^(IDENT expression) ;

remarkClause
    : REMARK remarkItem (COMMA remarkItem)* -> ^(REMARK remarkItem+)
    ;

remarkItem
    : STRING -> ^(REMARK STRING)
    | IDENT STRING -> ^(IDENT STRING)
    ;

setDef
    : modifiers? SET IDENT EQ PARAMETER? setMembers remarkClause? SEMI
        -> ^(SET modifiers? IDENT PARAMETER? setMembers remarkClause?)
    ;

setMembers
    : EXTERNAL typeName expression STRING -> EXTERNAL ^(TYPE typeName) expression STRING
    | constExpr (COMMA constExpr)* -> constExpr+
    ;

enumDef
    : modifiers? ENUM IDENT EQ remarkClause? enumValue (COMMA enumValue)* SEMI
        -> ^(ENUM modifiers? IDENT remarkClause? enumValue+)
    ;

enumValue : IDENT remarkClause? ;

levelDef
    : modifiers? LEVEL IDENT EQ levelBody SEMI -> ^(LEVEL modifiers? IDENT levelBody)
    ;

levelBody
    : WHEN^ expression
    | reference
    ;

groupDef
    : modifiers? GROUP n=IDENT EQ (m+=IDENT (COMMA m+=IDENT)*)? SEMI -> ^(GROUP modifiers? $n $m*)
    ;

iteratorDef
    : modifiers? ITERATOR IDENT EQ iteratorClause+ SEMI -> ^(ITERATOR modifiers? IDENT iteratorClause+)
    ;

iteratorClause
    : PARTITION LPAREN (m=IDENT DOT)? l=IDENT RPAREN -> ^(PARTITION ^($l $m?))
    | BY LPAREN expression (COMMA expression)* RPAREN -> ^(BY expression+)
    ;

tableDef
    : modifiers? kind=(TABLE | MATRIX) IDENT formalArgs? EQ letClause? tableHeader externalClause?
      tableLine* END SEMI?
        -> ^($kind modifiers? IDENT formalArgs? letClause? tableHeader externalClause? tableLine*)
    ;

tableHeader
    : expression (COMMA expression)* ARROW columnVariable (COMMA columnVariable)* SEMI
        -> ^(TABLE_CONDS expression+) ^(TABLE_RESULT columnVariable+)
    ;

columnVariable
    : modifiers? VARNAME remarkClause? -> ^(VARIABLE modifiers? VARNAME remarkClause?)
    ;

externalClause : EXTERNAL expression SEMI -> ^(EXTERNAL expression) ;

tableLine
    : (testcase (COMMA testcase)* SEMI) => matrixHeader
    | tableRow
    | SEMI
    ;

matrixHeader : testcase (COMMA testcase)* SEMI -> ^(TESTCASE testcase+) ;

tableRow
    : testcase (COMMA testcase)* ARROW expression (COMMA expression)* SEMI
        -> ^(TABLE_ROW testcase+ ^(TABLE_RESULT expression)+)
    ;

testcase
    : MINUS -> ^(TESTCASE MINUS)
    | IDENT -> ^(TESTCASE ^(REF IDENT))
    | m=IDENT DOT n=IDENT -> ^(TESTCASE ^(REF $n ^(MODULE $m)))
    | lb=bracket lo=constExpr COMMA hi=constExpr rb=bracket -> ^(TESTCASE $lb $lo COMMA $hi $rb)
    | o1=comparison c1=constExpr -> ^(TESTCASE $o1 $c1)
    | o1=comparison c1=constExpr (j=AND | j=OR) o2=comparison c2=constExpr
        -> ^(TESTCASE ^($j $o1 $c1 $o2 $c2))
    | constExpr -> ^(TESTCASE constExpr)
    ;

bracket : LPAREN | RPAREN ;

comparison : NE | LT | LE | GT | GE ;

ruleDef
    : modifiers? RULE onOff? IDENT EQ ruleBody* END SEMI?
        -> ^(RULE modifiers? onOff? IDENT ruleBody*)
    ;

constraintDef
    : modifiers? CONSTRAINT onOff? IDENT EQ ruleBody* END SEMI?
        -> ^(CONSTRAINT modifiers? onOff? IDENT ruleBody*)
    ;

onOff : ON | OFF ;

ruleBody
    : VALID^ expression SEMI!
    | remarkClause SEMI!
    | LEGAL^ expression SEMI!
    | FOREACH IDENT IN s=expression whereWhile? SEMI -> ^(FOREACH IDENT ^(IN $s whereWhile?))
    | (IDENT formalArgs? EQ) => keyedDef
    | expression SEMI!
    ;

whereWhile : (WHERE | WHILE)^ expression ;

keyedDef : IDENT formalArgs? EQ expression SEMI -> ^(IDENT formalArgs? expression) ;

accumulatorDef
    : modifiers? ACCUMULATOR IDENT formalArgs? EQ expression SEMI accumulatorBody* END SEMI?
        -> ^(ACCUMULATOR modifiers? IDENT formalArgs? expression accumulatorBody*)
    ;

accumulatorBody
    : remarkClause SEMI!
    | keyedDef
    ;

typeName : typeKeyword | IDENT ;

typeKeyword : INT_T | ABSTIME_T | RELTIME_T | STRING_T | BOOL_T ;

// ---------------------------------------------------------------------------------------------
// Expressions, from the lowest precedence up; chains nest to the left.

expression : orExpr ;

orExpr : andExpr (options { greedy = true; } : OR^ andExpr)* ;

andExpr : notExpr (options { greedy = true; } : AND^ notExpr)* ;

notExpr
    : NOT^ notExpr
    | compareExpr
    ;

compareExpr
    : addExpr (options { greedy = true; } : (EQ | NE | LT | LE | GT | GE)^ addExpr | NOT? IN^ addExpr)?
    ;

addExpr : mulExpr (options { greedy = true; } : (PLUS | MINUS)^ mulExpr)* ;

mulExpr : unaryExpr (options { greedy = true; } : (STAR | SLASH | MOD)^ unaryExpr)* ;

unaryExpr
    : (MINUS | PLUS)^ unaryExpr
    | primary
    ;

primary
    : LPAREN expression RPAREN -> ^(LPAREN expression)
    | constant -> ^(CONST constant)
    | IF c=expression THEN t=expression ELSE f=expression -> ^(IF $c $t $f)
    | SET LPAREN a=expression COMMA b=expression (COMMA s=constExpr)? RPAREN -> ^(SET $a $b $s?)
    | CONTEXT LPAREN IDENT COMMA expression RPAREN -> ^(CONTEXT IDENT expression)
    | VOID LPAREN typeKeyword RPAREN -> ^(VOID ^(TYPE typeKeyword))
    | VOID callArgs -> ^(REF VOID callArgs)
    | traverser
    | reference
    ;

reference
    : VARNAME callArgs? -> ^(VARIABLE VARNAME callArgs?)
    | m=IDENT (DOT (v=VARNAME | n=IDENT))? callArgs?
        -> {$v != null}? ^(VARIABLE $v ^(MODULE $m) callArgs?)
        -> {$n != null}? ^(REF $n ^(MODULE $m) callArgs?)
        -> ^(REF $m callArgs?)
    ;

callArgs
    : LPAREN (expression (COMMA expression)*)? RPAREN -> ^(CALLARGS expression*)
    ;

traverser
    : traverserName LPAREN traverserLevel (COMMA expression)* RPAREN
      (options { greedy = true; k = 1; } : traverserSpec)*
        -> ^(TRAVERSER traverserName traverserLevel expression* traverserSpec*)
    ;

traverserName
    : COUNT | SUM | AVG | MAX | MIN | ALL | ANY | IS_FIRST | IS_LAST | FIRST | LAST | NEXT
    | PREV | CAT | MAP
    ;

traverserLevel
    : IDENT (LPAREN expression RPAREN)? -> ^(IDENT ^(CALLARGS expression)?)
    ;

traverserSpec
    : (WHERE | WHILE)^ LPAREN! expression RPAREN!
    | (FROM | TO)^ LPAREN! position RPAREN!
    | FORWARDS
    | BACKWARDS
    ;

position : CURRENT | FIRST | LAST | NEXT | PREV ;

constExpr
    : MINUS constant -> ^(CONST ^(MINUS constant))
    | PLUS constant -> ^(CONST ^(PLUS constant))
    | constant -> ^(CONST constant)
    ;

constant
    : INTEGER -> ^(INT_T INTEGER)
    | STRING -> ^(STRING_T STRING)
    | RELTIME -> ^(RELTIME_T RELTIME)
    | TRUE -> ^(BOOL_T TRUE)
    | FALSE -> ^(BOOL_T FALSE)
    | DATE RELTIME? -> ^(ABSTIME_T DATE RELTIME?)
    | VOID_INT | VOID_STRING | VOID_RELTIME | VOID_ABSTIME | VOID_BOOL
    ;

// ---------------------------------------------------------------------------------------------
// Lexer

VARNAME : '%' IDCHAR+ '%' ;

IDENT
    : (LETTER | '_') IDCHAR*
        {
            Integer keyword = KEYWORDS.get(getText().toLowerCase(Locale.ENGLISH));
            if (keyword != null) $type = keyword;
        }
    ;

/* An integer, or a reltime (1:30) or the date of an abstime (01JAN2020) when followed by more. */
INTEGER
    : DIGIT+
      ( ':' DIGIT DIGIT { $type = RELTIME; }
      | LETTER LETTER LETTER DIGIT DIGIT (DIGIT DIGIT)? { $type = DATE; }
      )?
    ;

STRING : '"' (~('"' | '\\' | '\r' | '\n') | '\\' .)* '"' ;

CONDITIONAL : '#if' ;
ENDIF : '#endif' ;

LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
SEMI : ';' ;
DOT : '.' ;
ARROW : '->' ;
EQ : '=' ;
NE : '<>' ;
LE : '<=' ;
GE : '>=' ;
LT : '<' ;
GT : '>' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
SLASH : '/' ;

WS : (' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = 100; } ;

COMMENT : '/*' .* '*/' { $channel = 99; } ;

LINE_COMMENT : '//' ~('\r' | '\n')* { $channel = 99; } ;

/* Any other character, so that the parser reports it as a syntax error. */
STRAY : . ;

fragment DIGIT : '0'..'9' ;
fragment LETTER : 'a'..'z' | 'A'..'Z' ;
fragment IDCHAR : LETTER | DIGIT | '_' ;
