package com.ixnevex.jcg.support.utils.hash;

import java.io.IOException;

/**
 * 用来判断对应的string是否已经处理或是在指定的哈希表中。
 */
public interface JudgeHash {
	/**
	 * 将指定的节点信息添加到hash表中
	 */
	public boolean addNode(HashTable.HashNode node) throws IOException;

	/**
	 * 判断hash表中是否包含指定的节点信息
	 */
	public boolean contains(HashTable.HashNode node) throws IOException;

	/**
	 * 关闭
	 */
	public void close();

	/**
	 * 清空
	 */
	public void clear();
}
