/*
 * Mutable holder for update details: a code, content lines, a type and a version name. Fields stay
 * zero or null until a setter runs, and no setter validates its input.
 */
package cn.cyronex.iat.bean;

import java.util.List;

public class UpdateInfo {
	private int code;
	private List<String> contents;
	private String type;
	private String versionName;
	
	public int getCode() {
		return code;
	}
	
	public List<String> getContents() {
		return contents;
	}
	
	public String getType() {
		return type;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setContents(List<String> contents) {
		this.contents = contents;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	
	
}
