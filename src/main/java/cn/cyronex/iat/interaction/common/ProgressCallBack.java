/*
 * Callback for reporting progress as a single integer value.
 */
package cn.cyronex.iat.interaction.common;

public interface ProgressCallBack {
	public void onProgress(int progress);
}
