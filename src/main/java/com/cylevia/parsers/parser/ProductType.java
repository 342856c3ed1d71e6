/*
 * Lists the supported products, each with a display name, a lowercase compiler name and an
 * explorable flag; fromString maps either name back to its constant.
 */
package com.cylevia.parsers.parser;

public enum ProductType {
	/**
	 * Only STUDIO is explorable, and its compiler name is "gpc".
	 */
	MATADOR("Matador","matador",false),STUDIO("Studio","gpc",true),APC("APC","apc",false),MAVE("MAVE","mave",false);

	/**
	 * Compares the text against both names, ignoring case, so "GPC" and "studio" both give STUDIO.
	 * Unknown text throws IllegalArgumentException, and null throws NullPointerException from
	 * toLowerCase.
	 */
	public static ProductType fromString(String string){
		String lower = string.toLowerCase();
		for (ProductType type : ProductType.values()) {
			if (type.getFriendlyName().equalsIgnoreCase(lower)||type.getCompilerName().equalsIgnoreCase(lower)){
				return type;
			}
		}
		throw new IllegalArgumentException("No product-type named :"+string);
	}
	private String friendlyName;
	private String compilerName;
	private boolean explorable;
	
	private ProductType(String friendlyName, String compilerName,boolean explorable) {
		this.friendlyName = friendlyName;
		this.compilerName = compilerName;
		this.explorable = explorable;
	}
	
	public String getFriendlyName() {
		return this.friendlyName;
	}
	
	public String getCompilerName() {
		return this.compilerName;
	}
	public boolean isExplorable(){
		return explorable;
	}
	/**
	 * Uses toString, which here gives constant names such as "MATADOR" rather than the friendly
	 * names.
	 */
	public static String[] strings(){
		ProductType[] v = ProductType.values();
		String[] s = new String[v.length];
		for (int i = 0; i < v.length; i++){
			s[i] = v[i].toString();
		}
		return s;
	}
}
