/*
 * Records each reported error as one string, so tests can compare the whole list at once.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ICompilationUnit;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;
import java.util.List;

/** Test helper: keeps every error as "file(line): message" with the file's base name. */
public class CollectingErrorHandler implements RaveCodeModel.IErrorHandler {
    public final List<String> errors = new ArrayList<String>();

    @Override
    public void addError(ICompilationUnit unit, RaveException er) {
        // The file part is the base name of a parser exception's file, and the text "null" for any
        // other exception or for one without a file name.
        String file = er instanceof RaveParserException && ((RaveParserException) er).getFileName() != null
                ? new java.io.File(((RaveParserException) er).getFileName()).getName() : null;
        errors.add(file + "(" + er.getLine() + "): " + er.getMessage());
    }

    /**
     * Left empty, so errors stay in the list until a test clears it.
     */
    @Override
    public void clearErrors(ICompilationUnit unit) {
    }
}
