/*
 * Wraps a loaded root compilation unit as a rule set. The constructor checks that the code model
 * is present and the root is loaded, and, unless this is a pseudo rule set, that the root is
 * declared a rule set. Product queries read the root's referenced products and always count
 * STUDIO. Instances and compilation units are looked up in the code model passed in.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ProductType;

import java.io.File;
import java.util.ArrayList;

/**
 * A rule set rooted at a loaded compilation unit.
 */
public class Ruleset {
	RaveCodeModel cache;
	int dirtyModuleIndex = 0;
	boolean initialLoad = false;
	RaveCompilationUnit root;
	boolean pseudoRuleset;
	boolean autoLoad = false;
	boolean allLoaded = false;
	long version = 0;
	

	Ruleset(RaveCodeModel cache, RaveCompilationUnit root, boolean isPseudoRuleset) {
		if(cache == null) {
			throw new NullPointerException("cache is null");
		}
		this.cache = cache;
		this.pseudoRuleset = isPseudoRuleset;
		this.root = root;
		
		if(!root.isLoaded()) {
			throw new IllegalArgumentException("Can only use a loaded module");
		}
		if(!pseudoRuleset && !root.isRuleset()) {
			throw new IllegalArgumentException("Root of rule set must be defined as a rule set, not a module.");
		}
	}

	public RulesetInstance getInstance(ProductType pt) {
		return cache.getRulesetInstance(root.getSourceFile(), pt);
	}

	public RaveCodeModel.IErrorHandler getErrorHandler() {
		return cache.getErrorHandler();
	}
	
	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

    public RaveCompilationUnit getRoot() {
		return root;
	}

	public String getName() {
		if(root == null) {
			return "";
		}
		
    	return new File(root.getFileName()).getName();
    }

	/**
	 * STUDIO is always in the result: with no referenced products it is the only entry, and
	 * otherwise it is appended last when missing. toArray writes a null just after the copied
	 * entries in the oversized array, and the next line overwrites it; e.g. {X} gives [X, STUDIO].
	 */
	public ProductType[] getProducts() {
		if(root.referencedProducts == null) {
			return new ProductType[] { ProductType.STUDIO };
		}
		if(root.referencedProducts.contains(ProductType.STUDIO)) {
			return root.referencedProducts.toArray(new ProductType[root.referencedProducts.size()]);
		}
		ProductType[] pt = root.referencedProducts
				.toArray(new ProductType[root.referencedProducts.size() + 1]);
		pt[pt.length - 1] = ProductType.STUDIO;
		return pt;
	}
    
	public boolean isForProduct(ProductType pt) {
		// Agrees with getProducts: STUDIO is accepted even when the root lists no products.
		if(pt == ProductType.STUDIO) {
			return true;
		}
		if(root.referencedProducts == null) {
			return false;
		}
		return root.referencedProducts.contains(pt);
	}

	public RulesetInstance[] getInstances() {
		ProductType[] pts = getProducts();
		RulesetInstance[] rsi = new RulesetInstance[pts.length];
		// Gives one instance per product, in the same order as getProducts.
		for (int i = 0; i < pts.length; i++) {
			rsi[i] = getInstance(pts[i]);
		}
		return rsi;
	}
    
	public RaveCompilationUnit[] getCompilationUnits() {
		ArrayList<RaveCompilationUnit> units = new ArrayList<RaveCompilationUnit>();
		for(RaveModuleReference ref : root.getAllCompilationUnitReferences()) {
			RaveCompilationUnit cu = cache.getCompilationUnit(ref.getReferenceType().toLookupType(), ref.getName());
			// References the code model cannot resolve are skipped, so the result can be shorter
			// than the reference list.
			if(cu != null) {
				units.add(cu);
			}
		}
		return units.toArray(new RaveCompilationUnit[units.size()]);
	}
	
	public interface IAsyncStatus {
		public boolean isCancelled();
	}

	public RaveCodeModel getCodeModel() {
		return cache;
	}
	
}
