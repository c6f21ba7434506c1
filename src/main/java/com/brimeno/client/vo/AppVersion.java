/*
 * Holds the result of an app upgrade check as a plain serializable bean: whether an upgrade is
 * needed, the message to show, the new version's numeric code and display name, and whether and
 * from where it can be downloaded. Each field is read and written only through its own getter and
 * setter, with no checks or defaults beyond Java's.
 */
package com.brimeno.client.vo;

import java.io.Serializable;

public class AppVersion implements Serializable {

	private boolean needUpgrade;
	private String promptMsg;
	private int versionCode;
	private String versionName;
	private boolean canDownload;
	private String downloadUrl;
	
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getPromptMsg() {
		return promptMsg;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public boolean isCanDownload() {
		return canDownload;
	}

	public boolean isNeedUpgrade() {
		return needUpgrade;
	}

	public void setCanDownload(boolean canDownload) {
		this.canDownload = canDownload;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setNeedUpgrade(boolean needUpgrade) {
		this.needUpgrade = needUpgrade;
	}

	public void setPromptMsg(String promptMsg) {
		this.promptMsg = promptMsg;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
