/*
 * Defines the contract for an IaaS back end: log in, apply for and release virtual machines, start
 * and stop them, and look up their IPs, status and root password. The HostPO overloads pull the
 * hostCode out of the host record and pass it to the abstract code-based methods. Static helpers
 * send JSON POSTs through ServiceReqHandler and turn any failure into null. getConnectableIps
 * pings each candidate IP and then retries SSH logins in parallel until one works or the time
 * limit runs out, and returns the IPs that accepted a login.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.iaasvm;

import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticRule;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.Ping;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.ServiceReqHandler;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses supply every IaaS-specific call; the concrete methods here only adapt arguments or
 * run shared network checks.
 */
public abstract class IaasInterface {

    public abstract String getIaasName();
    
    public abstract void init();

    /**
     * 执行iaas登陆操作
     */
    public abstract boolean login();

     /**
     * 获取一个虚拟机
     * @param host
     * @return 返回主机code号
     */
    public abstract String applyVM(DeployAppElasticRule.HostConfig host);
    
     /**
     * 批量获取虚拟机
     * @param host
     * @return 返回主机code号
     */
    public abstract List<String> applyVM(DeployAppElasticRule.HostConfig host,int num);

    /**
     * 根据配置，获取iaas上关联的 hostCode (有可能用的不是符合条件的虚拟机)
     */
    public abstract String getHostCode(DeployAppElasticRule.HostConfig host);
    
    /**
     * 根据虚拟机code获取对应ip
     * @param vmCode
     * @return
     */
    public abstract String getVmIp(String vmCode);
    
   
    /**
     * 根据虚拟机code获取对应多个ip
     * @param vmCode
     * @return
     */
    public abstract List<String> getVmIps(String vmCode);
   
    /**
     * 根据虚拟机code获取对应虚拟机状态
     * @param vmCode
     * @return
     */
    public abstract String getVmStaus(String vmCode);

    /**
     * 根据虚拟机code获取对应虚拟机root密码
     * @param vmCode
     * @return
     */
    public abstract String getRootPass(String vmCode);

    /**
     * 启动虚机
     * @param hostCode 主机code
     * @return
     */
    public abstract boolean startHost(String hostCode);

    /**
     * 停止虚机
     * @param hostCode 主机code
     */
    public abstract void stopHost(String hostCode);
    
    /**
     * 释放当前主机
     * @param hostCode
     */
    public abstract void releaseVM(String hostCode);    
    
    /**
     * 释放当前主机
     * @param host
     */
    public void releaseVM(ClusterConfigPo.HostPO host){
        // Only host.hostCode is used, so the host must already carry the code returned by applyVM
        // or getHostCode.
        releaseVM(host.hostCode);
	}
    
    /**
     * 启动虚机
     * @param host 主机配置
     * @return
     */
    public boolean startHost(ClusterConfigPo.HostPO host){
    	return startHost(host.hostCode);
    }
    
    /**
     * 停止虚机
     * @param host 主机配置
     */
    public void stopHost(ClusterConfigPo.HostPO host){
    	stopHost(host.hostCode);
    }
    
    /**
     * 释放当前主机
     * @param hostList
     */
    public abstract void releaseVM(List<ClusterConfigPo.HostPO> hostList);    

    /**
     * iaas登出操作
     */
    public abstract void close();

    public abstract String getImageCode();

    public abstract String getHostCode(String ip);

    public static Map<String, Object> requestPost(String url, Object body) {
        // The body object is turned into a JSON string with JsonZkSerializer, then sent by the
        // String overload.
        return requestPost(url, JsonZkSerializer.serializes(body));
    }

    public static Map<String, Object> requestPost(String url, String body) {
        // Returns null on an empty reply and on any Throwable, whether from the HTTP call or from
        // parsing, so callers cannot tell a failed call from an empty answer.
        try {
            ServiceReqHandler rh = new ServiceReqHandler();
            LogUtils.info("请求iaas： " + url + " " + body);
            String res = ServiceReqHandler.proxyHttpPost(url, body);
            LogUtils.info("iaas 返回： " + res);
            if (res == null || res.isEmpty()) {
                return null;
            }
            return JsonZkSerializer.deserialize(res, Map.class);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String requestPostString(String url, String body) {
        // Same request path as requestPost, but the raw response text is returned without parsing
        // it into a Map.
        try {
            ServiceReqHandler rh = new ServiceReqHandler();
            LogUtils.info("请求iaas： " + url + " " + body);
            String res = ServiceReqHandler.proxyHttpPost(url, body);
            LogUtils.info("iaas 返回： " + res);
            if (res == null || res.isEmpty()) {
                return null;
            }
            return res;
        } catch (Throwable e) {
            return null;
        }
    }
  
    
    /**
     * 判断IP是否可以ping通
     * @param hostIp
     * @return
     */
    public static boolean pingHost(String hostIp){
        // A host counts as reachable if either the default ping or the second ping call with
        // argument 3 succeeds.
        if (Ping.ping(hostIp)){
            return true;
        }
        
        if (Ping.ping(hostIp,3)){
            return true;
        }
        return false;
    }

    /**
     * 测试ip是否可连上 <br/>
     * 最多等待 5分钟
     * @param hostIps 
     * @param user
     * @param pass
     * @return 能联通 的ip
     */
    public static List<String> getConnectableIps(List<String> hostIps,final String user,final String pass) {
    	// 300000 ms is a 5-minute limit for each IP.
    	return getConnectableIps(hostIps, user, pass, 300000L);
    }
    
    /**
     * 测试ip是否可连上 <br/>
     * 最多等待 timeOut
     * @param hostIps 
     * @param user
     * @param pass
     * @param timeOut	最大等待时间
     * @return 能联通 的ip
     */
    public static List<String> getConnectableIps(List<String> hostIps,final String user,final String pass,final long timeOut) {
        // Shared by all task threads; additions are synchronized on the list itself.
        final List<String> ips = new ArrayList<>();
        final Map<String, Boolean> testIp = new HashMap<>();
        ExecutorService execPool = null;
        try {
            List<SshRunEnable> runList = new ArrayList<>();
            SshRunResult runRes = new SshRunResult();
            // One SSH test task per IP; each task reports to the shared runRes, which the wait
            // loop below polls.
            for (String ip : hostIps) {
                runList.add(new SshRunEnable(runRes, ip) {

                    @Override
                    public void exec() throws Throwable {
                        // An IP that fails both pings is dropped at once, without any SSH attempt.
                        if (!pingHost(hostName)) {
                            testIp.put(hostName, false);
                            return;
                        }
                        long stTime = System.currentTimeMillis();
                        // Once another IP has connected, this task allows one immediate retry and
                        // then gives up instead of waiting for the timeout.
                        boolean haveOthIpConned = false;//是否有别的ip已经连接上
                        while (true) {
                            SshClient ssh = DeployExec.getSshClient(hostName, user, pass);
                            if (ssh != null) {
                                //能连上的主机ip
                                synchronized (ips) {
                                    ips.add(hostName);
                                }
                                ssh.close();
                                return;
                            }
                            // First failure seen after another IP succeeded: loop again straight
                            // away, without sleeping.
                            if (ips.size() > 0 && !haveOthIpConned) {
                                haveOthIpConned = true;
                                continue;
                            }
                            // Second failure after another IP connected: stop trying this IP.
                            if (haveOthIpConned) {
                                LogUtils.warn("ssh " + hostName + " have others ip connected " + ips);
                                return;
                            }
                            //超时则放弃
                            long spTime = System.currentTimeMillis() - stTime;
                            // With no other IP connected, the task retries once a second until
                            // timeOut. With the 5-minute default that comes to roughly 300
                            // attempts.
                            if (spTime > timeOut) {
                                LogUtils.error("ssh " + hostName + " timeout " + timeOut);
                                return;
                            }
                            ToolUtil.sleep(1000);
                        }
                    }
                });
            }

            if (runList.size() > 1) {
                // One daemon thread per host, so every IP is tried at the same time and the pool
                // threads do not keep the JVM alive.
                execPool = Executors.newFixedThreadPool(hostIps.size(), new DefaultThreadFactory("sshTest", true));
                for (SshRunEnable sshRunEnable : runList) {
                    execPool.submit(sshRunEnable);
                }
            } else if (runList.size() == 1) {
                // A single IP runs in the calling thread, so no pool is created.
                runList.get(0).run();//只有一个时在当前线程执行
            }

            int waitTime = 0;
            // Polls once a second until runRes reaches the task count, and logs the hosts still
            // running every 10 seconds.
            while (runRes.getRes() < runList.size()) {
                ToolUtil.sleep(1000);
                waitTime++;
                if (waitTime % 10 == 0) {
                    String msg = "getConnectableIps wait for " + runRes.getRunHost(hostIps) + " come back";
                    LogUtils.info(msg);
                }
            }

            if (runRes.e != null) {
                // A task error is only logged; the method still returns whatever IPs were
                // collected.
                LogUtils.error("getConnectableIps error:", runRes.e);
            }
        } finally {
            // Pool shutdown happens even if building or submitting the tasks throws, and any error
            // during cleanup is ignored.
            try {
                if (execPool != null) {
                    execPool.shutdownNow();
                }
                System.gc();
            } catch (Throwable e) {
            }
        }

        //若hostIps.get(0)可连接，则将其放在ips集合的第一个位置
        if (ips.contains(hostIps.get(0))) {
            // Other IPs stay in completion order. Example: for inputs [a,b,c], if b connects
            // before a and c never connects, [b,a] becomes [a,b].
            ips.remove(hostIps.get(0));
            ips.add(0, hostIps.get(0));
        }
        return ips;
    }
    
}
