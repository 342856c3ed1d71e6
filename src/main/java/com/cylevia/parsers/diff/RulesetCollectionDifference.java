package com.cylevia.parsers.diff;

import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.rave.parser.RaveCodeModel;
import com.cylevia.parsers.rave.parser.RaveObject;
import com.cylevia.parsers.rave.parser.Ruleset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public class RulesetCollectionDifference<E> {
	/**
	 * Values in the order they were first accepted; toString walks this list, so output follows
	 * input order rather than hash order.
	 */
	private ArrayList<E> keys;
	private HashMap<E, Set<RulesetDifference.DiffNode>> nodes = new HashMap<E, Set<RulesetDifference.DiffNode>>();

	/** Accumulate a ruleset collection difference; comparer gives, for each value, the comparer
	 * that tells whether a ruleset instance has that value
	 */
	public RulesetCollectionDifference(Iterable<E> vals,
			Function<E, RulesetComparer<Boolean>> comparer, RaveCodeModel codeModel,
			boolean skipEmpty) throws RaveException {
		ArrayList<E> v = new ArrayList<E>();
		for (E k : vals) {
			RulesetDifference<Boolean> val = new RulesetDifference<Boolean>(comparer.apply(k), codeModel, true);
			// With skipEmpty, a value for which no ruleset or product yields true is left out of
			// both keys and nodes.
			if (skipEmpty && val.allEqualTo(false)) {
				continue;
			}
			RulesetDifference.DiffNode[] dn = val.get(true);
			HashSet<RulesetDifference.DiffNode> set = new HashSet<RulesetDifference.DiffNode>(dn.length);
			for (RulesetDifference.DiffNode d : dn) {
				set.add(d);
			}
			nodes.put(k, set);
			v.add(k);
		}
		this.keys = v;
	}
	
	/** Accumulate a ruleset collection difference (for a comparer with iterables as values)
	 */
	public RulesetCollectionDifference(RulesetComparer<Iterable<E>> comparer, RaveCodeModel codeModel, boolean skipEmpty)
	throws RaveException {
		RulesetDifference<Iterable<E>> diff = new RulesetDifference<Iterable<E>>(comparer, codeModel, true);
		Map<Iterable<E>, Set<RulesetDifference.DiffNode>> diffs = diff.getDifferences();
		// When all rulesets agree, every value holds for all of them.
		if (diffs.isEmpty() && diff.value != null) {
			diffs.put(diff.value, Collections.singleton(RulesetDifference.DiffNode.DEFAULT));
		}
		ArrayList<E> v = new ArrayList<E>();
		HashSet<E> needsMerge = new HashSet<E>();
		for (Iterable<E> d : diffs.keySet()) {
			Set<RulesetDifference.DiffNode> newNodes = diffs.get(d);
			for (E e : d) {
				Set<RulesetDifference.DiffNode> prevNodes = nodes.get(e);
				if (prevNodes == null) {
					// The first iterable containing e supplies the node set itself, not a copy; a
					// later hit replaces it with a fresh union instead of mutating it.
					nodes.put(e, newNodes);
					v.add(e);
				}
				else {
					HashSet<RulesetDifference.DiffNode> newSet = new HashSet<RulesetDifference.DiffNode>(prevNodes);
					newSet.addAll(newNodes);
					// Only values seen under more than one iterable need merging, because a single
					// set from RulesetDifference never holds both a ruleset-wide node and
					// per-product nodes of the same ruleset.
					needsMerge.add(e);
					nodes.put(e, newSet);
				}
			}
		}
		for (E e : needsMerge) {
			// merge rewrites the set in place, collapsing a ruleset whose products are all present
			// into one ruleset-only node.
			RulesetDifference.DiffNode.merge(codeModel, nodes.get(e));
		}
		this.keys = v;
	}
	
	/**
	 * Get the rulesets and products that give the specified value
	 */
	public RulesetDifference.DiffNode[] get(E val) {
		Set<RulesetDifference.DiffNode> dns = nodes.get(val);
		// Throws NullPointerException for a value that is not among keys().
		return dns.toArray(new RulesetDifference.DiffNode[dns.size()]);
	}
	
	/**
	 * Get the values contained in this ruleset collection (that this difference wrapper is describing)
	 */
	public ArrayList<E> keys() {
		return keys;
	}

	@Override
	public String toString() {
		return toString("\n");
	}
	
	public String toString(String itemSep) {
		return toString(itemSep, " (", ", ", ")");
	}
	
	/** Comparable to RulesetDifference.toString()
	 */
	public String toString(String itemSep, String valKeySep, String keySep, String keyEnd) {
		StringBuilder sb = new StringBuilder();
		for (E e : keys) {
			if (sb.length() > 0) {
				sb.append(itemSep);
			}
			if (e instanceof RaveObject) {
				sb.append(((RaveObject)e).getName());
			}
			else {
				sb.append(e.toString());
			}
			sb.append(valKeySep);
			boolean first = true;
			// Copied into a TreeSet so the nodes print in DiffNode.compareTo order: default first,
			// then rulesets by name.
			for (RulesetDifference.DiffNode d : new TreeSet<RulesetDifference.DiffNode>(nodes.get(e))) {
				if (first) {
					first = false;
				}
				else {
					sb.append(keySep);
				}
				sb.append(d.toString());
			}
			sb.append(keyEnd);
		}
		return sb.toString();
	}


	public static class ProductCollectionDifference<E> {
		private ArrayList<E> keys;
		private HashMap<E, Set<ProductType>> nodes = new HashMap<E, Set<ProductType>>();
		
		/** Accumulate a ruleset collection difference for all products; comparer gives, for each
		 * value, the comparer that tells whether a product instance has that value
		 */
		public ProductCollectionDifference(Iterable<E> vals, Function<E, RulesetComparer<Boolean>> comparer, Ruleset rs, boolean skipEmpty)
		throws RaveException {
			ArrayList<E> v = new ArrayList<E>();
			for (E k : vals) {
				RulesetDifference.ProductDifference<Boolean> val = new RulesetDifference.ProductDifference<Boolean>(comparer.apply(k), rs, true);
				if (skipEmpty && val.allEqualTo(false)) {
					continue;
				}
				RulesetDifference.DiffNode[] dn = val.get(true);
				HashSet<ProductType> pt = new HashSet<ProductType>(dn.length);
				for (RulesetDifference.DiffNode p : dn) {
					pt.add(p.productType);
				}
				nodes.put(k, pt);
				v.add(k);
			}
			this.keys = v;
		}
		
		/** Accumulate a ruleset collection difference for all products (for a comparer with iterables as values)
		 */
		public ProductCollectionDifference(RulesetComparer<Iterable<E>> comparer, Ruleset rs, boolean skipEmpty)
		throws RaveException {
			RulesetDifference.ProductDifference<Iterable<E>> diff = new RulesetDifference.ProductDifference<Iterable<E>>(comparer, rs, true);
			ArrayList<E> v = new ArrayList<E>();
			// When every ruleset agrees, the shared iterable goes straight to the product set;
			// otherwise the per-product differences are used.
			if (diff.hasValue()) { // All nodes get all products
				ProductType[] pt = rs.getProducts();
				HashSet<ProductType> pts = new HashSet<ProductType>(pt.length);
				for (int i = 0; i < pt.length; i++) {
					pts.add(pt[i]);
				}
				for (E e : diff.value) {
					// Every value shares this one product set instance.
					nodes.put(e, pts);
					v.add(e);
				}
			}
			else {
				Map<Iterable<E>, Set<RulesetDifference.DiffNode>> diffs = diff.getDifferences();
				for (Iterable<E> d : diffs.keySet()) {
					Set<RulesetDifference.DiffNode> newNodes = diffs.get(d);
					HashSet<ProductType> newProds = new HashSet<ProductType>();
					for (RulesetDifference.DiffNode dn : newNodes) {
						newProds.add(dn.productType);
					}
					for (E e : d) {
						Set<ProductType> prevNodes = nodes.get(e);
						if (prevNodes == null) {
							nodes.put(e, newProds);
							v.add(e);
						}
						else {
							// newProds is shared by every e in d, so the union is a new set.
							HashSet<ProductType> newSet = new HashSet<ProductType>(prevNodes);
							newSet.addAll(newProds);
							nodes.put(e, newSet);
						}
					}
				}
			}
			this.keys = v;
		}
		
		/**
		 * Get the products that give the specified value
		 */
		public ProductType[] get(E val) {
			Set<ProductType> pts = nodes.get(val);
			// Throws NullPointerException for a value that is not among keys().
			return pts.toArray(new ProductType[pts.size()]);
		}
		
		/**
		 * Get the values contained in this ruleset collection (that this difference wrapper is describing)
		 */
		public ArrayList<E> keys() {
			return keys;
		}

		@Override
		public String toString() {
			return toString("\n");
		}
		
		public String toString(String itemSep) {
			return toString(itemSep, " (", ", ", ")");
		}

		/** Comparable to RulesetDifference.toString()
		 */
		public String toString(String itemSep, String valKeySep, String keySep, String keyEnd) {
			StringBuilder sb = new StringBuilder();
			for (E e : keys) {
				if (sb.length() > 0) {
					sb.append(itemSep);
				}
				if (e instanceof RaveObject) {
					sb.append(((RaveObject)e).getName());
				}
				else {
					sb.append(e.toString());
				}
				sb.append(valKeySep);
				boolean first = true;
				for (ProductType pt : new TreeSet<ProductType>(nodes.get(e))) {
					if (first) {
						first = false;
					}
					else {
						sb.append(keySep);
					}
					sb.append(pt.getFriendlyName());
				}
				sb.append(keyEnd);
			}
			return sb.toString();
		}
		
		public RulesetDifference.DiffNode[] getDifferences(E val) {
			ProductType[] pt = get(val);
			RulesetDifference.DiffNode[] d = new RulesetDifference.DiffNode[pt.length];
			for (int i = 0; i < pt.length; i++) {
				// Nodes carry only the product type, with a null ruleset, so they print as the
				// product's friendly name.
				d[i] = new RulesetDifference.DiffNode(null, pt[i]);
			}
			return d;
		}
	}
}
