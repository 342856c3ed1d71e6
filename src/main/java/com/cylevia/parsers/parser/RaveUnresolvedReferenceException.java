package com.cylevia.parsers.parser;

import com.cylevia.parsers.rave.parser.RaveObject;

/**
 * This objects gets thrown when the parser finds a reference to an object that was not found.
 */
public class RaveUnresolvedReferenceException extends RaveParserException
{
    private static final long serialVersionUID = 2307151764277087371L;

    /**
     * Used when no file or object context is available for the message.
     */
    public RaveUnresolvedReferenceException(String referencedObject)
    {
        super("Reference to '" + referencedObject + "' was not resolved.");
    }

    /**
     * Carries the file and object where the unresolved reference appears, so the error can be
     * located.
     */
    public RaveUnresolvedReferenceException(String fileName, RaveObject object, String referencedObject)
    {
        super(fileName, object, "Reference to '" + referencedObject + "' was not resolved.");
    }
}
