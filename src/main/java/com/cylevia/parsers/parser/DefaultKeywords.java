/*
 * Builds fixed per-product tables of built-in keywords, transforms and contexts once, when the
 * class loads, and hands out name-keyed maps of them. The two static blocks run in order, so the
 * product shorthands are set before the init methods use them. Each init method first gives every
 * ProductType an empty list, so the add helpers and getters find a list for any ProductType. Only
 * STUDIO receives keywords and the transform. The default context is shared by STUDIO, APC and
 * MATADOR, while MAVE gets only empty lists.
 */
package com.cylevia.parsers.parser;

import com.cylevia.parsers.rave.parser.DataType;
import com.cylevia.parsers.rave.parser.RaveContext;
import com.cylevia.parsers.rave.parser.RaveKeyword;
import com.cylevia.parsers.rave.parser.RaveLevel;
import com.cylevia.parsers.rave.parser.RaveTransform;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Concerns Keywords, Transforms and Contexts
 * 
 *
 */
public class DefaultKeywords {

	private static Map<ProductType, List<RaveKeyword>> keywords = new HashMap<ProductType, List<RaveKeyword>>(); 
	private static Map<ProductType, List<RaveTransform>> transforms = new HashMap<ProductType, List<RaveTransform>>(); 
	private static Map<ProductType, List<RaveContext>> contexts = new HashMap<ProductType, List<RaveContext>>();
	/**
	 * Shorthands for the product types used by the init methods; gpc stands for STUDIO, not for a
	 * separate type.
	 */
	static ProductType apc,gpc,mat;
	static{
		apc = ProductType.APC;
		gpc = ProductType.STUDIO;
		mat = ProductType.MATADOR;
	}	
	static{
		initKeywords();
		initTransforms();
		initContexts();
	}
	private static void initKeywords() {
		// Pre-creates an empty list per type so addKeyword can call get(type).add without a null
		// check.
		for (ProductType type:ProductType.values()){
			keywords.put(type, new LinkedList<RaveKeyword>());
		}
		
		addKeyword(new RaveKeyword(null,"illegal_segment", DataType.Int, RaveLevel.CHAIN, false,false),gpc);
		
		// Adds the twelve keywords rostered_crew_position_1 through rostered_crew_position_12, all
		// as Int at CHAIN level.
		for (int i = 1; i <= 12;i++){
			addKeyword(new RaveKeyword(null,"rostered_crew_position_" + i, DataType.Int, RaveLevel.CHAIN, true,false),gpc);	
		}
		addKeyword(new RaveKeyword(null,"not_operating", DataType.Bool, RaveLevel.CHAIN, true,false),gpc);
		addKeyword(new RaveKeyword(null,"hidden", DataType.Bool, RaveLevel.CHAIN, true,true),gpc);

		addKeyword(new RaveKeyword(null,"next_locked", DataType.Bool, RaveLevel.CHAIN, true,false),gpc);
		addKeyword(new RaveKeyword(null,"previous_locked", DataType.Bool, RaveLevel.CHAIN, true,false),gpc);
		
		addKeyword(new RaveKeyword(null,"onward_ref_flight_carrier", DataType.String, RaveLevel.CHAIN, true,true),gpc);
		addKeyword(new RaveKeyword(null,"onward_ref_flight_suffix", DataType.String, RaveLevel.CHAIN, true,true),gpc);
		addKeyword(new RaveKeyword(null,"onward_ref_leg_number", DataType.String, RaveLevel.CHAIN, true,true),gpc);
				
		// time is the only keyword registered at CONST level; all the others use CHAIN.
		addKeyword(new RaveKeyword(null,"time", DataType.AbsTime, RaveLevel.CONST, true,false),gpc);
		addKeyword(new RaveKeyword(null,"reference_plan_activity", DataType.Bool, RaveLevel.CHAIN, true,false),gpc);
		addKeyword(new RaveKeyword(null,"plan_number", DataType.Int, RaveLevel.CHAIN, true,true),gpc);

		addKeyword(new RaveKeyword(null,"lp_name", DataType.String, RaveLevel.CHAIN, true,true),gpc);
		addKeyword(new RaveKeyword(null,"sp_name", DataType.String, RaveLevel.CHAIN, true,true),gpc);
	}	
	static void initTransforms() {
		for (ProductType type:ProductType.values()){
			transforms.put(type, new LinkedList<RaveTransform>());
		}
		//GPC STUDIO
		addTransform(new RaveTransform(null, "plan_1_crew_first_activity",RaveLevel.CHAIN,true,0),gpc);
	}
	static void initContexts() {
		for (ProductType type:ProductType.values()){
			contexts.put(type, new LinkedList<RaveContext>());
		}
		// One context object is placed in three lists, so the three products share the same
		// instance.
		addContext(new RaveContext(null, "default_context",true,""),gpc,apc,mat);

	}
	/**
	 * Builds a new map on every call, keyed by each keyword's name, so callers can change the map
	 * without affecting the stored list. The RaveKeyword objects themselves are the shared
	 * instances. For STUDIO the map holds 25 entries, and for MAVE it is empty. A null type throws
	 * NullPointerException, because no list is stored under null.
	 */
	public static HashMap<String,RaveKeyword> getDefaultKeywords(ProductType type){
		HashMap<String,RaveKeyword> ret = new HashMap<String,RaveKeyword>();
		for (RaveKeyword kw : keywords.get(type)){
			ret.put(kw.getName(), kw);
		}
		return ret;
	}
	/**
	 * Same scheme as getDefaultKeywords: a new name-keyed map over the shared transform objects;
	 * only STUDIO yields an entry.
	 */
	public static HashMap<String,RaveTransform> getDefaultTransforms(ProductType type){
		HashMap<String,RaveTransform> ret = new HashMap<String,RaveTransform>();
		for (RaveTransform transform : transforms.get(type)){
			ret.put(transform.getName(), transform);
		}
		return ret;
	}
	/**
	 * Same scheme again. STUDIO, APC and MATADOR each get the single default_context entry.
	 */
	public static HashMap<String,RaveContext> getDefaultContexts(ProductType type){
		HashMap<String,RaveContext> ret = new HashMap<String,RaveContext>();
		for (RaveContext context : contexts.get(type)){
			ret.put(context.getName(), context);
		}
		return ret;
	}
	/**
	 * Adds the same object to the list of every type given, so products can share one keyword;
	 * with no types given it does nothing.
	 */
	static void addKeyword(RaveKeyword kw,ProductType ...types){
		for (ProductType type : types){
			keywords.get(type).add(kw);
		}
	}
	static void addTransform(RaveTransform transform,ProductType ...types){
		for (ProductType type : types){
			transforms.get(type).add(transform);
		}
	}
	static void addContext(RaveContext context,ProductType ...types){
		for (ProductType type : types){
			contexts.get(type).add(context);
		}
	}
	/**
	 * Private so the class is used only through its static members.
	 */
	private DefaultKeywords(){
		
	}
	
}
