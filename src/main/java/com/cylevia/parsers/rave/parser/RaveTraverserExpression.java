/*
 * Represents a traverser call in a parsed rule, such as count, sum or first, applied either to a
 * referenced level or to a special traverser, with an optional scope, operand expressions and
 * where/while/from/to specifiers. The constructor resolves the traverser name through lookup,
 * turns an empty operand array into null, and binds the operands once with no ruleset. bind(ctx)
 * later binds operands, level and scope against the real ruleset and binds the traverser again.
 * The node cannot be evaluated directly. Scope dependency and tree walking take the special
 * traverser's operands in place of the level.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;

import org.antlr.runtime.tree.Tree;

/**
 * An expression parse tree node.
 */
class RaveTraverserExpression extends RaveExpression {

	String _module;

	/**
	 * Reference to the traversed level. It may be null; toString reads it whenever there is no
	 * special traverser.
	 */
	RaveReferenceExpression _level;

	/**
	 * Optional scope expression; when no next/current/prev specifier applies, the scope dependency
	 * comes from it.
	 */
	RaveExpression _scope;

	/**
	 * Resolved once by lookup in the constructor; it supplies the canonical name, return type,
	 * voidiness, order requirement and operand binding.
	 */
	RaveTraverser _traverser;

	/**
	 * Operand expressions; the constructor stores null instead of an empty array, so the other
	 * methods test for null.
	 */
	RaveExpression[] _exprs;

	/**
	 * Specifiers in source order; toString appends them after the closing parenthesis, and
	 * traverseTree visits their conditions.
	 */
	RaveTraverserSpec[] _specs;

	/**
	 * When non-null, this replaces the level: toString prints it instead, and scope dependency is
	 * taken from the operands.
	 */
	String _specialTraverser;

	boolean _backwards = false;

	private int _dir;

	/**
	 * Returns the canonical lower-case name fixed in lookup, not the source spelling, because
	 * lookup matches names case-insensitively.
	 */
	@Override
	public String getBuiltinFunctionName() {
		return _traverser.name;
	}

	@Override
	public String getTypeName() {
		return "Traverser";
	}

	/**
	 * With a special traverser, the dependency of the first operand is combined with that of each
	 * later operand through combineScopesDependencies; with no operands the result is null.
	 */
	@Override
	public RaveLevel getScopeDependency(final RulesetInstance ctx, final boolean getScope) {
		if (_specialTraverser != null) {

			if (_exprs != null && _exprs.length > 0) {
				RaveLevel dependency = _exprs[0].getScopeDependency(ctx, getScope);

				for (int i = 1; i < _exprs.length; i++) {
					combineScopesDependencies(dependency, _exprs[i].getScopeDependency(ctx, getScope), getScope);
				}

				return dependency;
			}

			return null;
		}

		// For a non-scope query, a next, current or prev specifier ties the result to the
		// traversed level itself, so the level's referenced definition is returned, or null when
		// there is no level.
		if (!getScope) {
			for (RaveTraverserSpec spec : _specs) {
				if (spec.childDependency()) {
					if (_level == null)
						return null;

					return (RaveLevel) _level.getReferencedDefinition(ctx);
				}
			}
		}

		// Otherwise the dependency follows the scope expression, and a traverser without a scope
		// has none.
		if (_scope == null)
			return null;

		return _scope.getScopeDependency(ctx, getScope);
	}

	/**
	 * Maps a traverser keyword, matched case-insensitively, to an anonymous RaveTraverser
	 * configured through overrides. haveExpr says whether operands are expected, isVoidy fixes
	 * voidiness, requiresOrder returning false marks order-free traversers, and bind checks the
	 * operands. Any other name throws IllegalArgumentException naming it.
	 */
	static RaveTraverser lookup(final String name) {
		if (name.equalsIgnoreCase("count")) {
			// Returns Int, takes no operand, is never voidy and needs no order, so bind lets it
			// traverse a level that refers to a transform.
			return new RaveTraverser("count", DataType.Int) {

				@Override
				boolean haveExpr() {
					return false;
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return false;
				}

				@Override
				public boolean requiresOrder() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("is_first")) {
			// Returns Bool without operands; voidiness and order requirement keep the
			// RaveTraverser defaults, so bind rejects transforms only if that default requires
			// order.
			return new RaveTraverser("is_first", DataType.Bool) {

				@Override
				boolean haveExpr() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("is_last")) {
			return new RaveTraverser("is_last", DataType.Bool) {

				@Override
				boolean haveExpr() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("cat")) {
			return new RaveTraverser("cat", DataType.String) {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("any")) {
			// Its bind passes Bool to assertOneOfType over the operands; it is never voidy and is
			// order-free.
			return new RaveTraverser("any", DataType.Bool) {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.assertOneOfType(DataType.Bool, ctx, exprs);
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return false;
				}

				@Override
				public boolean requiresOrder() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("all")) {
			return new RaveTraverser("all", DataType.Bool) {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.assertOneOfType(DataType.Bool, ctx, exprs);
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return false;
				}

				@Override
				public boolean requiresOrder() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("first")) {
			// No fixed return type is given here; bind uses bindToReturnOne, and isVoidy answers
			// true whatever the operand voidiness.
			return new RaveTraverser("first") {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.bindToReturnOne(parent, ctx, exprs);
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return true;
				}
			};
		} else if (name.equalsIgnoreCase("last")) {
			return new RaveTraverser("last") {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.bindToReturnOne(parent, ctx, exprs);
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return true;
				}
			};
		} else if (name.equalsIgnoreCase("next")) {
			return new RaveTraverser("next") {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.bindToReturnOne(parent, ctx, exprs);
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return true;
				}
			};
		} else if (name.equalsIgnoreCase("prev")) {
			return new RaveTraverser("prev") {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.bindToReturnOne(parent, ctx, exprs);
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return true;
				}
			};
		} else if (name.equalsIgnoreCase("sum")) {
			// Binds like first, but is never voidy and needs no order.
			return new RaveTraverser("sum") {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.bindToReturnOne(parent, ctx, exprs);
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return false;
				}

				@Override
				public boolean requiresOrder() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("avg")) {
			return new RaveTraverser("avg") {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.bindToReturnOne(parent, ctx, exprs);
				}

				@Override
				Boolean isVoidy(final Boolean[] operands) {
					return false;
				}

				@Override
				public boolean requiresOrder() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("max")) {
			// Unlike sum, it does not override isVoidy, so voidiness comes from the RaveTraverser
			// default.
			return new RaveTraverser("max") {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.bindToReturnOne(parent, ctx, exprs);
				}

				@Override
				public boolean requiresOrder() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("min")) {
			return new RaveTraverser("min") {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {
					this.bindToReturnOne(parent, ctx, exprs);
				}

				@Override
				public boolean requiresOrder() {
					return false;
				}
			};
		} else if (name.equalsIgnoreCase("map")) {
			// Returns Leg; its bind is empty, so its operands get no type check here.
			return new RaveTraverser("map", DataType.Leg) {

				@Override
				boolean haveExpr() {
					return true;
				}

				@Override
				void bind(final RaveObject parent, final RulesetInstance ctx, final RaveExpression[] exprs) {

				}

				@Override
				public boolean requiresOrder() {
					return false;
				}
			};
		}

		throw new IllegalArgumentException("Traverser '" + name + "' was not found");
	}

	/**
	 * where and while carry a condition expression, and that constructor sets condType to 0.
	 */
	static RaveTraverserSpec lookupSpec(final String name, final RaveExpression cond) {
		if (name.equalsIgnoreCase("where")) {
			return new RaveTraverserSpec("where", cond) {
			};
		} else if (name.equalsIgnoreCase("while")) {
			return new RaveTraverserSpec("while", cond) {
			};
		}

		throw new IllegalArgumentException("Traverser specifier '" + name + "' is not valid.");
	}

	/**
	 * from and to carry a position token type and no condition.
	 */
	static RaveTraverserSpec lookupSpec(final String name, final int specialType) {
		if (name.equalsIgnoreCase("from")) {
			return new RaveTraverserSpec("from", specialType) {
			};
		} else if (name.equalsIgnoreCase("to")) {
			return new RaveTraverserSpec("to", specialType) {
			};
		}

		throw new IllegalArgumentException("Traverser specifier '" + name + "' is not valid.");
	}

	/**
	 * Create a traverser expression.
	 * 
	 * @param traverser
	 *            The traverser name.
	 * @param level
	 *            The traversed level.
	 * @param scope
	 *            The scope expression.
	 * @param specialTraverser
	 *            The special traverser, if any.
	 * @param exprs
	 *            The traverser operands.
	 * @param specs
	 *            The traverser specifiers.
	 * @param dir
	 *            The traversal direction.
	 */
	public RaveTraverserExpression(final Tree t, final RaveDefinition context,
			final String traverser, final RaveReferenceExpression level, final RaveExpression scope, final String specialTraverser,
			final RaveExpression[] exprs, final RaveTraverserSpec[] specs, final int dir) {
		// All fields are set before the traverser's early bind with a null ruleset. A name unknown
		// to lookup throws before any field is assigned.
		super(t, context);

		this._traverser = lookup(traverser);
		setName(_traverser.name);

		this._scope = scope;
		this._exprs = exprs;
		// A null array would throw NullPointerException here; an empty one becomes null.
		if (this._exprs.length == 0)
			this._exprs = null;
		this._level = level;
		this._specs = specs;
		this._specialTraverser = specialTraverser;
		this._dir = dir;

		// Bind expressions

		_traverser.bind(this, null, this._exprs);
	}

	/**
	 * Example: sum over level text leg with scope s, one operand x and one where(c) specifier
	 * prints "sum(leg(s), x) where(c)".
	 */
	@Override
	public String toString() {
		String s = _traverser.name + "(";

		if (_specialTraverser != null)
			s += _specialTraverser;
		else
			s += _level.toString();

		if (_scope != null)
			s += "(" + _scope + ")";

		if (_exprs != null) {
			for (final RaveExpression e : _exprs) {
				s += ", " + e;
			}
		}

		s += ")";

		if (_specs != null) {
			for (final RaveTraverserSpec spec : _specs) {
				s += " " + spec.toString();
			}
		}

		return s;
	}

	/**
	 * Gathers each operand's voidiness, where null means unknown, and lets the traverser decide;
	 * with no operands it passes an empty array, so count, for example, still reports false.
	 */
	@Override
	public Boolean isVoidy(final RulesetInstance ctx) {
		if (_exprs == null || _exprs.length == 0)
			return _traverser.isVoidy(new Boolean[0]);

		final Boolean[] operands = new Boolean[_exprs.length];

		for (int i = 0; i < _exprs.length; i++) {
			operands[i] = _exprs[i].isVoidy(ctx);
		}

		return _traverser.isVoidy(operands);
	}

	/**
	 * Delegates to the traverser, which receives this node together with the ruleset.
	 */
	@Override
	public DataType getReturnType(final RulesetInstance ctx) {
		return _traverser.getReturnType(this, ctx);
	}

	@Override
	public Object eval(final EvaluationContext stack) throws RaveException {
		throw new RaveEvaluationException("Traversers can not be evaluated");
	}

	/**
	 * Binds operands, then the level, then the scope. Combining results with &= still binds and
	 * reports every part after an earlier failure. The result is false if any part failed.
	 */
	@Override
	public boolean bind(final RulesetInstance ctx) throws RaveException {
		boolean rv = true;

		if (_exprs != null) {
			for (final RaveExpression e : _exprs) {
				rv &= e.bind(ctx);
			}
		}

		if (_level != null) {
			rv &= _level.bind(ctx);

			// Traversers that keep the order requirement, such as first, next or is_last, reject a
			// level whose definition is a RaveTransform. The check only runs while binding has
			// succeeded so far.
			if (rv && _traverser.requiresOrder() && (_level.getReferencedDefinition(ctx) instanceof RaveTransform)) {
				_level.addError("The '" + _traverser.name + "' traverser can not accept transforms");
				rv = false;
			}
		}

		if (_scope != null) {
			rv &= _scope.bind(ctx);
		}

		// Binds again with the real ruleset, after the operands are bound.
		_traverser.bind(this, ctx, _exprs);

		return rv;
	}

	/**
	 * Visits children in this order: special-traverser operands or the level, then the scope, then
	 * the operands, then each specifier condition. Each child is invoked, checked with stop and
	 * walked at level + 1, and a stop ends the rest of this node's walk.
	 */
	@Override
	public void traverseTree(final RulesetInstance ctx, final int level, final TreeAction ta) {
		if (_specialTraverser != null) {
			if (_exprs != null) {
				for (final RaveExpression e : _exprs) {
					ta.invoke(level, this, e);
					if (ta.stop(level, this, e)) {
						return;
					}
					e.traverseTree(ctx, level + 1, ta);
				}
			}
		} else {
			if (_level != null) {
				ta.invoke(level, this, _level);
				if (ta.stop(level, this, _level)) {
					return;
				}
				_level.traverseTree(ctx, level + 1, ta);
			}
		}

		if (_scope != null) {
			ta.invoke(level, this, _scope);
			if (ta.stop(level, this, _scope)) {
				return;
			}
			_scope.traverseTree(ctx, level + 1, ta);
		}

		if (_exprs != null) {
			for (final RaveExpression e : _exprs) {
				ta.invoke(level, this, e);
				if (ta.stop(level, this, e)) {
					return;
				}
				e.traverseTree(ctx, level + 1, ta);
			}
		}

		if (_specs != null) {
			for (final RaveTraverserSpec s : _specs) {
				// from and to specifiers have no condition and are skipped.
				if (s.cond != null) {
					ta.invoke(level, this, s.cond);
					if (ta.stop(level, this, s.cond)) {
						return;
					}
					s.cond.traverseTree(ctx, level + 1, ta);
				}
			}
		}
	}
}
