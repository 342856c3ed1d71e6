/*
 * Describes a built-in keyword: a name with a fixed return type, scope dependency and voidiness,
 * plus optional typed parameters. None of these values are worked out from an expression; they are
 * returned as given to the constructor. Binding always succeeds, but evaluating a keyword always
 * throws.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;

public class RaveKeyword extends RaveDefinition
{
  DataType          returnType;
  boolean           isAuto;
  RaveLevel    dependency;
  Boolean           isVoidy;
  RaveParameterDeclaration[] parameters; 

  public RaveKeyword(
    String fileName, String name, DataType returnType, RaveLevel dependency, 
    boolean isAuto, Boolean isVoidy)
  {
    this(fileName, name, returnType, dependency, isAuto, isVoidy, null);
  }

  public RaveKeyword(
    String fileName, String name, DataType returnType, RaveLevel dependency, 
    boolean isAuto, Boolean isVoidy, RaveParameterDeclaration[] parameters)
  {
    setName(name);
    // A null file name leaves the inherited fileName as it was.
    if (fileName != null) this.fileName = fileName;
    this.isAuto = isAuto;
    this.isVoidy = isVoidy;
    this.dependency = dependency;
    this.returnType = returnType;
    
    this.parameters = parameters;
    // Every parameter is re-parented to this keyword.
    if (parameters != null) for (RaveParameterDeclaration d : parameters) d.setParent(this);
  }

  public Object eval(EvaluationContext stack) throws RaveException
  {
    // Keywords cannot be evaluated, so any expression that reaches one here fails at runtime.
    throw new RaveEvaluationException("Expression depends on keyword '" + getName() + "', which is not evaluable.");
  }
  
  public RaveParameterDeclaration[] getParameters() { return parameters; }
  
  public int getType() { return TYPE_KEYWORD; }
  
  public DataType getReturnType(RulesetInstance ctx) { return returnType; }
  
  public boolean isAuto() { return isAuto; }
  public Boolean isVoidy(RulesetInstance ctx) { return isVoidy; }
  public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope) { return dependency; }
  
  protected boolean bindDefinition(RulesetInstance ctx) throws RaveException
  {
    return true;
  }

  /**
   * With no parameters this is just the name. A keyword f with one parameter x gives "f(" followed
   * by x's return type, a space and "x)".
   */
  public String getLongName()
  {
    String n = getName();
    if (parameters == null) return n;
    n += "(";
    for (int i = 0; i < parameters.length; i++)
    {
      if (i > 0) n += ", ";
      n += parameters[i].getReturnType(null).toString() + " " + parameters[i].getName();
    }
    n += ")";
    return n;
  }
}
