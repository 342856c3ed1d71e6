package com.cylevia.parsers.codegen;

import java.io.InputStream;

/**
 * Interface for generating source code of via a template.
 */
public interface ITemplatedGenerator {

	/**
	 * Sets the template used when generating the source code.
	 *
	 * @param template The input stream for the template file to use
	 */
	public void setTemplate(InputStream template);

}
