/*
 * Supplies a single file on disk as parser input and flags whether it comes from the carmsys tree.
 * Equality and hashing use both the file and that flag.
 */
package com.cylevia.parsers.rave.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileRaveParserSourceInput implements RaveCodeModel.RaveParserSourceInput
{
    private File file;
    private boolean isCarmsys;

    public FileRaveParserSourceInput(File file)
    {
        super();
        this.file = file;
        this.isCarmsys = false;
    }

    public FileRaveParserSourceInput(File file, boolean isCarmsys)
    {
        super();
        this.file = file;
        this.isCarmsys = isCarmsys;
    }

    @Override
    public String getFileName()
    {
        // Returns only the bare name; the directory is dropped.
        return this.file.getName();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // Each call opens a new stream, and the caller must close it.
        return new FileInputStream(this.file);
    }

    @Override
    public boolean isPartOfCarmsys()
    {
        return this.isCarmsys;
    }
    
    @Override
    public String toString()
    {
        return "FileRaveParserSourceInput<" + this.file.getName() + ">";
    }

    /**
     * Two inputs are the same when they read the same file from the same tree.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof FileRaveParserSourceInput && ((FileRaveParserSourceInput) o).file.equals(this.file)
                && ((FileRaveParserSourceInput) o).isCarmsys == this.isCarmsys;
    }

    @Override
    public int hashCode()
    {
        // Agrees with equals: the file's hash is doubled and the carmsys flag fills the low bit.
        return this.file.hashCode() * 2 + (this.isCarmsys ? 1 : 0);
    }
    
}
