/*
 * Represents a unary not, minus or plus applied to one operand. The operand type is checked when
 * the node is built and checked again at bind while it is still unknown; the check fixes the
 * result type. Evaluation negates a Boolean, a Reltime or a Long, or passes a plus operand through
 * unchanged. Types left unknown defer errors until bind, and eval refuses to run with them.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

/**
 * An expression parse tree node.
 */
class RaveUnaryOperatorExpression extends RaveExpression {
	/**
	 * A raveParser token type; only NOT, MINUS and PLUS are handled.
	 */
	private int _op;

	/**
	 * Stays Unknown until updateTypes handles one of the three operators.
	 */
	private DataType _rt = DataType.Unknown;

	private RaveExpression _o;

	/**
	 * The last operand type computed; while it is Unknown, bind retries the check.
	 */
	private DataType _ot;

	/**
	 * Create an expression.
	 * 
	 * @param op
	 *            The operator.
	 * @param o
	 *            The operand expression.
	 * @throws RaveParserException
	 *             When the operator does not support the operand type.
	 */
	public RaveUnaryOperatorExpression(Tree t, final RaveDefinition context, final int op, final RaveExpression o) throws RaveParserException {
		super(t, context);

		this._op = op;
		this._o = o;

		// Rejects mismatches such as not on an Int when the node is built. An Unknown operand type
		// passes here and is checked again at bind.
		updateTypes(null);

		setName(opToString(this._op));
	}

	@Override
	public DataType getReturnType(final RulesetInstance ctx) {
		return _rt;
	}

	@Override
	public RaveLevel getScopeDependency(final RulesetInstance ctx, final boolean getScope) {
		if (_o == null)
			return null;
		return _o.getScopeDependency(ctx, getScope);
	}

	@Override
	public Boolean isVoidy(final RulesetInstance ctx) {
		if (_o == null)
			return null;

		return _o.isVoidy(ctx);
	}

	/**
	 * NOT accepts Bool or Unknown and yields Bool. MINUS and PLUS accept RelTime, Int or Unknown
	 * and yield the operand type, so -x with x an Int is an Int. not applied to a String throws
	 * RaveParserException.
	 */
	private void updateTypes(final RulesetInstance ctx) throws RaveParserException {
		this._ot = _o.getReturnType(ctx);

		switch (_op) {
		case raveParser.NOT:
			if ((_ot != DataType.Bool) && (_ot != DataType.Unknown))
				throw new RaveParserException(getFileName(), this, "Operator " + opToString(_op) + " not supported for operand type " + _ot);
			_rt = DataType.Bool;
			break;

		case raveParser.MINUS:
		case raveParser.PLUS:
			if ((_ot != DataType.RelTime) && (_ot != DataType.Int) && (_ot != DataType.Unknown))
				throw new RaveParserException(getFileName(), this, "Operator " + opToString(_op) + " not supported for operand type " + _ot);
			_rt = _ot;
			break;
		}

	}

	@Override
	public boolean bind(final RulesetInstance ctx) throws RaveException {

		final boolean operandBound = _o.bind(ctx);

		// The types are recomputed only while the operand type is still unknown.
		if (_ot == DataType.Unknown)
			updateTypes(ctx);

		return operandBound;
	}

	@Override
	public String toString() {
		return opToString(_op) + " " + _o.toString();
	}

	@Override
	public Object eval(final EvaluationContext scope) throws RaveException {
		// Refuses to evaluate when bind did not resolve the operand type.
		if (_ot == DataType.Unknown)
			throw new RaveEvaluationException("Data type not known for operands");

		switch (_op) {
		case raveParser.NOT:
			return !(Boolean) _o.eval(scope);

		case raveParser.PLUS:
			if ((_rt == DataType.RelTime) || (_rt == DataType.Int))
				return _o.eval(scope);
			break;

		case raveParser.MINUS:
			if (_rt == DataType.RelTime) {
				final Reltime rt = (Reltime) _o.eval(scope);
				// Builds a new Reltime from the negated minutes, so 90 minutes becomes -90. Int
				// operands are evaluated as Long.
				return new Reltime(-rt.totalMinutes);
			} else {
				if (_rt == DataType.Int)
					return -((Long) _o.eval(scope));
			}
			break;
		}

		// Reached when the operator or type matches no branch above.
		throw new RaveEvaluationException("Operator " + opToString(_op) + " not evaluable for type " + _ot);
	}

	@Override
	public void traverseTree(final RulesetInstance ctx, final int level, final TreeAction ta) {
		if (_o != null) {
			ta.invoke(level, this, _o);
			if (ta.stop(level, this, _o)) {
				return;
			}
			// The operand is walked at the same level value that this node received.
			_o.traverseTree(ctx, level, ta);
		}
	}

	@Override
	public int getOperandCount() {
		return 1;
	}
}
