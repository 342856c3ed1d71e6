/*
 * Works out, for a property read from every product instance of every ruleset in a code model,
 * which rulesets and products give which value. ProductDifference asks the comparer about each
 * product of one ruleset and keeps one shared value until two products disagree; from then on it
 * keeps a per-product map instead. RulesetDifference builds one ProductDifference per ruleset and
 * keeps one shared value the same way, switching to a map of per-ruleset results when rulesets
 * disagree or one ruleset has no single value. getDifferences inverts those maps into value to
 * DiffNode sets, and the toString and get methods read from that inverted map.
 */
package com.cylevia.parsers.diff;

import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.rave.parser.RaveCodeModel;
import com.cylevia.parsers.rave.parser.Ruleset;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings("unchecked")
public class RulesetDifference<E> {
	/**
	 * Names where a value holds: a ruleset and product, a ruleset alone (all its products), or
	 * neither (the default, meaning all rulesets agree).
	 */
	public static class DiffNode implements Comparable<DiffNode> {
		static DiffNode DEFAULT = new DiffNode(null, null);
		static DiffNode[] DEFAULT_ARRAY = { DEFAULT };
		static DiffNode[] EMPTY_ARRAY = {};

		Ruleset ruleset;
		ProductType productType;
		
		public DiffNode(Ruleset ruleset, ProductType productType) {
			this.ruleset = ruleset;
			this.productType = productType;
		}
		
		public boolean isDefault() {
			if (ruleset == null && productType == null) {
				return true;
			}
			return false;
		}
		
		public String toString() {
			if (productType == null) {
				if (ruleset == null) {
					return "default";
				}
				else {
					return ruleset.getName();
				}
			}
			if (ruleset == null) {
				return productType.getFriendlyName();
			}
			else {
				return ruleset.getName()+" "+productType.getFriendlyName();
			}
		}
		
		/** For the provided set of rulesets/products, merge where all products for one
		 * ruleset are given
		 */
		public static void merge(RaveCodeModel codeModel, Set<DiffNode> s) {
			Set<DiffNode> merged = new HashSet<DiffNode>();
			// Drains s into merged one ruleset at a time and puts the result back, so the caller's set
			// is changed in place.
			while (s.size() > 0) {
				DiffNode node = s.iterator().next();
				s.remove(node);
				if (node.ruleset == null) {
					merged.add(node);
					continue;
				}
				Set<DiffNode> sameRuleset = new HashSet<DiffNode>();
				sameRuleset.add(node);
				for (DiffNode d : s) {
					if (d.ruleset == node.ruleset) {
						sameRuleset.add(d);
					}
				}
				for (DiffNode d : sameRuleset) {
					s.remove(d);
				}
				// The count is of distinct node objects in the set, so it equals the product count
				// only when every product of the ruleset is covered.
				if (sameRuleset.size() == node.ruleset.getProducts().length) {
					merged.add(new DiffNode(node.ruleset, null)); // All products in this ruleset
				}
				else {
					merged.addAll(sameRuleset); // Could not merge all...
				}
			}
			s.addAll(merged);
		}

		@Override
		public int compareTo(DiffNode o) {
			// Sort order: within one ruleset, the ruleset-only node comes first, then products in
			// their own order; across rulesets, nodes with no ruleset come first and the rest sort
			// by ruleset name.
			if (o.ruleset == ruleset) {
				if (productType == null) {
					if (o.productType == null) {
						return 0;
					}
					else {
						return -1;
					}
				}
				else {
					if (o.productType == null) {
						return 1;
					}
					else {
						return productType.compareTo(o.productType);
					}
				}
			}
			else {
				if (ruleset == null) {
					if (o.ruleset == null) {
						return 0;
					}
					else {
						return -1;
					}
				}
				else {
					if (o.ruleset == null) {
						return 1;
					}
					else {
						return ruleset.getName().compareTo(o.ruleset.getName());
					}
				}
			}
		}
	}
	
	/**
	 * value keeps the first ruleset's value even after sub is built, so it only means "all
	 * rulesets give this" while sub is null.
	 */
	E value = null;
	private HashMap<Ruleset, ProductDifference<E>> sub = null;
	
	/** Accumulate a ruleset difference
	 */
	public RulesetDifference(RulesetComparer<E> comparer, RaveCodeModel codeModel,
			boolean skipNull) throws RaveException	{
		// Example: rulesets A and B each give 5 for all products, so sub stays null and value is
		// 5. If C's products disagree, C has no single value, ok becomes false, and sub is filled
		// with A, B and C. From then on the sub != null test forces every later ruleset into sub.
		boolean first = true;
		Ruleset[] rs = codeModel.getRulesets();
		ProductDifference<E>[] diffs = new ProductDifference[rs.length];
		for (int i = 0; i < rs.length; i++) {
			diffs[i] = new ProductDifference<E>(comparer, rs[i], skipNull);
			boolean ok = diffs[i].hasValue();
			if (first) {
				first = false;
				value = diffs[i].value;
			}
			else {
				if (sub != null || (value == null) != (diffs[i].value == null) ||
						(value != null && !value.equals(diffs[i].value))) {
					ok = false;
				}
			}
			if (sub != null) {
				// With skipNull, a ruleset whose single value is null (every product gave null or
				// was skipped) is left out; rulesets with per-product maps are always kept.
				if (!skipNull || diffs[i].value != null || !diffs[i].hasValue()) {
					sub.put(rs[i], diffs[i]);
				}
			}
			else if (!ok) {
				sub = new HashMap<Ruleset, ProductDifference<E>>();
				for (int j = 0; j <= i; j++) {
					if (!skipNull || diffs[j].value != null || !diffs[j].hasValue()) {
						sub.put(rs[j], diffs[j]);
					}
				}
			}
		}
	}
	
	/**
	 * Are all rulesets='val'
	 */
	public boolean allEqualTo(E val) {
		// With sub present, only the rulesets kept in sub are checked, so rulesets dropped by
		// skipNull do not count against val.
		if (sub == null) {
			if (val == null) {
				if (value == null) {
					return true;
				}
				return false;
			}
			return val.equals(value);
		}
		for (ProductDifference<E> v : sub.values()) {
			if (!v.allEqualTo(val)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns an empty map while all rulesets agree, so callers must then fall back to value.
	 * Values from different rulesets are grouped by E's equals and hashCode.
	 */
	public Map<E, Set<DiffNode>> getDifferences() {
		HashMap<E, Set<DiffNode>> v = new HashMap<E, Set<DiffNode>>();
		if (sub != null) {
			for (ProductDifference<E> r : sub.values()) {
				r.addTo(v);
			}
		}
		return v;
	}

	@Override
	public String toString() {
		return toString(", ", ", ", " (", ")");
	}

	/**
	 * Case-insensitive ordering for the five-argument toString; the four-argument form passes
	 * null, so Arrays.sort falls back to natural order.
	 */
	Comparator<String> defStrCmp = new Comparator<String>() {
		public int compare(String o1, String o2) {
			return o1.compareToIgnoreCase(o2);
		}	
	};

	public String toString(String valueDelimiter, String rulesetDelimiter, 
			String rulesetsPrefix, String rulesetsSuffix) {
		return toString(valueDelimiter, rulesetDelimiter,
				rulesetsPrefix, rulesetsSuffix, null);
	}
	
	public String toString(String valueDelimiter, String rulesetDelimiter, 
			String rulesetsPrefix, String rulesetsSuffix,
			Comparator<String> cmp) {
		if (sub == null) {
			return String.valueOf(value);
		}
		StringBuilder sb = new StringBuilder();
		Map<E, Set<DiffNode>> diffs = getDifferences();
		boolean firstValue = true;
		for (E k : diffs.keySet()) {
			if (firstValue) {
				firstValue = false;
			}
			else {
				sb.append(valueDelimiter);
			}
			sb.append(k);
			// One distinct value is possible with sub present, e.g. with skipNull, A gives 5, B
			// gives only null and is dropped, C gives 5; then only the value is printed.
			if (diffs.size() == 1) {// all the same
				break;
			}
			sb.append(rulesetsPrefix);
			boolean first = true;
			Set<DiffNode> nodes = diffs.get(k);
			String[] names = new String[nodes.size()];
			int i = 0;
			for (DiffNode d : nodes) {
				names[i++] = d.toString();
			}
			Arrays.sort(names, cmp);
			for (String d : names) {
				if (first) {
					first = false;
				}
				else {
					sb.append(rulesetDelimiter);					
				}
				sb.append(d);
			}
			sb.append(rulesetsSuffix);
		}
		return sb.toString();
	}

	/**
	 * Without sub the answer is all-or-nothing: the single default node when every ruleset gives
	 * valof, otherwise none.
	 */
	public DiffNode[] get(E valof) {
		if (sub == null) {
			return allEqualTo(valof) ? DiffNode.DEFAULT_ARRAY : DiffNode.EMPTY_ARRAY;
		}
		Map<E, Set<DiffNode>> diffs = getDifferences();
		Set<DiffNode> k = diffs.get(valof);
		if (k == null) {
			return DiffNode.EMPTY_ARRAY;
		}
		return k.toArray(new DiffNode[k.size()]);
	}

	public String toStringMatching(E valof, String delimiter) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		DiffNode[] dn = get(valof);
		String[] s = new String[dn.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = dn[i].toString();
		}
		Arrays.sort(s);
		for (String ss : s) {
			if (first) {
				first = false;
			}
			else {
				sb.append(delimiter);
			}
			sb.append(ss);
		}
		return sb.toString();
	}

	
	public static class ProductDifference<E> {
		E value = null;
		private HashMap<ProductType, E> sub = null;
		private Ruleset rs;
		
		public ProductDifference(RulesetComparer<E> comparer, Ruleset rs,
				boolean skipNull) throws RaveException {
			boolean first = true;
			this.rs = rs;
			ProductType[] pts = rs.getProducts();
			HashSet<ProductType> skipped = new HashSet<ProductType>();
			for (int i = 0; i < pts.length; i++) {
				// With skipNull, products whose value is null are left out entirely: they neither
				// set value nor appear in sub.
				E val = comparer.getComparableProperty(rs.getInstance(pts[i]));
				if (skipNull && val == null) {
					skipped.add(pts[i]);
					continue;
				}
				if (first) {
					first = false;
					value = val;
				}
				else {
					// Example: p1=3, p2=3, p3=4. At p3, sub is filled with p1=3 and p2=3, value is
					// reset to null, and p3=4 is added; any later product goes straight into sub.
					if (sub != null || (value == null) != (val == null) ||
							(value != null && !value.equals(val))) {
						if (sub == null) {
							sub = new HashMap<ProductType, E>();
							// Backfills the earlier products that were not skipped with the value
							// they shared.
							for (int j = 0; j < i; j++) {
								if (!skipped.contains(pts[j])) {
									sub.put(pts[j], value);
								}
							}
						}
						value = null;
						sub.put(pts[i], val);
					}
				}
			}
		}
		
		/**
		 * Are all products='val'
		 */
		public boolean allEqualTo(E val) {
			if (sub == null) {
				if (val == null) {
					if (value == null) {
						return true;
					}
					return false;
				}
				return val.equals(value);
			}
			for (E v : sub.values()) {
				if (val == null) {
					if (v != null) {
						return false;
					}
				}
				else if (!val.equals(v)) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * True when no two kept products disagreed, including when every product was skipped or
		 * the ruleset has none; value is then null.
		 */
		public boolean hasValue() {
			if (sub == null) {
				return true;
			}
			return false;
		}
		
		/**
		 * Writes the names of the products held in sub, not their values; without sub it writes
		 * only the ruleset name, and only when asked.
		 */
		private void format(String valueDelimiter, StringBuilder sb, boolean includeRulesetName) {
			if (sub != null) {
				boolean first = true;
				for (ProductType pt : sub.keySet()) {
					if (first) {
						first = false;
					}
					else if (valueDelimiter != null) {
						sb.append(valueDelimiter);
					}
					if (includeRulesetName) {
						sb.append(rs.getName());
						sb.append(" ");
					}
					sb.append(pt.getFriendlyName());
				}
			}
			else if (includeRulesetName) {
				sb.append(rs.getName());
			}
		}

		/**
		 * Returns no nodes when sub is null, whatever valof is; only products held in the
		 * per-product map can match, compared with Objects.equals so null matches null.
		 */
		public DiffNode[] get(E valof) {
			if (sub == null) {
				return DiffNode.EMPTY_ARRAY;
			}
			HashSet<DiffNode> k = new HashSet<DiffNode>();
			for (ProductType p : sub.keySet()) {
				E v = sub.get(p);
				if (Objects.equals(v, valof)) {
					k.add(new DiffNode(rs, p));
				}
			}
			return k.toArray(new DiffNode[k.size()]);
		}

		public String toString(E valof, String delimiter) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (DiffNode dn : get(valof)) {
				if (first) {
					first = false;
				}
				else {
					sb.append(delimiter);
				}
				sb.append(dn.productType.getFriendlyName());
			}
			return sb.toString();			
		}
		
		public String toString(String valueDelimiter) {
			StringBuilder sb = new StringBuilder();
			format(valueDelimiter, sb, false);
			return sb.toString();
		}

		@Override
		public String toString() {
			return toString(", ");
		}

		public String toString(E valof) {
			return toString(valof, ", ");
		}

		public Map<E, Set<DiffNode>> getDifferences() {
			HashMap<E, Set<DiffNode>> v = new HashMap<E, Set<DiffNode>>();
			addTo(v);
			return v;
		}

		/**
		 * Adds into the caller's map, which lets RulesetDifference merge every ruleset into one
		 * map; a ruleset with a single value adds one ruleset-only node under that value.
		 */
		private void addTo(Map<E, Set<DiffNode>> v) {
			if (sub != null) {
				for (ProductType pt : sub.keySet()) {
					E val = sub.get(pt);
					Set<DiffNode> s = v.get(val);
					if (s == null) {
						s = new HashSet<DiffNode>();
						v.put(val, s);
					}
					s.add(new DiffNode(rs, pt));
				}
			}
			else {
				// All products share one value
				Set<DiffNode> s = v.get(value);
				if (s == null) {
					s = new HashSet<DiffNode>();
					v.put(value, s);
				}
				s.add(new DiffNode(rs, null));
			}
		}
	}
}
