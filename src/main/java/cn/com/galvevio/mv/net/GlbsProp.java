/*
 * Holds log tag strings built on the shared "GLBS" prefix, so "GLBS.net" or "GLBS.json" names one
 * area each, plus a debug switch.
 */
package cn.com.galvevio.mv.net;

public final class GlbsProp {

	public static final String TAG_GLBS        = "GLBS";

	public static final String TAG_GLBS_NET    = TAG_GLBS + ".net";
	public static final String TAG_GLBS_JSON   = TAG_GLBS + ".json";
	public static final String TAG_GLBS_ERROR  = TAG_GLBS + ".error";
	public static final String TAG_GLBS_TOAST  = TAG_GLBS + ".toast";
	public static final String TAG_GLBS_TASK  = TAG_GLBS + ".task";
	public static final String TAG_GLBS_LOGIN  = TAG_GLBS + ".login";
	public static final String TAG_GLBS_REDPACKAGE  = TAG_GLBS + ".redpackage";
	
	/**
	 * A constant true, so any check against it is settled at compile time and such branches always
	 * run.
	 */
	public static final boolean DEBUG         = true;
	
}
