package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ICompilationUnit;
import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.parser.RaveException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Main entity for rave code
 */
public class RaveCodeModel {

  /**
   * Supplies the source for a module that is not yet known to the model; used by lookupFile only
   * while files are unlocked.
   */
  public interface IResourceStreamProvider {
    RaveParserSourceInput getModuleInput(RaveCodeModel model, String name, LookupType lookupType) throws IOException;

    /**
     * Lists every source of the lookup type, from the carmsys tree when carmsys is set.
     */
    RaveParserSourceInput[] getAllInputs(RaveCodeModel model, LookupType lookupType, boolean carmsys);
  }

  /**
   * Supplies the keyword definitions for a product; when none is given, keyword caches are built
   * from the product type alone.
   */
  public interface IKeywordStreamProvider {
    InputStream getKeywords(ProductType pt) throws IOException;
  }

  /**
   * Listener for rave events like compilation unit bound etc
   */
  public interface IRaveListener {
    /**
     * Called when a compilation unit is bound to a ruleset instance
     */
    void moduleBound(RulesetInstance rs, RaveCompilationUnit unit);

    /**
     * Meant to be called once every module has been bound to a ruleset instance.
     */
    void allBound(RaveCodeModel model);
  }

  // Keyword caches per product
  private HashMap<ProductType, RaveKeywordCache> keywords = new HashMap<ProductType, RaveKeywordCache>();

  /**
   * Modules currently being parsed.
   */
  private HashMap<RaveParserSourceInput, RaveCompilationUnit> workingModules = new HashMap<RaveParserSourceInput, RaveCompilationUnit>();

  /**
   * Loaded modules
   */
  private HashMap<RaveParserSourceInput, RaveCompilationUnit> loadedModules = new HashMap<RaveParserSourceInput, RaveCompilationUnit>();

  /**
   * Modules waiting to be parsed.
   */
  private HashMap<RaveParserSourceInput, RaveCompilationUnit> pendingModules = new HashMap<RaveParserSourceInput, RaveCompilationUnit>();

  // Ruleset instances, in the order they were created
  private LinkedList<RulesetInstance> instances = new LinkedList<RulesetInstance>();

  // Rulesets
  private ConcurrentHashMap<RaveParserSourceInput, Ruleset> rulesets = new ConcurrentHashMap<RaveParserSourceInput, Ruleset>();

  /**
   * File loader
   */
  private IResourceStreamProvider fileLoader;
  private IErrorHandler errorHandler;
  private boolean filesLocked = false;
  private ConcurrentLinkedQueue<IRaveListener> listeners = null;
  private IKeywordStreamProvider keywordsProvider;

  public RaveCodeModel(IErrorHandler errorHandler) {
    this(errorHandler, null, null);
  }

  public RaveCodeModel(IErrorHandler errorHandler, IResourceStreamProvider fileLoader) {
    this(errorHandler, fileLoader, null);
  }

  /**
   * The error handler is required; a null throws before any field is set.
   */
  public RaveCodeModel(IErrorHandler errorHandler, IResourceStreamProvider fileLoader, IKeywordStreamProvider keywords) {
    if (errorHandler == null) {
      throw new NullPointerException("Error handler must not be null");
    }
    this.errorHandler = errorHandler;
    this.fileLoader = fileLoader;
    // Without a loader no new file can be fetched, so the model starts locked.
    this.filesLocked = fileLoader == null;
    this.keywordsProvider = keywords;
  }

  /**
   * Add a compilation unit for the specified file to the parse queue.<br>
   * If the file is already loaded, pending or being parsed, the existing compilation unit is returned.
   */
  public RaveCompilationUnit addCompilationUnit(LookupType type, RaveParserSourceInput file) {
    // Source inputs are map keys in all three module maps, so a null source is rejected up front.
    if (file == null) {
      throw new NullPointerException("Source can not be null");
    }
    // Locks are taken in the order loaded, pending, working, the same order lookupModule uses, so
    // the two cannot deadlock each other. Holding all three makes the three checks and the insert
    // atomic, so the same file is never queued twice.
    synchronized (loadedModules) {
      synchronized (pendingModules) {
        synchronized (workingModules) {
          RaveCompilationUnit mod;
          mod = loadedModules.get(file);
          if (mod != null) {
            return mod;
          }
          mod = pendingModules.get(file);
          if (mod != null) {
            return mod;
          }
          mod = workingModules.get(file);
          if (mod != null) {
            return mod;
          }
          // Create module and queue it for parsing
          String modName = new File(file.getFileName()).getName();
          mod = new RaveCompilationUnit(this, modName, file, type);
          pendingModules.put(file, mod);
          return mod;
        }
      }
    }
  }

  /**
   * Get the module for the specified file.<br>
   * If the file loader is locked, the file to be parsed must be loaded - otherwise null will be returned from this
   * method
   */
  public RaveCompilationUnit getCompilationUnit(LookupType t, RaveParserSourceInput file) {
    RaveCompilationUnit unit = null;
    // If another thread is parsing this file, spin until it moves the unit out of workingModules,
    // so a half-loaded unit is never returned.
    if (workingModules.size() > 0) {
      // Wait for another thread to finish parsing this file
      while (true) {
        synchronized (workingModules) {
          if (!workingModules.containsKey(file)) {
            break;
          }
        }
      }
    }
    synchronized (loadedModules) {
      unit = loadedModules.get(file);
    }
    if (unit != null) {
      return unit;
    }
    // A pending unit is parsed on demand here, so callers always get a loaded unit back. When
    // another thread took it first, the lookup again waits for that thread to finish it.
    synchronized (pendingModules) {
      unit = pendingModules.get(file);
    }
    if (unit != null) {
      parseCompilationUnit(unit);
      return getCompilationUnit(t, file);
    }
    // Unknown files are loaded only while unlocked; when locked, only units already known can be
    // returned.
    if (!filesLocked) {
      unit = addCompilationUnit(t, file);
      parseCompilationUnit(unit);
      return getCompilationUnit(t, file);
    }

    // Failed to find file
    return null;
  }

  /**
   * Get a module by name. Only previously loaded modules by this name will be returned. No files will be loaded by this
   * method.
   */
  public RaveCompilationUnit getCompilationUnit(LookupType t, String name) {
    // Matching here ignores case, unlike lookupModule, which uses exact names.
    synchronized (loadedModules) {
      for (RaveCompilationUnit m : loadedModules.values()) {
        if (m.getLookupType() == t) {
          if (m.getName().equalsIgnoreCase(name)) {
            return m;
          }
        }
      }
    }
    return null;
  }

  /**
   * Lock the set of files. While locked, no compilation unit that is not already known will be loaded.
   */
  public void setFilesLocked(boolean b) {
    // Unlocking needs a loader to fetch new files from.
    if (b == false && fileLoader == null) {
      throw new IllegalStateException("Lock can not be unset when fileLoader is not set");
    }
    filesLocked = b;
  }

  /**
   * Parse a pending module and register it as loaded.
   */
  public void parseCompilationUnit(RaveCompilationUnit module) {
    // Only one caller can move a unit out of pending. Later callers return at once, so each unit
    // is loaded at most once.
    synchronized (pendingModules) {
      if (!pendingModules.containsKey(module.getSourceFile())) {
        // Already parsed
        return;
      }
      synchronized (workingModules) {
        // The unit is put in working before it leaves pending, so it is always in at least one map
        // and addCompilationUnit cannot queue it again meanwhile.
        workingModules.put(module.getSourceFile(), module);
      }
      pendingModules.remove(module.getSourceFile());
    }
    // It may take some time to load a module, so release this object
    // during this time
    module.loadSafe();
    // The ruleset is registered and the unit is marked loaded before it leaves working. A thread
    // that stops waiting in getCompilationUnit will then find it in loadedModules.
    synchronized (loadedModules) {
      if (module.isRuleset()) {
        rulesets.put(module.getSourceFile(), new Ruleset(this, module, false));
      }
      loadedModules.put(module.getSourceFile(), module);
      synchronized (workingModules) {
        workingModules.remove(module.getSourceFile());
      }
    }
  }

  /**
   * Get a list of all modules waiting to be parsed
   */
  public RaveCompilationUnit[] getParseQueue() {
    RaveCompilationUnit[] ret = null;
    synchronized (pendingModules) {
      ret = pendingModules.values().toArray(new RaveCompilationUnit[pendingModules.size()]);
    }
    return ret;
  }

  /**
   * Get a list of all loaded modules.
   */
  public RaveCompilationUnit[] getCompilationUnits() {
    synchronized (loadedModules) {
      return loadedModules.values().toArray(new RaveCompilationUnit[loadedModules.size()]);
    }
  }

  /**
   * Returns true if no modules are waiting to be parsed
   */
  public boolean isAllModulesParsed() {
    synchronized (pendingModules) {
      return pendingModules.size() == 0;
    }
  }

  /**
   * Parse all pending modules
   */
  public void loadAll() {
    // Loading a unit can queue the modules it references, so the queue is drained again until no
    // new units appear.
    while (!isAllModulesParsed()) {
      for (RaveCompilationUnit module : getParseQueue()) {
        parseCompilationUnit(module);
      }
    }
  }

  /**
   * Bind all rulesets
   */
  public void bindAll() {
    // Asking for each product's instance builds and binds it if it does not exist yet.
    for (Ruleset rs : getRulesets()) {
      for (ProductType pt : rs.getProducts()) {
        rs.getInstance(pt);
      }
    }
  }

  /**
   * Find a known module (loaded, pending or being parsed) by name and type.
   */
  RaveCompilationUnit lookupModule(String name, LookupType type) throws IOException {
    // Searches loaded, then pending, then working units, so a loaded unit wins over a queued one
    // with the same name and type.
    synchronized (loadedModules) {
      synchronized (pendingModules) {
        synchronized (workingModules) {
          for (RaveCompilationUnit m : loadedModules.values()) {
            if (m.getCompilationUnitType() == type) {
              if (m.getName().equals(name)) {
                return m;
              }
            }
          }
          for (RaveCompilationUnit m : pendingModules.values()) {
            if (m.getCompilationUnitType() == type) {
              if (m.getName().equals(name)) {
                return m;
              }
            }
          }
          for (RaveCompilationUnit m : workingModules.values()) {
            if (m.getCompilationUnitType() == type) {
              if (m.getName().equals(name)) {
                return m;
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * The cache is built lazily and kept per product for reuse.
   */
  RaveKeywordCache getKeywords(ProductType pt) {
    RaveKeywordCache keywds = keywords.get(pt);
    if (keywds == null) {
      if (keywordsProvider == null) {
        keywds = new RaveKeywordCache(pt);
      }
      else {
        keywds = new RaveKeywordCache(pt, keywordsProvider);
      }
      keywords.put(pt, keywds);
    }
    return keywds;
  }

  /**
   * Known modules are found first, so a file already in the model is never fetched from the loader
   * again.
   */
  RaveParserSourceInput lookupFile(String name, LookupType type) throws IOException {
    RaveCompilationUnit u = lookupModule(name, type);
    if (u != null) {
      return u.getSourceFile();
    }
    if (filesLocked) {
      return null;
    }
    if (fileLoader == null) {
      throw new IllegalStateException("File loader null but unlocked");
    }
    return fileLoader.getModuleInput(this, name, type);
  }

  public IResourceStreamProvider getFileLoader() {
    return this.fileLoader;
  }

  RaveParserSourceInput lookupFile(RaveModuleReference ref) throws IOException {
    return lookupFile(ref.getName(), ref.getReferenceType().toLookupType());
  }

  /**
   * Lookup errors go to the error handler and give a null result, the same as a ruleset that
   * cannot be found.
   */
  public RulesetInstance getRuleset(String name, ProductType productType) {
    RaveParserSourceInput in = null;
    try {
      in = lookupFile(name, LookupType.Ruleset);
    }
    catch (IOException e) {
      errorHandler.addError(null, new RaveException(e.getMessage()));
    }
    if (in == null) {
      return null;
    }
    return getRulesetInstance(in, productType);
  }

  /**
   * Parse the unit of a changed file again, and bind every ruleset instance again so that it
   * answers from the new text. A file that the model does not hold is ignored.
   */
  public void reloadFile(RaveParserSourceInput file) {
    RaveCompilationUnit unit;
    synchronized (loadedModules) {
      unit = loadedModules.get(file);
    }
    if (unit == null) {
      return;
    }
    purgeCompilationUnit(unit);
    unit.loadSafe();
    bindCompilationUnit(unit);
  }

  /**
   * Get the error handler
   */
  public IErrorHandler getErrorHandler() {
    return errorHandler;
  }

  /**
   * Remove all symbols and definitions defined by the module
   */
  void purgeCompilationUnit(RaveCompilationUnit module) {
    module.purge();
    // Each instance binds again from scratch the next time it is bound.
    for (RulesetInstance l : instances) {
      l.allBound = false;
    }
  }

  /**
   * Bind this module to all ruleset instances. This is the entry method for the binder
   */
  void bindCompilationUnit(RaveCompilationUnit module) {
    // A unit must be loaded before binding so that its definitions exist for each instance.
    if (!loadedModules.containsValue(module)) {
      throw new IllegalArgumentException("Compilation unit not loaded before bound");
    }
    // Every ruleset instance is bound, in the order the instances were created; one that has
    // been purged binds again from scratch, the unit included where it is used.
    for (RulesetInstance inst : instances) {
      inst.bind();
    }
  }

  /**
   * Get an instance of the root compilation unit. This will make sure that every module is loaded and parsed and
   * updated for the specified product
   */
  public RulesetInstance getRulesetInstance(RaveParserSourceInput root, ProductType product) {
    // Return the ruleset instance
    RulesetInstance ret;
    // Instances are unique per root source and product. Roots are compared by identity, so an
    // equal but distinct source object gives a new instance.
    synchronized (instances) {
      for (RulesetInstance i : instances) {
        if (i.getRuleset().getRoot().getSourceFile() == root) {
          if (i.getProductType() == product) {
            // Return this instance
            return i;
          }
        }
      }

      // All pending modules are parsed before the ruleset is created.
      loadAll();
      Ruleset rst;
      synchronized (rulesets) {
        rst = rulesets.get(root);
        if (rst == null) {
          RaveCompilationUnit unit = getCompilationUnit(LookupType.Ruleset, root);
          rst = new Ruleset(this, unit, false);

          rulesets.put(root, rst);
        }
      }
      ret = new RulesetInstance(rst, product);
      instances.add(ret);
    }
    // Binding happens outside the instances lock, so a slow bind does not block lookups of other
    // instances.
    ret.bind();
    return ret;
  }

  public Ruleset[] getRulesets() {
    return rulesets.values().toArray(new Ruleset[rulesets.size()]);
  }

  void raiseModuleBound(RulesetInstance rst, RaveCompilationUnit unit) {
    if (listeners != null) {
      for (IRaveListener l : listeners) {
        l.moduleBound(rst, unit);
      }
    }
  }

  /**
   * Queue all modules referenced by a module for loading
   */
  void raiseCompilationUnitLoaded(RaveCompilationUnit unit) {
    // Referenced modules are only queued here, not parsed; loadAll or getCompilationUnit parses
    // them later.
    for (RaveModuleReference ref : unit.getAllCompilationUnitReferences()) {
      try {
        RaveParserSourceInput src = lookupFile(ref);
        // A null source means a locked model could not find the module, so the reference is
        // skipped.
        if (src != null) {
          addCompilationUnit(ref.getReferenceType().toLookupType(), src);
        }
      }
      catch (IOException e) {
        e.printStackTrace();
        errorHandler.addError(unit, new RaveException(e.getMessage()));
      }
    }
  }

  public void addRaveListener(IRaveListener listener) {
    // The listener queue is created on first registration; until then, raised events reach no one.
    if (listeners == null) {
      listeners = new ConcurrentLinkedQueue<IRaveListener>();
    }
    listeners.add(listener);
  }

  public void removeRaveListener(IRaveListener listener) {
    if (listeners == null) {
      return;
    }
    listeners.remove(listener);
  }

  /**
   * Parse an expression, but do not bind it.
   */
  public RaveExpression parseExpressionWithoutBinding(String expr) throws RaveException {
    return RulesetInstance.parseNoBind(expr);
  }

  public static interface IErrorHandler {
    void addError(ICompilationUnit unit, RaveException er);

    void clearErrors(ICompilationUnit unit);
  }

  public static interface RaveParserSourceInput {
    boolean isPartOfCarmsys();

    InputStream getInputStream() throws IOException;

    String getFileName();
  }

  public enum LookupType {
    Ruleset,
    Import,
    Require,
    Etable
  }

  /**
   * Retrieve definitions matching the specified type from all loaded modules, optionally ignoring redefinitions
   */
  public RaveDefinition[] getAllDefinitions(int type, boolean uniqueOnly) {
    // Each unit appends its matching definitions to the shared list.
    ArrayList<RaveDefinition> defs=new ArrayList<RaveDefinition>();
    synchronized (loadedModules) {
      for (RaveCompilationUnit m:loadedModules.values()) {
        m.getDefinitions(defs, type, uniqueOnly);
      }
    }
    return defs.toArray(new RaveDefinition[defs.size()]);
  }
}
