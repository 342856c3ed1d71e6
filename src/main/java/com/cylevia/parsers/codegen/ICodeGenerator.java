package com.cylevia.parsers.codegen;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface for generating source code files.
 */
public interface ICodeGenerator {

	/**
	 * Returns <code>true</code> if code generation is supported for
	 * <code>src</code>.
	 * 
	 * @param src the source object to check if will generate for.
	 * @return <code>true</code> if code correctly codegen can be done for
	 *         the specified source object.
	 */
	public boolean canGenerate(Object src);

	/**
	 * Generates code for the specified source conforming to a the code
	 * generators model and requirements.
	 * 
	 * @param out output stream to write the generated code to.
	 * @param src input source object to generate code for.
	 * @param progress optional progress monitor to allow for progress
	 *            monitoring and cancel.
	 */
	public void generate(OutputStream out, Object src, IProgressMonitor progress)
			throws IOException,	RaveCodeGenerationException;

}
