package com.ixnevex.jcg.support.utils.hash;

/**
 * 哈希表, 节点类型 HashNode 供 JudgeHash 使用
 */
public class HashTable {

	/**
	 * 哈希表中的一个节点: 对应一个字符串及其哈希值
	 */
	public static class HashNode {
		public final String key;
		public final int hash;

		public HashNode(String key) {
			this.key = key;
			this.hash = key == null ? 0 : key.hashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof HashNode)) {
				return false;
			}
			HashNode o = (HashNode) obj;
			return key == null ? o.key == null : key.equals(o.key);
		}

		@Override
		public String toString() {
			return key;
		}
	}
}
