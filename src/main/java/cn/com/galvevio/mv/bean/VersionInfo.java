/*
 * Plain serializable record of client, version, url and an int isForce flag.
 */
package cn.com.galvevio.mv.bean;

import java.io.Serializable;

public class VersionInfo implements Serializable{

	/**
	 * 硬件平台
	 */
	public String client;
	public String version;
	public String url;
	public int isForce;
}
