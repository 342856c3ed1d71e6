package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.util.Collection;

import org.antlr.runtime.tree.Tree;

/**
 * An expression consisting of a binary operator (like '+' or '*') with two
 * operands.
 */
class RaveBinaryOperatorExpression extends RaveExpression {

    /** The operator. */
    private int _op;
    
    /** The type of the entire expression - determined by operands and 'op'. */
    private DataType _rt = DataType.Unknown;
    
    /** The first operand. */
    private RaveExpression _o1;
    
    /** The type of the first operand. */
    private DataType _o1t;
    
    /** The second operand. */
    private RaveExpression _o2;
    
    /** The type of the second operand. */
    private DataType _o2t;
    
    /** 
     * Recursive operator changes cannot be done over a parenthesis.
     * This flag indicates that this expression stems from a parenthesis
     * block.
     */
    private boolean isParen = false;
        
    /**
     * Create an RaveBinaryOperatorExpression.
     * 
     * @param t tree node
     * @param context the enclosing definition
     * @param op operator type
     * @param o1 operand 1
     * @param o2 operand 2
     * @param isParen true if this expression stems from a parenthesis block
     * @throws RaveParserException
     */
    public RaveBinaryOperatorExpression(Tree t, RaveDefinition context, int op, RaveExpression o1, RaveExpression o2, boolean isParen) throws RaveParserException {
        super(t, context);
        // Must be set before the rearranging below, which reads rhs.isParen to decide whether a
        // right-hand chain may be rotated.
        this.isParen = isParen;
        _op = op;
        _o1 = o1;
        _o2 = o2;
        setName(RaveExpression.opToString(op));
                
        /* 
         * The parser nests operator chains to the left, so a right operand that is a
         * binary expression comes from a parenthesis and is left alone. A chain fixed to
         * the right is rearranged towards the left, adjusting the operators so that the
         * meaning is kept.
         */
        if (_o2 instanceof RaveBinaryOperatorExpression) {
            // Only a right operand that is itself a binary expression can be rotated; leaves and
            // other expression kinds keep the tree as parsed.
            RaveBinaryOperatorExpression rhs = (RaveBinaryOperatorExpression)_o2;
            
            if(rhs.isParen) {
                // A parenthesised right operand is a closed group, so rotating into it would
                // change what the expression means.
                return; //*Cannot* do any modification if rhs is from parenthesis.
            }
                    
            // Operators * and + may also trade places with an operator that opsEquivalent
            // groups with them, so mixed chains inside one group are rotated as well.
            if ((_op == rhs._op) || ((_op == raveParser.STAR || _op == raveParser.PLUS) && opsEquivalent(_op, rhs._op))) { 
                // Same or equivalent operators - just swap
                int o = _op;
                // The two operators trade places because after moveRhsToLhs the outer node's
                // operator applies to the old rhs's right operand, and the rhs node's operator to
                // this node's old left operand.
                _op = rhs._op;
                rhs._op = o;
                moveRhsToLhs();
            }
            else if (_op == raveParser.MINUS) {
                // The chain is not rotated here, only the inner operator is flipped. The
                // right-hand operand is kept as a nested child.
                if (rhs._op == raveParser.MINUS) { // (-)(-) is changed to (-)(+)
                    rhs._op = raveParser.PLUS;
                }
                else if (rhs._op == raveParser.PLUS) {   // (-)(+) is changed to (-)(-)
                    rhs._op = raveParser.MINUS;
                }
            }
            else if (_op == raveParser.SLASH || _op == raveParser.STAR) {
                // When the rhs operator is /, the outer operator becomes / and the rhs keeps
                // its / when it moves down into the left operand.
                if (rhs._op == raveParser.SLASH) {
                    _op = raveParser.SLASH;
                    moveRhsToLhs();
                }
                else if (rhs._op == raveParser.STAR && _op == raveParser.SLASH) {
                    _op = raveParser.STAR;
                    rhs._op = raveParser.SLASH;
                    moveRhsToLhs();
                }
            }
        }
    }
    
    /**
     * Groups operators into families that may be reordered among themselves: {-, +} and {*,
     * /, mod}. Any other operator is equivalent to nothing, not even itself.
     */
    private static boolean opsEquivalent(int op, int op2) {
        switch(op) {
        case raveParser.MINUS: case raveParser.PLUS:
            if(op2!=raveParser.PLUS && op2!=raveParser.MINUS) return false;
            return true;
        case raveParser.STAR: case raveParser.SLASH: case raveParser.MOD:
            if(op2!=raveParser.STAR && op2!=raveParser.SLASH && op2!=raveParser.MOD) return false;
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Maps each operator to its partner in the same family: - and + swap, and * and / swap.
     * Any other operator, mod included, throws.
     */
    public static int negateOp(int op) {
        switch (op) {
        case raveParser.MINUS:
            return raveParser.PLUS;
        case raveParser.PLUS:
            return raveParser.MINUS;
        case raveParser.STAR:
            return raveParser.SLASH;
        case raveParser.SLASH:
            return raveParser.STAR;
        default:
            throw new IllegalArgumentException("Operator " + opToString(op) + " is not negatable");
        }    
    }

    /**
     * Left rotation: (a op (b op2 c)) becomes ((a op2' b) op c). The former rhs node is reused as
     * the new left operand. Only the caller swaps or sets the operators.
     */
    private void moveRhsToLhs() throws RaveParserException {
        RaveBinaryOperatorExpression rhs = (RaveBinaryOperatorExpression)_o2;
        _o2 = rhs._o2;
        rhs._o2 = rhs._o1;
        rhs._o1 = _o1;
        _o1 = rhs;
        // The reused node now has new operands, so its cached types are worked out again. With a
        // null ctx, an operand whose type needs the ruleset leaves it Unknown until bind.
        rhs.updateTypes(null);
    }
              
    /**
     * Get the return type of this expression (e.g. BOOL for a logic operator).
     * 
     * @param ctx
     * @return The expression return type
     */
    public DataType getReturnType(RulesetInstance ctx) {
        // This stays Unknown until updateTypes has run with known operand types; the constructor
        // only updates the rotated child, never this node.
        return _rt;
    }
    
    /**
     * Get the dependency, combined from the dependencies of both operands.
     * 
     * @return the scope dependency
     */
    public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope) {
        // With either operand missing there is nothing to combine, so null is returned rather than
        // a default level.
        if (_o1 != null && _o2 != null) {
            return combineScopesDependencies(
                    _o1.getScopeDependency(ctx, getScope), 
                    _o2.getScopeDependency(ctx, getScope),
                    getScope);
        }
        return null;
    }
    
    /**
     * Check if this is a void expression, combined from both operands.
     * 
     * @return True if void.
     */
    public Boolean isVoidy(RulesetInstance ctx) {
        if (_o1 != null && _o2 != null) {
            return combineVoidy(_o1.isVoidy(ctx), _o2.isVoidy(ctx));
        }
        return null;
    }    
    
    /**
     * After parsing we need to do some weeding since a binary operation
     * can have several interpretations in the Rave language, for
     * example '+' can be used in time arithmetic.
     * This routine updates and resolves the proper type information.
     * 
     * @throws RaveParserException
     */
    private void updateTypes(RulesetInstance ctx) throws RaveParserException {

        // If an operand data type is not known at this time, the expression
        // return type will be Unknown.
        _o1t = _o1.getReturnType(ctx);
        // Both types are cached because eval dispatches on _o1t and _o2t rather than asking the
        // operands again.
        _o2t = _o2.getReturnType(ctx);
        
        if (_o1t == DataType.Unknown || _o2t == DataType.Unknown){
	        _rt = DataType.Unknown;
	        return;
	    }
        
        //Set return type and do some checks.
        switch (_op) {
        case raveParser.NOT_IN:
        case raveParser.IN:
        {
            // Right hand side must be a set of the operand type
            _rt = DataType.Bool;
            RaveObject o = _o2.getReferencedDefinition(ctx);
            // A reference that cannot be resolved yet is let through and is checked on a later
            // pass; _rt is already Bool.
            if (_o2 instanceof RaveReferenceExpression && o == null) {
                break;
            }
            if (!(o instanceof RaveSet)) {
                throw new RaveParserException(getFileName(), this,
                        "Right hand side of '" + opToString(_op) + "' must be a set");
            }
            DataType st = o.getReturnType(ctx);
            // An Unknown on either side skips the element type check rather than failing.
            if (_o1t != DataType.Unknown && st != DataType.Unknown && st != _o1t) {
                throw new RaveParserException(getFileName(), this,
                        "Operand type " + _o1t + " differs from set type " + st);
            }
            break;
        }
        case raveParser.EQ:
        case raveParser.NE:
            if (_o1t != _o2t) {
                throw new RaveParserException(getFileName(), this,
                        "Operand types " + _o1t
                                + " and " + _o2t
                                + " are not compatible");
            }
            _rt = DataType.Bool;
            break;
        case raveParser.MINUS:
        case raveParser.PLUS:
            if (_o1t == _o2t) {
                // Subtracting two AbsTime values is allowed and gives a RelTime (for example 600 -
                // 480 minutes gives a RelTime of 120). Adding two AbsTime values is rejected.
                if (_o1t == DataType.String || _o1t == DataType.Enum || _o1t == DataType.Bool
                        || (_op != raveParser.MINUS && _o1t == DataType.AbsTime)) {
                    throw new RaveParserException(getFileName(), this,
                            "Operator " + opToString(_op)
                                    + " not supported for two operands of type " + _o1t);
                }
                if (_o1t == DataType.AbsTime) {
                    _rt = DataType.RelTime;
                    break;
                }
                _rt = _o1t;
                break;
            }
            // An AbsTime plus or minus a RelTime, or a RelTime plus an AbsTime, gives an AbsTime.
            if (_o1t == DataType.AbsTime && _o2t == DataType.RelTime
                    || _op == raveParser.PLUS && _o2t == DataType.AbsTime && _o1t == DataType.RelTime) {
                _rt = DataType.AbsTime;
                break;
            }
            throw new RaveParserException(getFileName(), this,
                    "Operand types " + _o1t
                            + " and " + _o2t
                            + " are not compatible");
        case raveParser.AND: 
        case raveParser.OR: 
            if (_o1t == DataType.Bool && _o2t == DataType.Bool) {
                _rt = DataType.Bool;
                break;
            }
            throw new RaveParserException(getFileName(), this, "Operand types must be boolean");
        case raveParser.LT:
        case raveParser.LE:
        case raveParser.GT:
        case raveParser.GE:    
            if (_o1t != _o2t) {
                throw new RaveParserException(getFileName(), this,
                        "Operand types " + _o1t
                                + " and " + _o2t
                                + " are not compatible");
            }
            if(_o1t == DataType.Enum || _o1t == DataType.Bool) {
                throw new RaveParserException(getFileName(), this,
                        "Operator " + opToString(_op)
                                + " not supported for operand type");
            }
            _rt = DataType.Bool;
            break;
        case raveParser.STAR:
        case raveParser.SLASH:
        case raveParser.MOD:
            // The Unknown checks here never match, because Unknown operand types have already
            // returned early above.
            if ((_o1t == DataType.Int || _o1t == DataType.Unknown)
                    && (_o2t == DataType.Int || _o2t == DataType.Unknown)) {
                _rt = DataType.Int;
                break;
            }
            switch (_op) {
            case raveParser.STAR:
                if (_o1t == DataType.RelTime && (_o2t == DataType.Int || _o2t == DataType.Unknown)
                        || _o2t == DataType.RelTime && (_o1t == DataType.Int || _o1t == DataType.Unknown)) {
                    _rt = DataType.RelTime;
                    break;
                }
                throw new RaveParserException(getFileName(), this,
                        "Operator " + opToString(_op)
                                + " not supported for operand types " + _o1t + " and " + _o2t);
            case raveParser.SLASH:
                // Only RelTime divided by Int or by RelTime is typed. Int divided by RelTime is
                // rejected.
                if (_o1t == DataType.RelTime && _o2t == DataType.Int) {
                    _rt = DataType.RelTime;
                    break;
                }
                if (_o1t == DataType.RelTime && _o2t == DataType.RelTime) {
                    // A RelTime divided by a RelTime is a plain count, for example 120 / 30 gives
                    // Int 4.
                    _rt = DataType.Int;
                    break;
                }
                throw new RaveParserException(getFileName(), this,
                        "Operator " + opToString(_op)
                                + " not supported for operand types " + _o1t + " and " + _o2t);
            case raveParser.MOD:
                if (_o1t == DataType.RelTime && (_o2t == DataType.Int || _o2t == DataType.RelTime
                        || _o2t == DataType.Unknown)) {
                    _rt = DataType.RelTime;
                    break;
                }
                throw new RaveParserException(getFileName(), this,
                        "Operator " + opToString(_op)
                                + " not supported for operand types " + _o1t + " and " + _o2t);
            default:
                break;
            }
            break;
        default:
            throw new RaveParserException(getFileName(), this,
                    "Operator '" + opToString(_op) + "' is not supported");            
        }
    }
    
    @Override
    public boolean bind(RulesetInstance ctx) throws RaveException {
        boolean b1 = _o1.bind(ctx);
        boolean b2 = _o2.bind(ctx);
        
        // Types are worked out again whenever something is still Unknown, and always when ctx is
        // null. This runs before the result is checked, so an operand that failed to bind still
        // gets its types refreshed.
        if(_o1t == DataType.Unknown || _o2t == DataType.Unknown || _rt == DataType.Unknown || ctx == null) {
            updateTypes(ctx);            
        }
        
        if(!b1 || !b2) {
            return false;
        }
        
        return true;
    }

    /**
     * Evaluate this expression.
     * 
     * @param scope evaluate this scope 
     * @return the evaluated value
     * @throws RaveException
     */
    public Object eval(EvaluationContext scope) throws RaveException {
        RulesetInstance ctx = null;
        if(scope != null) {
            ctx = scope.ctx;
        }
        
        // This depends on bind having resolved the types beforehand; the constructor alone only
        // sets them for rotated children.
        if(_o1t == DataType.Unknown || _o2t == DataType.Unknown) {
            throw new RaveEvaluationException("Data type not known for operands");
        }

        // Set membership: the set evaluates to its members.
        if (_op == raveParser.IN || _op == raveParser.NOT_IN) {
            return ((Collection<?>) _o2.eval(scope)).contains(_o1.eval(scope)) != (_op == raveParser.NOT_IN);
        }
        
        if (_o1t == DataType.Int) {
            Long l1 = (Long) _o1.eval(scope);

            if (_o2t == DataType.RelTime) {
                Reltime r2 = (Reltime) _o2.eval(scope);
                // Int with RelTime works on minutes and wraps the result back into a Reltime, for
                // example 2 * 90 minutes gives a Reltime of 180.
                Long l = ((Long) ieval(_op, l1.longValue(), r2.totalMinutes));
                return new Reltime(l.longValue());
            }
            
            Long l2 = (Long) _o2.eval(scope);
            return ieval(_op, l1, l2);
    
        }
        else if (_o1t == DataType.String) {
            String s1 = (String) _o1.eval(scope);
            String s2 = (String) _o2.eval(scope);
            switch (_op) {
            case raveParser.EQ:
                return s1.equals(s2);
            case raveParser.NE:
                return !s1.equals(s2);
            }
        }
        else if (_o1t == DataType.Bool) {
            boolean b1 = (Boolean) _o1.eval(scope);
            switch (_op) {
            case raveParser.AND:
                // This short-circuits: _o2 is evaluated only when b1 does not already decide the
                // result.
                if(!b1)
                    return false;
                if(!(Boolean)_o2.eval(scope))
                    return false;
                return true;
            case raveParser.OR:
                if(b1)
                    return true;
                if((Boolean)_o2.eval(scope))
                    return true;
                return false;
            }
            
        }
        else if (_o1t == DataType.RelTime) {
            if (_o2t == DataType.RelTime) {
                Reltime r1 = (Reltime) _o1.eval(scope);
                Reltime r2 = (Reltime) _o2.eval(scope);
                switch (_op) {
                case raveParser.EQ:
                case raveParser.MINUS:
                case raveParser.NE:
                case raveParser.LT:
                case raveParser.LE:
                case raveParser.GT:
                case raveParser.GE:
                case raveParser.PLUS:
                case raveParser.SLASH:
                case raveParser.MOD:
                {
                    // Division of two reltimes gives a plain number
                    Object r = ieval(_op, r1.totalMinutes, r2.totalMinutes);
                    // A comparison gives a Boolean and is returned as is. Division of two reltimes
                    // is left as a plain Long, and every other arithmetic result becomes a Reltime
                    // again.
                    if (_op != raveParser.SLASH && r instanceof Long) {
                    	r = new Reltime(((Long)r).longValue());
                    }
                    return r;
                }
                }
            } else if (_o2t == DataType.Int) {
                Reltime r1 = (Reltime) _o1.eval(scope);
                System.out.println("Int: " + _o2 + " .. " + _o1 + " op=" + opToString(_op) + "   ... " + _o1);
                System.out.println(_o2.toStringTree(ctx, false));
                System.out.println("x" + _o2.getReturnType(ctx));
                Long l2 = (Long) _o2.eval(scope);
                switch (_op) {
                case raveParser.STAR: 
                case raveParser.SLASH:
                {
                	Object r = ieval(_op, r1.totalMinutes, l2);
                	r = new Reltime(((Long)r).longValue());
                    return r;
                }
                }
            } else if (_o2t == DataType.AbsTime) {
                Reltime r1 = (Reltime) _o1.eval(scope);
                Abstime r2 = (Abstime) _o2.eval(scope);
                return new Abstime(r1.totalMinutes + r2.totalMinutes);
            }
        }
        else if (_o1t == DataType.AbsTime) {
            Abstime r1 = (Abstime) _o1.eval(scope);
            if (_o2t == DataType.RelTime) {
                Reltime r2 = (Reltime) _o2.eval(scope);
                if (_op == raveParser.PLUS) {
                	long l = r1.totalMinutes + r2.totalMinutes;
                	return new Abstime(l);
                }
                if (_op == raveParser.MINUS) {
                    return new Abstime(r1.totalMinutes - r2.totalMinutes);
                }
            } else if (_o2t == DataType.AbsTime) {
                Abstime r2 = (Abstime) _o2.eval(scope);
                if (_op == raveParser.MINUS) {
                    long l = r1.totalMinutes - r2.totalMinutes;
                    return new Reltime(l);            
                }
                // Comparisons of two absolute times compare their minutes.
                return ieval(_op, r1.totalMinutes, r2.totalMinutes);
            }
        } 
        // Any type and operator pair not handled above, such as string ordering, ends here at
        // evaluation time.
        throw new RaveEvaluationException("Operator " + RaveExpression.opToString(_op) + " not evaluable for types " + _o1t + " and " + _o2t);
    }  
    
    private static Object ieval(int op, long l1, long l2) {
        switch (op) {
        case raveParser.MINUS:
            return l1 - l2;
        case raveParser.PLUS:
            return l1 + l2;
        case raveParser.SLASH:
            // Integer division and remainder truncate. A zero divisor throws ArithmeticException
            // rather than RaveEvaluationException.
            return l1 / l2;
        case raveParser.MOD:
            return l1 % l2;
        case raveParser.STAR:
            return l1 * l2;
        case raveParser.EQ:
        	if (l1 == l2) { 
        		return true;
        	} else {
        		return false;
        	}
        case raveParser.NE: 
           	if (l1 != l2) { 
        		return true;
        	} else {
        		return false;
        	}
        case raveParser.GT: 
        	if (l1 > l2) { 
        		return true;
        	} else {
        		return false;
        	}
        case raveParser.GE: 
        	if (l1 >= l2) { 
        		return true;
        	} else {
        		return false;
        	}
        case raveParser.LE: 
        	if (l1 <= l2) { 
        		return true;
        	} else {
        		return false;
        	}
        case raveParser.LT: 
        	if (l1 < l2) { 
        		return true;
        	} else {
        		return false;
        	}
        default:
            throw new IllegalArgumentException("Unknown operator");
        }  
    }

    /**
     * Does an operand with operator childOp need paranthesis below an operator parentOp?
     * @param parentOp
     * @param childOp
     * @param childIsLhs
     * @return true if paranthesis are needed
     */
    public static boolean opNeedsParanthesis(int parentOp, int childOp, boolean childIsLhs) {
        // Comparison parents need parentheses only around logical children; arithmetic parents
        // need them around all comparison and logical children.
        switch (parentOp) {
        case raveParser.NOT_IN: case raveParser.EQ: case raveParser.NE: case raveParser.LT:
        case raveParser.LE: case raveParser.GT: case raveParser.GE: case raveParser.IN:
            switch (childOp) {
            case raveParser.AND: case raveParser.OR: case raveParser.UNUSED_100: case raveParser.UNUSED_101:
                return true;
            }
            return false;
        case raveParser.STAR: case raveParser.SLASH: case raveParser.MOD:
            if (childOp == raveParser.MINUS || childOp == raveParser.PLUS) {
                return true;
            }
            switch (childOp) {
            case raveParser.NOT_IN: case raveParser.EQ: case raveParser.AND: case raveParser.OR:
            case raveParser.NE: case raveParser.LT: case raveParser.LE: case raveParser.GT:
            case raveParser.GE: case raveParser.IN: case raveParser.UNUSED_100: case raveParser.UNUSED_101:
                return true;
            }
            break;
        case raveParser.MINUS: case raveParser.PLUS:
            switch (childOp) {
            case raveParser.NOT_IN: case raveParser.EQ: case raveParser.AND: case raveParser.OR:
            case raveParser.NE: case raveParser.LT: case raveParser.LE: case raveParser.GT:
            case raveParser.GE: case raveParser.IN: case raveParser.UNUSED_100: case raveParser.UNUSED_101:
                return true;
            }
            break;
        }

        // On the right of / or mod, and on the right of -, a child from the same family needs
        // parentheses, because a - (b + c) is not (a - b) + c. The childIsLhs flag is not
        // consulted.
        if (parentOp == raveParser.SLASH || parentOp == raveParser.MOD) {
            if (childOp == raveParser.STAR || childOp == raveParser.SLASH || childOp == raveParser.MOD) {
                return true;
            }
        }
        else if (parentOp == raveParser.MINUS && (childOp == raveParser.PLUS || childOp == raveParser.MINUS)) {
            return true;
        }
        return false;
    }
    
    /**
     * @see com.cylevia.parsers.rave.parser.RaveExpression#toString()
     */
    public String toString() {
        // Binary operator operands are always put within paranthesis.
        boolean lp = false;
        boolean rp = false;
        
        if (_o2  instanceof RaveBinaryOperatorExpression) {
            RaveBinaryOperatorExpression rhs = (RaveBinaryOperatorExpression)_o2;
                // The result is not used: every binary operand gets parentheses, as the comment
                // above says.
                opNeedsParanthesis(_op, rhs._op, false);
                rp = true;
        }
        if (_o1  instanceof RaveBinaryOperatorExpression) {
            RaveBinaryOperatorExpression lhs = (RaveBinaryOperatorExpression)_o1;
            opNeedsParanthesis(_op, lhs._op, true);
            lp = true;
        }
        String o1 = _o1.toString();
        String o2 = _o2.toString();
        if(lp) o1 = "(" + o1 + ")";
        if(rp) o2 = "(" + o2 + ")";
        
        return o1 + " " + opToString(_op) + " " + o2;        
    }
                      
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {
        if (_o1 != null) {
            ta.invoke(level, this, _o1);
            // A stop after visiting _o1 ends the whole traversal of this node, so _o2 is then not
            // visited.
            if (ta.stop(level, this, _o1))
                return;
            _o1.traverseTree(ctx, level + 1, ta);
        }
        if (_o2 != null) {
            ta.invoke(level, this, _o2);
            if (ta.stop(level, this, _o2))
                return;
            _o2.traverseTree(ctx, level + 1, ta);
        }
    }

    /**
     * Get number of operands (2)
     * @return 2
     */
    public int getOperandCount() {
        return 2;
    }
}
