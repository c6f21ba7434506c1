/*
 * Carries which ad providers to use, plus one key per provider, as a serializable bean. adProvider
 * is a bit mask built from the flag constants below, so several providers can be on at once, and
 * callers test one provider with a bitwise AND.
 */
package com.brimeno.rest.vo;

import java.io.Serializable;

public class ADConf implements Serializable {
	public static final int ADNONE = 0;
	public static final int ADMOB = 1;
	public static final int ADAMAZON = 2;
	public static final int ADBUDIZZ = 4;
	public static final int ADSERVER = 65536;
	/**
	 * ADALL is 1|2|4 = 7; ADSERVER (65536) is not part of it, so a mask of ADALL leaves that bit
	 * off.
	 */
	public static final int ADALL = ADMOB | ADAMAZON | ADBUDIZZ;
	
	private int adProvider;
	private String adMobKey;
	private String adAmazonKey;
	private String adBudizzKey;
	
	public String getAdAmazonKey() {
		return adAmazonKey;
	}
	public String getAdBudizzKey() {
		return adBudizzKey;
	}
	public String getAdMobKey() {
		return adMobKey;
	}
	public int getAdProvider() {
		return adProvider;
	}
	
	public void setAdAmazonKey(String adAmazonKey) {
		this.adAmazonKey = adAmazonKey;
	}
	public void setAdBudizzKey(String adBudizzKey) {
		this.adBudizzKey = adBudizzKey;
	}
	public void setAdMobKey(String adMobKey) {
		this.adMobKey = adMobKey;
	}
	public void setAdProvider(int adProvider) {
		this.adProvider = adProvider;
	}
}
