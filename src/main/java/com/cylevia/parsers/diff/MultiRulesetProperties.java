package com.cylevia.parsers.diff;

import com.cylevia.parsers.diff.RulesetCollectionDifference.ProductCollectionDifference;
import com.cylevia.parsers.diff.RulesetDifference.ProductDifference;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.rave.parser.DataType;
import com.cylevia.parsers.rave.parser.RaveCodeModel;
import com.cylevia.parsers.rave.parser.RaveCompilationUnit;
import com.cylevia.parsers.rave.parser.RaveDefinition;
import com.cylevia.parsers.rave.parser.RaveExpression;
import com.cylevia.parsers.rave.parser.RaveObject;
import com.cylevia.parsers.rave.parser.Ruleset;
import com.cylevia.parsers.rave.parser.RulesetInstance;
import com.cylevia.parsers.rave.parser.RulesetInstance.ModuleListType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles the comparance and diff handling of static Rave code properties that
 * differs or are differing between productions of <code>RulesetInstances</code>.
 * Properties that can change based on the active values set on environment keys
 * in a <code>Ruleset</code> are handled by this class and produce diff results
 * as well as comparison results.
 */
public class MultiRulesetProperties {

	/**
	 * Base model used by the RulesetDifference overloads; the Ruleset overloads ignore it.
	 */
	private RaveCodeModel codeModel;

	public MultiRulesetProperties(RaveCodeModel codeModel) {
		this.codeModel = codeModel;
	}

	/**
	 * Get the comparative return type for the the provided object and base
	 * ruleset.
	 */
	public RulesetDifference<DataType> getReturnTypes(RaveObject obj) {
		try {
			// The checked RaveException is rethrown unchecked with no message or cause, so the
			// original error detail is lost here and in every public method below.
			return new RulesetDifference<DataType>(returnTypesComparer(obj), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative return type for the the provided object and the
	 * provided ruleset.
	 */
	public ProductDifference<DataType> getReturnTypes(Ruleset rst, RaveObject obj) {
		try {
			return new ProductDifference<DataType>(returnTypesComparer(obj), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative reference for the the provided reference and base
	 * ruleset.
	 */
	public RulesetDifference<RaveObject> resolveReference(RaveExpression ref) {
		try {
			return new RulesetDifference<RaveObject>(resolverComparer(ref), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative reference for the the provided reference and the
	 * provided production.
	 */
	public ProductDifference<RaveObject> resolveReference(Ruleset rst, RaveExpression ref) {
		try {
			return new ProductDifference<RaveObject>(resolverComparer(ref), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative definition path for the the provided reference and
	 * base ruleset.
	 */
	public RulesetDifference<String> getDefinitionName(RaveExpression ref) {
		try {
			return new RulesetDifference<String>(definitionNameComparer(ref), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative definition path for the the provided reference and
	 * the provided production.
	 */
	public ProductDifference<String> getDefinitionName(Ruleset rst, RaveExpression ref) {
		try {
			return new ProductDifference<String>(definitionNameComparer(ref), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative reference existence for the the provided reference
	 * and base ruleset.
	 */
	public RulesetDifference<Boolean> exists(RaveExpression ref) {
		try {
			return new RulesetDifference<Boolean>(referenceExistenceComparer(ref), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative reference existence for the the provided reference
	 * and the provided production.
	 */
	public ProductDifference<Boolean> exists(Ruleset rst, RaveExpression ref) {
		try {
			return new ProductDifference<Boolean>(referenceExistenceComparer(ref), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative module existence for the the provided parsed module
	 * and base ruleset.
	 */
	public RulesetDifference<Boolean> exists(RaveCompilationUnit runit) {
		try {
			return new RulesetDifference<Boolean>(moduleExistenceComparer(runit), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative module existence for the the provided parsed module
	 * and the provided production.
	 */
	public ProductDifference<Boolean> exists(Ruleset rst, RaveCompilationUnit runit) {
		try {
			return new ProductDifference<Boolean>(moduleExistenceComparer(runit), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative module list for the the provided type for the base
	 * ruleset.
	 */
	public RulesetCollectionDifference<RaveCompilationUnit> getModules(ModuleListType type) {
		try {
			return new RulesetCollectionDifference<RaveCompilationUnit>(modulesComparer(type), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative module list for the the provided type for the the
	 * provided production.
	 */
	public ProductCollectionDifference<RaveCompilationUnit> getModules(Ruleset rst, ModuleListType type) {
		try {
			return new ProductCollectionDifference<RaveCompilationUnit>(modulesComparer(type), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative module name list for the the provided type for the
	 * base ruleset.
	 */
	public RulesetCollectionDifference<String> getModuleNames(ModuleListType type) {
		try {
			return new RulesetCollectionDifference<String>(moduleNamesComparer(type), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative module name list for the the provided type for the
	 * the provided production.
	 */
	public ProductCollectionDifference<String> getModuleNames(Ruleset rst, ModuleListType type) {
		try {
			return new ProductCollectionDifference<String>(moduleNamesComparer(type), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}

	}

	/**
	 * Get the comparative list of definitions accessible from the provided root
	 * module for the base ruleset.
	 */
	public RulesetCollectionDifference<RaveDefinition> getDefinitions(RaveCompilationUnit rootModule,
			boolean includeRedefinitions) {
		try {
			return new RulesetCollectionDifference<RaveDefinition>(definitionsComparer(rootModule,
					includeRedefinitions), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative list of definitions accessible from the provided root
	 * module for the the provided production.
	 */
	public ProductCollectionDifference<RaveDefinition> getDefinitions(Ruleset rst, RaveCompilationUnit rootModule,
			boolean includeRedefinitions) {
		try {
			return new ProductCollectionDifference<RaveDefinition>(definitionsComparer(rootModule,
					includeRedefinitions), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative list of Rave globals for the base ruleset.
	 */
	public RulesetCollectionDifference<RaveDefinition> getGlobals() {
		try {
			return new RulesetCollectionDifference<RaveDefinition>(globalDefinitionsComparer(), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative list of Rave globals for the provided production.
	 */
	public ProductCollectionDifference<RaveDefinition> getGlobals(Ruleset rst) {
		try {
			return new ProductCollectionDifference<RaveDefinition>(globalDefinitionsComparer(), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative list of dependant definitions for the provided object
	 * base ruleset.
	 */
	public RulesetCollectionDifference<RaveDefinition> getDependencies(RaveExpression ref, boolean deep,
			RaveDefinitionFilter filter) {
		try {
			return new RulesetCollectionDifference<RaveDefinition>(dependenciesComparer(ref, deep, filter), codeModel, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Get the comparative list of dependant definitions for the provided object
	 * the provided production
	 */
	public ProductCollectionDifference<RaveDefinition> getDependencies(Ruleset rst, RaveExpression ref, boolean deep,
			RaveDefinitionFilter filter) {
		try {
			return new ProductCollectionDifference<RaveDefinition>(dependenciesComparer(ref, deep, filter), rst, true);
		} catch (RaveException ex) {
			throw new RuntimeException();
		}
	}

	/**
	 * Specific comparers for property types
	 */

	private RulesetComparer<DataType> returnTypesComparer(final RaveObject obj) {
		return new RulesetComparer<DataType>() {
			public DataType getComparableProperty(RulesetInstance ri) {
				try {
					// An object that cannot bind to this instance has no comparable type, so null
					// marks it as absent in that production.
					if (!obj.bind(ri)) {
						return null;
					}
				} catch (RaveException e) {
					/* Swallow, the return type is resolved regardless */
				}
				// A reference that bound but points nowhere has no meaningful return type and
				// yields null instead.
				if (obj instanceof RaveExpression && ((RaveExpression) obj).isReference()
						&& ((RaveExpression) obj).isInvalid()) {
					return null;
				} else {
					return obj.getReturnType(ri);
				}
			}
		};
	}

	private RulesetComparer<RaveObject> resolverComparer(final RaveExpression ref) {
		return new RulesetComparer<RaveObject>() {
			public RaveObject getComparableProperty(RulesetInstance ri) throws RaveException {
				try {
					// The bind outcome is ignored; resolution itself decides whether the reference
					// exists in this instance.
					ref.bind(ri);
				} catch (RaveException e) {
					/*
					 * Swallow, the getReferencedDefinition will provide Rave
					 * exception
					 */
				}
				return ref.getReferencedDefinition(ri);
			}
		};
	}

	private RulesetComparer<String> definitionNameComparer(final RaveExpression ref) {
		return new RulesetComparer<String>() {
			public String getComparableProperty(RulesetInstance ri) throws RaveException {
				try {
					ref.bind(ri);
				} catch (RaveException e) {
					/*
					 * Swallow, the getReferencedDefinition will provide Rave
					 * exception
					 */
				}
				RaveObject def = ref.getReferencedDefinition(ri);

				// References resolving to non-definitions, or to nothing, compare as a null name.
				if (def instanceof RaveDefinition) {
					return ((RaveDefinition) def).getQualifiedName(ri);
				} else {
					return null;
				}
			}
		};
	}

	private RulesetComparer<Boolean> referenceExistenceComparer(final RaveExpression ref) {
		return new RulesetComparer<Boolean>() {
			public Boolean getComparableProperty(RulesetInstance ri) throws RaveException {
				try {
					ref.bind(ri);
				} catch (RaveException e) {
					/*
					 * Swallow, the getReferencedDefinition will provide Rave
					 * exception
					 */
				}
				// A reference that fails to resolve yields false rather than an exception only
				// when getReferencedDefinition returns null; a thrown RaveException still reaches
				// the comparer's caller.
				if (ref.getReferencedDefinition(ri) != null) {
					return true;
				} else {
					return false;
				}
			}
		};
	}

	private RulesetComparer<Boolean> moduleExistenceComparer(final RaveCompilationUnit runit) {
		return new RulesetComparer<Boolean>() {
			public Boolean getComparableProperty(RulesetInstance ri) throws RaveException {
				// Module existence is decided purely by name, so a module of the same name in
				// another instance counts as present.
				if (ri.getCompilationUnit(runit.getName()) != null) {
					return true;
				} else {
					return false;
				}
			}
		};
	}

	private RulesetComparer<Iterable<RaveCompilationUnit>> modulesComparer(final ModuleListType type) {
		return new RulesetComparer<Iterable<RaveCompilationUnit>>() {
			public Iterable<RaveCompilationUnit> getComparableProperty(RulesetInstance ri) throws RaveException {
				return Arrays.asList(ri.getModules(type));
			}
		};
	}

	private RulesetComparer<Iterable<String>> moduleNamesComparer(final ModuleListType type) {
		return new RulesetComparer<Iterable<String>>() {
			public Iterable<String> getComparableProperty(RulesetInstance ri) throws RaveException {
				List<String> names = new LinkedList<String>();
				for (RaveCompilationUnit cn : ri.getModules(type)) {
					names.add(cn.getName());
				}
				return names;
			}
		};
	}

	private RulesetComparer<Iterable<RaveDefinition>> definitionsComparer(final RaveCompilationUnit rootModule,
			final boolean includeRedefinitions) {
		return new RulesetComparer<Iterable<RaveDefinition>>() {
			public Iterable<RaveDefinition> getComparableProperty(RulesetInstance ri) throws RaveException {
				RaveDefinition[] defs = ri.getDefinitions(rootModule, includeRedefinitions);
				// A null definitions array is passed on as null so the difference can tell it
				// apart from an empty module.
				if (defs == null) {
					return null;
				} else {
					return Arrays.asList(defs);
				}
			}
		};
	}

	private RulesetComparer<Iterable<RaveDefinition>> globalDefinitionsComparer() {
		return new RulesetComparer<Iterable<RaveDefinition>>() {
			public Iterable<RaveDefinition> getComparableProperty(RulesetInstance ri) throws RaveException {
				return Arrays.asList(ri.getGlobals());
			}
		};
	}

	/**
	 * Collects the direct dependencies of def that pass the filter into refs and, when deep,
	 * recurses once per newly seen definition.
	 */
	private void fillDefinitionsArray(final ArrayList<RaveDefinition> taken, final ArrayList<RaveDefinition> refs,
			RaveDefinition def, RulesetInstance ri, RaveDefinitionFilter filter, boolean deep) {

		ArrayList<RaveObject> frefs = new ArrayList<RaveObject>();
		// Direct dependencies only; the recursion below supplies transitive ones.
		def.getDependencies(ri, false, RaveObject.TYPE_ANY, frefs);

		for (RaveObject o : frefs) {

			// Filtered-out definitions are still recursed into when deep, so their accepted
			// dependencies still appear.
			if (o instanceof RaveDefinition && (filter == null || filter.filter((RaveDefinition) o))) {
				refs.add((RaveDefinition) o);
			}
		}

		if (deep) {

			for (RaveObject o : frefs) {

				// The taken list stops cycles in the dependency graph; refs itself can hold the
				// same definition several times when it is reached through several paths.
				if (o instanceof RaveDefinition && !taken.contains(o)) {
					taken.add((RaveDefinition) o);
					fillDefinitionsArray(taken, refs, (RaveDefinition) o, ri, filter, deep);
				}
			}

		}

	}

	/**
	 * A definition filter allowing for the differences to be more focused to
	 * only contain accepted definitions. If no filter is given, no filtering is
	 * done.
	 */
	public interface RaveDefinitionFilter {
		public boolean filter(RaveDefinition def);
	}

	/**
	 * For a given <tt>ref</tt> and a defintion filter returns a list of the
	 * dependencies of the referenced definition that the filter accepts.
	 */
	private RulesetComparer<Iterable<RaveDefinition>> dependenciesComparer(final RaveExpression ref,
			final boolean deep, final RaveDefinitionFilter filter) {
		return new RulesetComparer<Iterable<RaveDefinition>>() {
			public Iterable<RaveDefinition> getComparableProperty(RulesetInstance ri) throws RaveException {

				ArrayList<RaveDefinition> refs = new ArrayList<RaveDefinition>();
				final ArrayList<RaveDefinition> taken = new ArrayList<RaveDefinition>();

				// Unlike the other comparers, a failing bind here throws to the caller, while a
				// false result gives an empty list.
				if (ref.bind(ri)) {

					RaveObject def = ref.getReferencedDefinition(ri);
					if (def instanceof RaveDefinition) {
						fillDefinitionsArray(taken, refs, (RaveDefinition) def, ri, filter, deep);
					}

				}

				return refs;
			}
		};
	}

}
