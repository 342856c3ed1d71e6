/*
 * Defines a named transform that keeps a level dependency, an auto flag and an explosion count,
 * has no binding work and always reports Leg as its return type.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;

public class RaveTransform extends RaveDefinition
{
    boolean isAuto;
    RaveLevel dependency;
    int explosion;
    
    public RaveTransform(String fileName, String name, RaveLevel dependency, boolean isAuto, int explosion)
    {
        setName(name);
        // A null file name leaves the inherited fileName as it was.
        if (fileName != null) this.fileName = fileName;
        
        this.dependency = dependency;
        this.isAuto = isAuto;
        this.explosion = explosion;
    }
    
    @Override
    protected boolean bindDefinition(RulesetInstance ctx) throws RaveException
    {
        return true;
    }

    @Override
    public DataType getReturnType(RulesetInstance ctx)
    {
        return DataType.Leg;
    }

    @Override
    public int getType()
    {
        return TYPE_TRANSFORM;
    }
}
