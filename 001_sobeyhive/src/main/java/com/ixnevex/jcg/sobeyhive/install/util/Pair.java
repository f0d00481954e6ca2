package com.ixnevex.jcg.sobeyhive.install.util;

/**
 * 键值对(两个元素的组合)
 */
public class Pair<T1, T2> {

	private T1 first;
	private T2 second;

	public Pair() {
	}

	public Pair(T1 first, T2 second) {
		this.first = first;
		this.second = second;
	}

	public T1 getFirst() {
		return first;
	}

	public void setFirst(T1 first) {
		this.first = first;
	}

	public T2 getSecond() {
		return second;
	}

	public void setSecond(T2 second) {
		this.second = second;
	}

	/**
	 * 输出为 first=second 格式,与配置中 k=v 的解析方式对应
	 */
	@Override
	public String toString() {
		return first + "=" + second;
	}
}
