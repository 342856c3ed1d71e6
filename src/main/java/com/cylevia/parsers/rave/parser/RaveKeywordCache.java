/*
 * Loads the built-in keywords, transforms and contexts, either by parsing an XML stream from a
 * provider for a product, or by taking the default tables. The SAX handler keeps track of nesting
 * depth and turns each element directly under the root into a definition when it closes. Names are
 * then looked up across the three maps in a fixed order.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.DefaultKeywords;
import com.cylevia.parsers.parser.ProductType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * An internal class used to manage keywords for the Rave compiler.
 * The cache parses a keyword file and makes all the keywords available
 * for querying.
 */
class RaveKeywordCache
{
  ProductType  product;
  /**
   * Set to true only once an XML parse has finished; the default-tables constructor never sets it.
   */
  boolean      keywordsLoaded   = false;
  /**
   * Holds an I/O failure from the stream constructor instead of throwing it; it is null otherwise.
   */
  Exception    error;
  
  HashMap<String, RaveKeyword>     keywords;
  HashMap<String, RaveTransform>   transforms;
  HashMap<String, RaveContext>     contexts;
  
  public RaveKeywordCache(ProductType pt, RaveCodeModel.IKeywordStreamProvider sp)
  {
    keywords  = new HashMap<String, RaveKeyword>();
    transforms = new HashMap<String, RaveTransform>();
    contexts   = new HashMap<String, RaveContext>();

    // This check comes before the try block, so a null provider throws out of the constructor
    // rather than being stored in error.
    if (sp == null) throw new NullPointerException("Keyword provider cannot be null");
    try
    {
      InputStream strm = sp.getKeywords(pt);
      // A missing stream is turned into an IOException so that it ends up in error like any read
      // failure.
      if (strm == null) throw new FileNotFoundException("Keywords for product " + pt + " not found");
      try {
        loadKeywords("config.xml", strm);
      } finally {
        // The stream is closed whether parsing succeeds or fails.
        strm.close();
      }
    } catch (IOException err) {
      this.error = err;
    }
  }
  
  /**
   * Takes the maps from DefaultKeywords instead of parsing, so error stays null.
   */
  RaveKeywordCache(ProductType pt)
  {
    keywords  = DefaultKeywords.getDefaultKeywords(pt);
    transforms = DefaultKeywords.getDefaultTransforms(pt);
    contexts   = DefaultKeywords.getDefaultContexts(pt);
  }
  
  /**
   * Only keywords and transforms are returned, sorted by name; contexts are left out.
   */
  public RaveDefinition[] getBuiltins()
  {
    RaveDefinition[] defs = new RaveDefinition[transforms.size() + keywords.size()];
    int c = 0;
    for (RaveKeyword k : keywords.values())
    {
      defs[c++] = k;
    }
    for (RaveTransform t : transforms.values())
    {
      defs[c++] = t;
    }
    Arrays.sort(defs, new Comparator<RaveDefinition>() {
      public int compare(RaveDefinition a, RaveDefinition b)
      {
        return a.getName().compareTo(b.getName());
      }});
    return defs;
  }
  
  public void loadKeywords(final String fileName, InputStream is) throws IOException
  {
    // Cleared first so that the flag stays false if parsing throws.
    keywordsLoaded = false;
    
    // Locks on the keywords map for the whole parse; lookup and getBuiltins read the maps without
    // this lock.
    synchronized (keywords)
    {
      long startTime = System.currentTimeMillis();
      
      try {
        XMLReader xr = XMLReaderFactory.createXMLReader();
        
        // external entities are replaced by empty content
        xr.setEntityResolver(new EntityResolver()
        {
          public InputSource resolveEntity(String publicId, String systemId) throws SAXException ,IOException
          {
            return new InputSource(new StringReader(""));
          }
        });
        
        xr.setContentHandler(new ContentHandler()
        {
          // mode is the current element depth. For example, a root, then Keyword, then Remark go
          // from 0 to 3, and closing them steps back to 0.
          int    mode = 0;
          String subMode = null;
          String remark = "";
          String type = null;
          String voidy = null;
          String dependency = null;
          String name = null;
          String expl = null;
          ArrayList<RaveParameterDeclaration> args = null;
          
          public void characters(char[] ch, int start, int length) throws SAXException {}
          public void endDocument() throws SAXException {}
          public void endPrefixMapping(String prefix) throws SAXException {}
          public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
          public void processingInstruction(String target, String data) throws SAXException {}
          public void setDocumentLocator(Locator locator) {}
          public void skippedEntity(String name) throws SAXException {}
          
          public void startDocument() throws SAXException { mode = 0; }

          public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
          {
            if (mode == 0)
            {
              if (!localName.equals("ConfigDefinitions"))
                throw new SAXException("Incorrect document type, expected 'ConfigDefinitions'.");
            }
            else if (mode == 1)
            {
              // A direct child of the root starts a new definition, so its attributes are captured
              // here and the previous remark and arguments are cleared.
              subMode    = localName;
              this.name = atts.getValue("name");
              this.type = atts.getValue("type");
              this.voidy= atts.getValue("voidy");
              this.expl = atts.getValue("explosion");
              this.dependency = atts.getValue("dependency");
              this.remark = "";
              this.args = null;
            }
            else if (mode == 2)
            {
              if (localName.equals("Remark"))
              {
                remark = atts.getValue("text");
              }
              else if (localName.equals("Argument"))
              {
                if (this.args == null) this.args = new ArrayList<RaveParameterDeclaration>();
                String name = atts.getValue("name");
                String type = atts.getValue("type");
                // Matching is case-insensitive, and a type that is not recognised gives Unknown.
                DataType dt = DataType.Unknown;
                if (type.equalsIgnoreCase("int"))     dt = DataType.Int;
                else if (type.equalsIgnoreCase("string"))  dt = DataType.String;
                else if (type.equalsIgnoreCase("abstime")) dt = DataType.AbsTime;
                else if (type.equalsIgnoreCase("reltime")) dt = DataType.RelTime;
                else if (type.equalsIgnoreCase("bool"))    dt = DataType.Bool;
                // The index is the list size before the add, so the first argument gets 0 and the
                // second gets 1.
                RaveParameterDeclaration decl = new RaveParameterDeclaration(null, name, dt, null, args.size());
                this.args.add(decl);
              }
            }
            // Depth goes up for every element, so elements nested at depth 3 or more are ignored.
            mode++;
          }

          public void endElement(String uri, String localName, String qName) throws SAXException
          {
            mode--;
            if (mode < 0) throw new SAXException("Incorrect end element");
            // After the decrement, 0 means the root is closing and 1 means a definition is
            // closing; child elements at depth 2 do nothing here.
            if (mode == 0)
            {
              if (!localName.equals("ConfigDefinitions"))
                throw new SAXException("Incorrect end element " + localName);
            }
            else if (mode == 1)
            {
              // ATOM is the default; only "const" and "chain" (any case) change it, and other
              // values stay ATOM.
              RaveLevel deplev = RaveLevel.ATOM;
              if (dependency != null && dependency.length() != 0)
              {
                if (dependency.equalsIgnoreCase("const"))
                  deplev = RaveLevel.CONST;
                else if (dependency.equalsIgnoreCase("chain"))
                  deplev = RaveLevel.CHAIN;
              }
              
              // An element name other than Keyword, Transform or Context is dropped without an
              // error.
              if (subMode.equals("Keyword"))
              {
                DataType dt = DataType.Unknown;
                if (type.equalsIgnoreCase("int"))     dt = DataType.Int;
                else if (type.equalsIgnoreCase("string"))  dt = DataType.String;
                else if (type.equalsIgnoreCase("abstime")) dt = DataType.AbsTime;
                else if (type.equalsIgnoreCase("reltime")) dt = DataType.RelTime;
                else if (type.equalsIgnoreCase("bool"))    dt = DataType.Bool;

                // Tri-state value: null when the attribute is missing or is neither true nor
                // false.
                Boolean voidy = null;
                if (this.voidy != null)
                {
                  if (this.voidy.equalsIgnoreCase("true"))
                    voidy = true;
                  else if (this.voidy.equalsIgnoreCase("false"))
                    voidy = false;
                }
                RaveParameterDeclaration[] params = null;
                if (args != null) params = args.toArray(new RaveParameterDeclaration[args.size()]);
                RaveKeyword kw = new RaveKeyword(fileName, name, dt, deplev, false, voidy, params);
                kw.setRemark(remark);
                // A later definition with the same name replaces an earlier one in the same map.
                keywords.put(name, kw);
              }
              else if (subMode.equals("Transform"))
              {
                int explosion = 0;
                if (expl != null && expl.length() > 0)
                {
                  try {
                    // A value that is not numeric leaves the explosion at 0.
                    explosion = Integer.parseInt(expl);
                  } catch (NumberFormatException e) { }
                }
                RaveTransform tr = new RaveTransform(fileName, name, deplev, false, explosion);
                tr.setRemark(remark);
                transforms.put(name, tr);
              }
              else if (subMode.equals("Context"))
              {
                // For a context, the type attribute is passed through as a raw string.
                RaveContext ctx = new RaveContext(fileName, name, false, type);
                ctx.setRemark(remark);
                contexts.put(name, ctx);
              }
              subMode = null;
            }
          }

          public void startPrefixMapping(String prefix, String uri) throws SAXException {}});
        
        xr.parse(new InputSource(is));
        
        keywordsLoaded = true;
      } 
      catch (SAXException e)
      {
        // SAX errors, including the document-type checks above, are rethrown unchecked rather than
        // stored in error.
        throw new RuntimeException(e);
      }
      // Reached only when the parse succeeds.
      System.out.println("Keywords loaded in " + (System.currentTimeMillis() - startTime) + " ms");
    }
  }

  public RaveDefinition lookup(String name)
  {
    // The name is lower-cased with a fixed locale, so only entries stored under lower-case keys
    // can match.
    name = name.toLowerCase(Locale.ENGLISH);
    
    // When a name is in more than one map, the keyword map is checked first, then contexts, then
    // transforms.
    RaveDefinition kw = keywords.get(name);
    if (kw != null) return kw;
    
    kw = contexts.get(name);
    if (kw != null) return kw;
    
    return transforms.get(name);
  }

  public Exception getError()
  {
    return error;
  }
}
