/*
 * Finds Rave source files on disk under a required main root and an optional carmsys root, each
 * searched through a fixed list of subdirectories per LookupType. Listing covers one root at a
 * time, while a single-module lookup tries the main root first and falls back to the carmsys root.
 */
package com.cylevia.parsers.rave.parser;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class FileResourceStreamProvider implements RaveCodeModel.IResourceStreamProvider
{
    private String path;
    private String carmsysPath;

    public FileResourceStreamProvider(String path)
    {
	this(path, null);
    }

    public FileResourceStreamProvider(String path, String carmsysPath)
    {
	if (path == null || path.length() == 0)
	    throw new IllegalArgumentException("Path must be specified");

	// An empty carmsys path is treated as absent, so the fallback and carmsys listing are skipped.
	if (carmsysPath != null && carmsysPath.length() == 0)
	{
	    carmsysPath = null;
	}
	
	this.path = path;
	this.carmsysPath = carmsysPath;
    }

    /**
     * Subdirectories are given in search order; Import and Require both end with "report".
     */
    public static String[] getDefaultRaveDirectories(RaveCodeModel.LookupType type)
    {
	switch (type)
	{
	case Ruleset:
	    return new String[] { "source" };
	case Import:
	    return new String[] { "modules", "report" };
	case Require:
	    return new String[] { "require", "report" };
	case Etable:
	    return new String[] { "etable" };
	default:
	    throw new IllegalArgumentException("Incorrect lookup type");
	}
    }

    @Override
    public RaveCodeModel.RaveParserSourceInput[] getAllInputs(RaveCodeModel code, RaveCodeModel.LookupType type, boolean carmsys)
    {
	String root = this.path;
	if (carmsys)
	    root = this.carmsysPath;
	LinkedList<RaveCodeModel.RaveParserSourceInput> ret = new LinkedList<RaveCodeModel.RaveParserSourceInput>();
	// Asking for carmsys inputs without a carmsys path gives an empty array.
	if (root != null)
	{
	    for (String dir : getDefaultRaveDirectories(type))
	    {
		// listFiles returns null for a missing or unreadable directory, and such a directory is
		// skipped.
		File d[] = new File(root, dir).listFiles();
		if (d != null)
		{
		    for (File f : d)
		    {
			// Only regular files directly inside the directory are collected; subdirectories are
			// not descended into.
			if (f.isFile())
			    ret.add(new FileRaveParserSourceInput(f, false));
		    }
		}
	    }
	}
	return ret.toArray(new RaveCodeModel.RaveParserSourceInput[ret.size()]);
    }

    @Override
    public RaveCodeModel.RaveParserSourceInput getModuleInput(RaveCodeModel code, String moduleName, RaveCodeModel.LookupType type)
    	throws IOException
    {
	// The main root wins when the module exists in both trees.
	RaveCodeModel.RaveParserSourceInput f = getModuleInput(this.path, code, moduleName, type, false);
	if (f == null && this.carmsysPath != null)
	    f = getModuleInput(this.carmsysPath, code, moduleName, type, true);
	return f;
    }

    private RaveCodeModel.RaveParserSourceInput getModuleInput(String path, RaveCodeModel code,
	    String moduleName, RaveCodeModel.LookupType type, boolean isCarmsys) throws IOException
    {
        // The first directory containing the name wins. For an Import present in both "modules"
        // and "report", the "modules" copy is returned.
        for (String dir : getDefaultRaveDirectories(type))
        {
            File f = new File(new File(path, dir), moduleName);
            if (f.exists())
            {
                return new FileRaveParserSourceInput(f, isCarmsys);
            }
        }
        
        // A null return lets the caller try the next root.
        return null;
    }
}
