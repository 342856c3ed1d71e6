package com.cylevia.parsers.codegen;

import com.cylevia.parsers.rave.parser.RaveObject;
import com.cylevia.parsers.rave.parser.Ruleset;

import java.util.LinkedList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/**
 * Contains utility methods for accessing the registered code generators.
 */
public final class CodeGeneration {

	/**
	 * Returns an instance of the requested code generator.
	 * 
	 * @param target the target file format to generate.
	 * @return an instance of the requested code generator or
	 *         <code>null</code> if the target file format is not supported.
	 */
	public static CodeGenerator getCodeGenerator(final String target) {
		// Passing a null ruleset disables the canGenerate check, so the first registered generator
		// whose target matches is returned.
		return getCodeGenerator(target, (Ruleset) null);
	}

	/**
	 * Descriptor pairing a generator instance with its registry attributes; name and file
	 * extension fall back to the target when missing or empty.
	 */
	public static class CodeGenerator {

		private ICodeGenerator codegen;
		private String name;
		private String target;
		private String ext;

		public String getTarget() {
			return this.target;
		}

		public String getName() {
			return this.name;
		}

		public String getFileExtension() {
			return this.ext;
		}

		public ICodeGenerator getImplementation() {
			return this.codegen;
		}

		CodeGenerator(ICodeGenerator codegen, String name, String target, String ext) {
			this.name = name;
			this.target = target;
			this.ext = ext;

			// A generator without a name attribute is shown under its target, e.g. target "xml"
			// gives name "xml".
			if (this.name == null || this.name.length() == 0) {
				this.name = this.target;
			}
			
			// Without a fileExtension attribute the target doubles as extension, so target "xml"
			// yields ".xml"-style output naming.
			if (this.ext == null || this.ext.length() == 0) {
				this.ext = this.target;
			}
			
			this.codegen = codegen;
		}

	}

	/**
	 * Lists every registered generator able to handle the given object; any other type than
	 * Ruleset or RaveObject skips the capability check and lists all generators with a target.
	 */
	public static CodeGenerator[] getCodeGenerators(final Object canGenerateFor) {
		Ruleset rst = null;
		RaveObject obj = null;

		if (canGenerateFor instanceof Ruleset) {
			rst = (Ruleset) canGenerateFor;
		}
		if (canGenerateFor instanceof RaveObject) {
			obj = (RaveObject) canGenerateFor;
		}

		LinkedList<CodeGenerator> generators = new LinkedList<CodeGenerator>();
		
		// Every call creates fresh generator instances through the extension registry; nothing is
		// cached between calls.
		final IExtensionPoint pt = Platform.getExtensionRegistry().getExtensionPoint("com.cylevia.rave.codegen");
		for (final IExtension ext : pt.getExtensions()) {
			for (final IConfigurationElement config : ext.getConfigurationElements()) {

				String tgt = config.getAttribute("target");
				// Elements without a target cannot be selected by name, so they are never offered.
				if (tgt == null || tgt.length() == 0) {
					continue;
				}
				
				try {
					final ICodeGenerator cg = (ICodeGenerator) config.createExecutableExtension("class");
					
					// A Ruleset that is also a RaveObject must pass both checks to be listed.
					if ((obj != null && !cg.canGenerate(obj)) ||
						(rst != null && !cg.canGenerate(rst))) 
						continue;
					
					generators.add(new CodeGenerator(cg, config.getAttribute("name"), tgt,
							config.getAttribute("fileExtension")));
				
				} catch (Throwable e) {
					// Any failure, including class loading errors and exceptions from canGenerate,
					// drops only this generator from the list.
					continue;
				}	
			}
		}
		
		// The array is empty, never null, when no generator qualifies.
		return generators.toArray(new CodeGenerator[generators.size()]);
	}
	
	/**
	 * Returns an instance of the requested code generator and data object. For a
	 * code generator to generate for a given ruleset it must be able to fully
	 * generate the description of the ruleset.
	 *
	 * @param target the target file format to generate.
	 * @param canGenerateFor the ruleset to generate for.
	 * @return an instance of the requested code generator or
	 *         <code>null</code> if the target file format is not supported
	 *         or if the code generator can't generate for this ruleset.
	 */
	public static CodeGenerator getCodeGenerator(final String target, final Ruleset canGenerateFor) {
		final IExtensionPoint pt = Platform.getExtensionRegistry().getExtensionPoint("com.cylevia.rave.codegen");
		for (final IExtension ext : pt.getExtensions()) {
			for (final IConfigurationElement config : ext.getConfigurationElements()) {

				String tgt = config.getAttribute("target");
				if (tgt == null || tgt.length() == 0) {
					continue;
				}
				
				// Target matching ignores case, and the first match that can generate wins, so
				// registry order decides between duplicates.
				if (tgt.equalsIgnoreCase(target)) {
					try {
						final ICodeGenerator cg = (ICodeGenerator) config.createExecutableExtension("class");
						if (canGenerateFor == null || cg.canGenerate(canGenerateFor)) {
							return new CodeGenerator(cg, config.getAttribute("name"), tgt,
									config.getAttribute("fileExtension"));
						}
					} catch (final CoreException ex) {
						// Only CoreException is caught here; a ClassCastException or an exception
						// thrown by canGenerate propagates to the caller.
						continue;
					}
				}
			}
		}
		
		// Null signals both an unknown target and a target whose generators all reject the
		// ruleset.
		return null;
	}
	
	/**
	 * Same lookup as the Ruleset overload but checks a single Rave object; a null object accepts
	 * the first matching target.
	 */
	public static CodeGenerator getCodeGenerator(final String target, final RaveObject canGenerateFor) {
		final IExtensionPoint pt = Platform.getExtensionRegistry().getExtensionPoint("com.cylevia.rave.codegen");
		for (final IExtension ext : pt.getExtensions()) {
			for (final IConfigurationElement config : ext.getConfigurationElements()) {

				String tgt = config.getAttribute("target");
				if (tgt == null || tgt.length() == 0) {
					continue;
				}
				
				if (tgt.equalsIgnoreCase(target)) {
					try {
						final ICodeGenerator cg = (ICodeGenerator) config.createExecutableExtension("class");
						if (canGenerateFor == null || cg.canGenerate(canGenerateFor)) {
							return new CodeGenerator(cg, config.getAttribute("name"), tgt,
									config.getAttribute("fileExtension"));
						}
					} catch (final CoreException ex) {
						continue;
					}
				}
			}
		}
		
		return null;
	}

}
