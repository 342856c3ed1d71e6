/*
 * Error handler that silently discards every error and ignores every clear request. Both interface
 * methods have empty bodies, so it suits callers that want parsing without any diagnostics.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ICompilationUnit;
import com.cylevia.parsers.parser.RaveException;

/**
 * Pushes all errors to null.
 * 
 */
public class NullErrorHandler implements RaveCodeModel.IErrorHandler {

    /**
     * Holds no state, so every instance behaves the same.
     */
    public NullErrorHandler() {
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveCodeModel.IErrorHandler#addError(com.cylevia.parsers.parser.ICompilationUnit,
     *      com.cylevia.parsers.parser.RaveException)
     */
    @Override
	public void addError(ICompilationUnit mod, RaveException err) {
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveCodeModel.IErrorHandler#clearErrors(com.cylevia.parsers.parser.ICompilationUnit)
     */
    @Override
	public void clearErrors(ICompilationUnit mod) {
    }
}
