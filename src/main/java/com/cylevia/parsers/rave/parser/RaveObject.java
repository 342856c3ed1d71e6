package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveFormatter;
import com.cylevia.parsers.parser.RaveFormattingOptions;
import com.cylevia.parsers.parser.RaveObjectNotEvaluableException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * Base of every parsed node: keeps a lowercased name, source span and parent link.
 */
public abstract class RaveObject {
	
	private String name;
	private String rawname;
	private int startLine = 0;
	private int startColumn = 0;
	private int endLine = 0;
	private int endColumn = 0;
	private int startOffset = 0;
	private int endOffset = 0;
	private RaveObject parent;
	private String whitespaceBefore = null;
	private String whitespaceAfter = null;
	private RaveComment commentBefore = null;
	
	/**
	 * Copy constructor copies every field except first, which stays null in the copy; dependencies
	 * is shared, not copied.
	 */
	static class BindingData {
		
		RaveException bindingError;
		RaveObject boundTo;
		RaveDefinition first;
		RaveDefinition next;
		DataType returnType;
		long version;
		Boolean result;
		HashSet<RaveDefinition> dependencies;
		
		public BindingData(BindingData src) {
			bindingError  = src.bindingError;
			boundTo       = src.boundTo;
			next          = src.next;
			returnType    = src.returnType;
			version       = src.version;
			result        = src.result;
			dependencies  = src.dependencies;
		}
		public BindingData() {
		}
	}
	
	protected RaveObject(String n) {
		name = n;
	}
	
	protected RaveObject() {
		name = "<unnamed>";
	}
	
	public final String getWhitespace(boolean before) {
		if (before) {
			return whitespaceBefore;
		} else {
			return whitespaceAfter;
		}
	}
	
	public final RaveComment getCommentBefore() {
		return commentBefore;
	}
	
	/**
	 * @return The name associated with this object.
	 */
	public final String getName() {
		return name;
	}

	protected final void setName(String n) {
		rawname = n;
		// The name is lowercased with a fixed locale so lookups are case-insensitive regardless of
		// default locale; n must not be null.
		name = n.toLowerCase(Locale.ENGLISH);
	}
	
	public final String getRawName() {
		return rawname;
	}
	
	/**
	 * @param t The ANTLR tree node corresponding to this object.
	 */
	protected final void setStartEnd(Tree t) {
	    setStart(t);
	    setEnd(t);
	}
	
	/**
	 * Trees that do not record boundaries give offset 0.
	 */
	protected static int getStartOffset(Tree t) {
        if (t instanceof BoundaryRecordingTree) {
            return ((BoundaryRecordingTree)t).getStartOffset();
        } else {
            return 0;
        }
 	}
    
	protected static int getEndOffset(Tree t) {
        if (t instanceof BoundaryRecordingTree) {
            return ((BoundaryRecordingTree)t).getEndOffset();
        } else {
            return 0;
        }
	}
	
    protected final void setStart(Tree t) {
        // Start position is taken from any CommonTree, but the end only from a
        // BoundaryRecordingTree; otherwise the end fields stay 0 and getTextLength can go
        // negative.
        if (!(t instanceof CommonTree)) return; 
        CommonTree tt = (CommonTree)t;
        startLine = tt.getLine();
        startColumn = tt.getCharPositionInLine();
        startOffset = getStartOffset(t);
    }

    protected final void setEnd(Tree t) {
        if (!(t instanceof BoundaryRecordingTree)) return; 
        endOffset = getEndOffset(t);
        BoundaryRecordingTree tt = (BoundaryRecordingTree)t;
        endLine = tt.getEndLine();
        endColumn = tt.getEndCharPositionInLine();
    }
	
    
     /**
     * Format this RAVE object.
     * 
     * @param formatter the formatter to use
     * @param options   the formatting options
     * 
     */
	public void formatRave(RaveFormatter formatter, RaveFormattingOptions options) throws RaveException, IOException {
	    throw new RaveException("Rave entity " + getClass().getName() + " can not be formatted.");
    }
	
	/**
	 * @return The name of the file where this object was parsed from.
	 */
	public String getFileName() {
		// The file name is found by walking up parents; a root without an override returns null.
		if (parent != null) {
			return parent.getFileName();
		} else {
			return null;
		}
	}
	
	/**
	 * @return the parent of the current RAVE object. A return
	 * value of null indicates this object is the root of
	 * the current tree.
	 */
	protected final RaveObject getParent() {
		return parent;
	}
	
	protected final void setParent(RaveObject p) {
		parent = p;
	}

	
	/**
	 * Remove the first and last character (the surrounding quotes) from
	 * input Rave string literal.
	 */
	public static String unquoteString(String literal) {
		// Blindly strips the first and last characters, e.g. "\"ab\"" gives "ab"; a one-character
		// input gives "".
		if (literal == null || literal.length() == 0) {
			return literal; 	// Don't "unquote"				
		}
		return literal.substring(1,literal.length()-1);
	}

	/**
	 * Add quote characters to input string. Note that this method does NOT
	 * add escape characters to the input.
	 */
	public static String quoteString(String literal) {
		if (literal == null || literal.length() == 0) {
			return "\"\""; // Return empty string
		}
		return '"' + literal + '"';
	}

	
	/**
	 * @return The display name of this object's type.
	 */
	public String getTypeName() {
		return getTypeName(getType());
	}

	/**
	 * @return The line where the statement corresponding to this object starts.
	 */
	public final int getLine() {
		return startLine;
	}

	/**
	 * @return The line where the statement corresponding to this object ends.
	 */
	public final int getEndLine() {
		return endLine;
	}

	/**
	 * @return The number of lines within which the actual text is found.
	 */
	public final int getLineSpan() {
		// Zero for a statement on one line, e.g. lines 4 to 6 give 2.
		return endLine - startLine;
	}

	/**
	 * @return The column where the statement corresponding to this object starts.
	 */
	public final int getColumn() {
		return startColumn;
	}

	/**
	 * @return The column where the statement corresponding to this object ends.
	 */
	public final int getEndColumn() {
		return endColumn;
	}

	/**
	 * @return The offset (in characters) from the beginning of the file where the statement corresponding to this object starts.
	 */
	public final int getStartOffset() {
		return startOffset;
	}

	/**
	 * @return The offset (in characters) from the beginning of the file where the statement corresponding to this object ends.
	 */
	public final int getEndOffset() {
		return endOffset;
	}

	/**
	 * @return The intelligent length of an item, i.e. name length for definitions and expressions.
	 */
	public final int getShortLength() {
		// Name length is preferred; the text span is used only when name is null.
		if (name != null) {
			return name.length();
		} else {
			return getTextLength();
		}
	}
	
	/**
	 * @return The length of the statement corresponding to this object, in characters.
	 */
	public final int getTextLength()  {
		return endOffset - startOffset;
	}
	
	public static final int TYPE_ANY              = 0;
	public static final int TYPE_BUILTIN          = 1;
	public static final int TYPE_KEYWORD          = 2;
	public static final int TYPE_VARIABLE         = 3;
	public static final int TYPE_FUNCTION         = 4;
	public static final int TYPE_VARIABLE_PARAM   = 5;
	public static final int TYPE_LEVEL            = 6;
	public static final int TYPE_SET              = 7;
	public static final int TYPE_SET_PARAM        = 8;
	public static final int TYPE_ENUM             = 9;
	public static final int TYPE_RULE             = 10;
	public static final int TYPE_GROUP            = 11;
	public static final int TYPE_TABLE            = 12;
	public static final int TYPE_ITERATOR         = 13;
	public static final int TYPE_ACCUMULATOR      = 14;
	public static final int TYPE_CONSTRAINT       = 15;
	public static final int TYPE_ENUM_VALUE       = 16;
	public static final int TYPE_TRANSFORM        = 17;
	public static final int TYPE_CONTEXT          = 18;
	public static final int TYPE_SUBDEFINITION    = 19;
	public static final int TYPE_EXPRESSION       = 20;
	public static final int TYPE_PARAMETER        = 21;
	
	/**
	 * Import/inherit and module codes sit apart from the definition codes and have no display
	 * name, so getTypeName gives e.g. "#30".
	 */
	public static final int TYPE_INHERIT          = 30;
	public static final int TYPE_IMPORT           = 31;
	
	public static final int TYPE_MODULE           = 100;
	
	
	public static String getTypeName(int t) {

		switch(t) {
			case TYPE_KEYWORD:       return "Keyword";
			case TYPE_VARIABLE:      return "Variable";
			case TYPE_FUNCTION:      return "Function";
			case TYPE_VARIABLE_PARAM: return "Parameter";
			case TYPE_PARAMETER:     return "Function Parameter";
			case TYPE_LEVEL:         return "Level";
			case TYPE_SET:           return "Set";
			case TYPE_ENUM:          return "Enum";
			case TYPE_RULE:          return "Rule";
			case TYPE_GROUP:         return "Group";
			case TYPE_TABLE:         return "Table";
			case TYPE_ITERATOR:      return "Iterator";
			case TYPE_ACCUMULATOR:   return "Accumulator";
			case TYPE_CONSTRAINT:    return "Constraint";
			case TYPE_ENUM_VALUE:    return "Enum Value";
			case TYPE_TRANSFORM:     return "Transform";
			case TYPE_EXPRESSION:    return "Expression";
		}

		// Unlisted codes, including TYPE_ANY and TYPE_BUILTIN, fall back to "#" plus the number.
		return "#" + Integer.toString(t);
	}
	
	/**
	 * Helper method that adds an object to the given collection if it is
	 * not already there and the validated object is of a kind matching
	 * the requested type.
	 * 
	 * @param type         The requested type, or TYPE_ANY
	 * @param oc           The collection to add to
	 * @param toValidate   Object whose kind is checked. Can well be NULL.
	 * @param toAdd        Object to add
	 */
	protected static void addDependency(int type, Collection<RaveObject> oc, RaveObject toValidate, RaveObject toAdd) {
        // Duplicates are skipped; an undefined reference is always added whatever the requested
        // type, and objects of unlisted kinds never are.
        if (oc.contains(toAdd)) {
            return;
        }
        if (toValidate instanceof UndefinedReference) {
            oc.add(toAdd);
        } else if (toValidate instanceof RaveVariable) {
            if (type == TYPE_ANY || type == toValidate.getType()) {
                oc.add(toAdd);
            }
        } else if (toValidate instanceof RaveTable) {
            if (type == TYPE_TABLE || type == TYPE_ANY) {
                oc.add(toAdd);
            }
        } else if (toValidate instanceof RaveKeyword) {
            if (type == TYPE_KEYWORD || type == TYPE_ANY) {
                oc.add(toAdd);
            }
        } else if (toValidate instanceof RaveLevel) {
            if (type == TYPE_LEVEL || type == TYPE_ANY) {
                oc.add(toAdd);
            }
        } else if (toValidate instanceof RaveEnum) {
            if (type == TYPE_ENUM || type == TYPE_ANY) {
                oc.add(toAdd);
            }
        }
    }
    
    
    public String toStringTree(final RulesetInstance ctx, final boolean dereference) {
        final StringBuffer buf = new StringBuffer();
        this.getNodeText(ctx, buf, 0);
        traverseTree(ctx, 1, new TreeAction() {

            public void invoke(int level, RaveObject parent, RaveObject self) {
                // Each tree level indents three spaces, so level 2 is indented six.
                self.getNodeText(ctx, buf, 3*level);
            }

            public boolean doDereference(RaveObject self) {
                return dereference;
            }
        });        
        return buf.toString();
    }
    
    private void getNodeText(RulesetInstance ctx, StringBuffer buf, int indent) {
        for(int i = 0; i < indent; i++) {
            buf.append(' ');
        }
        String tn = this.getClass().getSimpleName();
        // "RaveLiteralExpression" is shortened to "Literal" by stripping the prefix and then the
        // 10-character suffix.
        if (tn.startsWith("Rave")) {
            tn = tn.substring(4);
        }
        if (tn.endsWith("Expression")) {
            tn = tn.substring(0, tn.length()-10);
        }
        buf.append(tn + " "+this.getName());
        
        DataType t = getReturnType(ctx);
        if (t != DataType.Unknown) {
            buf.append(" ("+t.toString()+")");
        }
        buf.append('\n');
    }
    
    public void getDependencies(final RulesetInstance ctx, final boolean getRefsToDeps, final int type, final Collection<RaveObject> oc) {
        getLocalDependencies(ctx, getRefsToDeps, type, oc);
        // When collecting referrers, the object itself is removed before its subtree is walked, so
        // the subtree may still add it back.
        if (getRefsToDeps && oc.contains(this)) {
            oc.remove(this);
        }
        this.traverseTree(ctx, 1, new TreeAction() {
            public void invoke(int indent, RaveObject parent, RaveObject self) {
                self.getLocalDependencies(ctx, getRefsToDeps, type, oc);
            }
        });
    }

    protected void getLocalDependencies(RulesetInstance ctx, boolean getRefsToDeps, int type, Collection<RaveObject> oc) {
        
    }

    
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {
        ta.leaf(level, this);
    }

    public abstract int getType();
    public abstract DataType getReturnType(RulesetInstance ctx);
    
    public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope) {
        return null;
    }
    
    public Boolean isVoidy(RulesetInstance ctx) {
        return null;
    }
    
    /**
     * CONST is neutral in both modes. In scope mode ATOM yields to the other level and two
     * distinct levels give CHAIN; otherwise CHAIN yields and the result is ATOM. Any null operand
     * gives null.
     */
    public static RaveLevel combineScopesDependencies(RaveLevel l1, RaveLevel l2, boolean scope) {
        if (l1 != null && l2 != null) {
            if (l1 == l2) {
                return l1;
            } else if (l1.equals(RaveLevel.CONST)) {
                return l2;
            } else if (l2.equals(RaveLevel.CONST)) {
                return l1;
            } else if (scope) {
                if (l1.equals(RaveLevel.ATOM)) {
                    return l2;
                } else if (l2.equals(RaveLevel.ATOM)) {
                    return l1;
                }
                return RaveLevel.CHAIN;
            } else {
                if (l1.equals(RaveLevel.CHAIN)) {
                    return l2;
                } else if (l2.equals(RaveLevel.CHAIN)) {
                    return l1;
                }
                return RaveLevel.ATOM;
            }
        }
        return null;
    }
    
    /**
     * Three-valued OR: true if either is true, false only when both are known false, otherwise
     * null (unknown).
     */
    public static Boolean combineVoidy(Boolean b1, Boolean b2) {
        if ((b1 != null && b1) || (b2 != null && b2)) {
            return true;
        } else if (b1 != null && b2 != null) {
            return false;
        }
        return null;
    }

    public boolean isConstant() {
        return false;
    }

    public Object eval(EvaluationContext stack) throws RaveException {
        throw new RaveObjectNotEvaluableException(name);
    }

    public boolean bind(RulesetInstance ctx) throws RaveException {
        return true;
    }
    
    public String describe() {
        return getClass().getSimpleName();
    }
    
    public RaveDefinition getDefinition() {
        if (parent == null) {
            return null;
        }
        return parent.getDefinition();
    }
    
    public String toString() {
        return "Rave<"+this.getName()+">";
    }

    public RaveCodeModel getCodeModel() {
        RaveDefinition def = getDefinition();
        if (def != null) {
            RaveCompilationUnit unt = def.getCompilationUnit();
            if (unt != null) {
                return unt.getCodeModel();
            }
        }
        return null;
    }
}
