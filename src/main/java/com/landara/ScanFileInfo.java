package com.landara;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Carried to DontEvil inside a Bundle, without its icon. The scan compares only dexinfor's first
 * entry with database hashes.
 */
public class ScanFileInfo implements Serializable {
	public String packName;
	public String appName;
	public String path;
	public transient Drawable icon;
	public boolean installed;
	public boolean isEvil;
	public String scanResult;
	public int resultOffset;
	public String virusDiscription;
	public String[] signature;
	public String[] dexinfor;

	private static final long serialVersionUID = 313373133731318L;
}
