/*
 * Immutable record of a numbered attempt, its success and a time. Equality and hash use only num,
 * so beans with equal num count as duplicates.
 */
package cn.cyronex.iat.bean;

public class LogBean {
	private int num;
	private boolean success;
	private Long time;

	public LogBean(int num, boolean success, Long time) {
		this.num = num;
		this.success = success;
		this.time = time;
	}

	@Override
	public boolean equals(Object o) {
		return num == ((LogBean) o).getNum();
	}

	@Override
	public int hashCode() {
		return num;
	}
	
	public int getNum() {
		return num;
	}
	
	public Long getTime() {
		return time;
	}

	public boolean isSuccess() {
		return success;
	}
}
