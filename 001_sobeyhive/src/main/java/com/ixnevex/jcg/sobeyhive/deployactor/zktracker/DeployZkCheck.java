package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;

import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkClient;

/**
 * zk 连接检查: 应用状态检测/启停等依赖 zk 的操作执行前, 确认 zk 连接正常
 */
public class DeployZkCheck {

	/**
	 * 检查 zk 是否已连接, 未连接时最多等待 timeout 毫秒
	 *
	 * @return zk 在 timeout 毫秒内处于连接状态返回 true, 否则(包括尚未连接 zk)返回 false
	 */
	public static boolean checkTimeout(long timeout) {
		ZkClient zk = JsonZkSerializer.getZkClient();
		if (zk == null) {
			return false;
		}
		try {
			return zk.waitUntilConnected(timeout, TimeUnit.MILLISECONDS);
		} catch (Throwable e) {
			LogUtils.warn("check zk connect failed:" + e.getMessage());
			return false;
		}
	}
}
