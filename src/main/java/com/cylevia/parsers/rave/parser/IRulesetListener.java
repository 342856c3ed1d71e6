/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.cylevia.parsers.rave.parser;

public interface IRulesetListener
{
}
