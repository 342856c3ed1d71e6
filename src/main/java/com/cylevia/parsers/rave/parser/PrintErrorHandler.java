/*
 * Error handler that prints each error as a single line to a print stream, standard error by
 * default. It keeps no record of errors, so clearing has nothing to do.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ICompilationUnit;
import com.cylevia.parsers.parser.RaveException;

import java.io.PrintStream;

/**
 * Prints all errors to a printstream.
 * 
 */
public class PrintErrorHandler implements RaveCodeModel.IErrorHandler {

    /**
     * Target stream, fixed at construction and used for every error.
     */
    private PrintStream stream;

    public PrintErrorHandler() {
        this(System.err);
    }

    public PrintErrorHandler(PrintStream stream) {
        this.stream = stream;
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveCodeModel.IErrorHandler#addError(com.cylevia.parsers.parser.ICompilationUnit,
     *      com.cylevia.parsers.parser.RaveException)
     */
    @Override
	public void addError(ICompilationUnit mod, RaveException err) {
        // Each line reads file(line): message, for example a.rave(12): Syntax error at 'x'. A null
        // message prints as the text null.
        int l = err.getLine();
        String s = err.getFileName();
        String errm = err.getMessage();
        if (errm != null && errm.contains("NullPointerException")) {
            stream.println(s + "(" + l + "): " + errm);
        } else {
            stream.println(s + "(" + l + "): " + errm);
        }
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveCodeModel.IErrorHandler#clearErrors(com.cylevia.parsers.parser.ICompilationUnit)
     */
    @Override
	public void clearErrors(ICompilationUnit mod) {
    }
}
