/*
 * Runs shell commands on a set of cluster hosts over SSH and waits for them to finish. Most entry
 * points are overloads that fill in defaults (no retries, printing on, no log push target, no
 * prebuilt SSH clients) and funnel into execClusterCmd2 or execClusterCmd3. Those wrap each host's
 * command in an SshRunEnable, and all of them report into one shared SshRunResult. Several tasks
 * go to a fixed pool of daemon threads sized to the host or command count, while a single task, or
 * a non-parallel batch, runs on the calling thread. The caller then polls the shared result once a
 * second until every task has reported, logs the pending hosts every ten seconds, and shuts the
 * pool down in a finally block.
 */
package com.ixnevex.jcg.sobeyhive.deployactor.exec;

import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo.HostPO;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient.SshClientExec;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunEnable;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshRunResult;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.web.DeployServlet;
import com.ixnevex.jcg.sobeyhive.install.web.LogBufferPush;
import com.ixnevex.jcg.support.log4j.LogUtils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeploySshCmd {

	/**
	 * Variant with no log push target; it returns at once and the caller receives no outcome.
	 */
	public static void asyncExecClusterCmd(final List<HostPO> hosts, final String command){
		asyncExecClusterCmd(hosts,command,null);
	}

	/**
	 * Returns without starting anything when hosts are null or empty or the command is blank.
	 * Otherwise it runs the whole cluster command on a daemon thread, so that thread will not keep
	 * the JVM alive.
	 */
	public static void asyncExecClusterCmd(final List<HostPO> hosts, final String command, final LogBufferPush pushWCS ){
		if(hosts ==null || hosts.isEmpty() || command==null || command.trim().isEmpty()) return ;
		(new HasThread(){
			public void run(){
				try {
					// Any failure is caught here and not passed on, since no caller is waiting to
					// receive it.
					execClusterCmd(hosts, command, pushWCS, null);
				} catch (Exception e) {

				}
			}
		}).setDaemon(true).setName("asyncExecClusterCmd").start();
	}

	public static void execClusterCmd(List<HostPO> hosts, String command) throws IOException{
		execClusterCmd(hosts, command, null, null);
	}

	public static void execClusterCmd(List<HostPO> hosts, String command,Map<String,SshClient> sshClient) throws IOException{
		execClusterCmd(hosts, command, null,sshClient);
	}

	public static void execClusterCmd(List<HostPO> hosts, String command,LogBufferPush pushWCS) throws IOException{
		// A tryTimes of 0 means one attempt per host, because retrying only starts when tryTimes
		// is above 1.
		execClusterCmd(hosts, command, 0, pushWCS, null);
	}

	public static void execClusterCmd(List<HostPO> hosts, String command,LogBufferPush pushWCS,Map<String,SshClient> sshClient) throws IOException{
		execClusterCmd(hosts, command, 0, pushWCS,sshClient);
	}

	public static void execClusterCmd(List<HostPO> hosts, String command,int tryTimes) throws IOException{
		// Print defaults to true, so each host's command, output and exit code go to the deploy
		// log.
		execClusterCmd(hosts, command,tryTimes, null, true, null);
	}

	public static void execClusterCmd(List<HostPO> hosts, String command,int tryTimes,Map<String,SshClient> sshClient) throws IOException{
		execClusterCmd(hosts, command,tryTimes, null, true,sshClient);
	}

	public static void execClusterCmd(List<HostPO> hosts, String command,int tryTimes,boolean print) throws IOException{
		execClusterCmd(hosts, command,tryTimes, null, print, null);
	}

	public static void execClusterCmd(List<HostPO> hosts, String command,int tryTimes,boolean print,Map<String,SshClient> sshClient) throws IOException{
		execClusterCmd(hosts, command,tryTimes, null, print,sshClient);
	}

	public static void execClusterCmd(List<HostPO> hosts, String command,int tryTimes,LogBufferPush pushThread,Map<String,SshClient> sshClient) throws IOException{
		execClusterCmd(hosts, command, tryTimes, pushThread, true,sshClient);
	}

	/**
	 * Entry point for callers that want an exception. execClusterCmd2 is reached with expInterrupt
	 * false, so it waits for every host to finish and then turns the error held in the shared
	 * result into an IOException.
	 */
	public static void execClusterCmd(List<HostPO> hosts, String command,int tryTimes,LogBufferPush pushThread,boolean print ,Map<String,SshClient> sshClient) throws IOException{
		if(hosts==null || hosts.isEmpty() || command==null || command.trim().isEmpty()) return ;
		SshRunResult runRes = execClusterCmd2(hosts, command, tryTimes, pushThread, print,sshClient);
		// An IOException is rethrown as is so its message stays unchanged; any other error is
		// wrapped in a new IOException.
		if(runRes.e!=null) {
			if(runRes.e instanceof IOException)
				throw (IOException) runRes.e;
			throw new IOException(runRes.e);
		}
	}

	/**
	 * Runs tasks built by the caller and waits on the runRes passed in, so every task in runList
	 * must report into that same object or the wait loop never ends. The pool is sized by
	 * hosts.size(), not by runList.size().
	 */
	public static void execClusterCmd(List<HostPO> hosts,List<SshRunEnable> runList, SshRunResult runRes ,Map<String,SshClient> sshClient, boolean print,boolean thorwable,LogBufferPush pushThread) throws IOException{
		ExecutorService execPool = null;
		try{
			// Several tasks are submitted to daemon threads, while a lone task runs to completion
			// on this thread before the wait loop starts.
			if(runList.size()>1){
				execPool = Executors.newFixedThreadPool(hosts.size(), new DefaultThreadFactory("exeCmd",true));
				for(SshRunEnable sshRunEnable : runList)
					execPool.submit(sshRunEnable);
			}
			else if(runList.size()==1)
				runList.get(0).run();

			// wait until every task has reported, logging progress every 10 seconds
			int waitTime=0;
			while(runRes.getRes()<runList.size()) {
				// When thorwable is set, the first poll that sees an error throws it at once, and
				// the finally block interrupts the tasks still running.
				if(thorwable)
					if(runRes.e!=null)throw runRes.e;
				ToolUtil.sleep(1000);
				waitTime++;
				// waitTime counts seconds, so the pending-host message is written at 10, 20, 30
				// seconds and so on.
				if(waitTime%10==0){
					String msg = LangConfig.getMsg("并发执行命令 wait ",22)+runRes.getRunHost(hosts)+LangConfig.getMsg(" 执行完成",23);
					DeployServlet.writeDeployLog(pushThread, msg);
					LogUtils.info(msg);
				}
			}
		}
		finally {
			try
			{
				// shutdownNow interrupts tasks still running, which happens when the loop was left
				// early on an error; any failure during cleanup is dropped.
				if(execPool!=null)
					execPool.shutdownNow();

				System.gc();
			} catch (Throwable e) {}
		}
	}

	public static SshRunResult execClusterCmd2(List<HostPO> hosts, String command,int tryTimes,LogBufferPush pushThread,Map<String,SshClient> sshClient) throws IOException{
		return execClusterCmd2(hosts, command, tryTimes, pushThread, true,sshClient);
	}
	public static SshRunResult execClusterCmd2(List<HostPO> hosts, String command,int tryTimes,LogBufferPush pushThread,boolean print) throws IOException{
		return execClusterCmd2(hosts, command, tryTimes, pushThread, print,false,null);
	}
	
	public static SshRunResult execClusterCmd2(List<HostPO> hosts, String command,int tryTimes,LogBufferPush pushThread,boolean print,Map<String,SshClient> sshClient) throws IOException{
		return execClusterCmd2(hosts, command, tryTimes, pushThread, print,false,sshClient);
	}

	public static SshRunResult execClusterCmd2(List<HostPO> hosts,final String command,int tryTimes,
			final LogBufferPush pushThread,final boolean print,boolean expInterrupt) throws IOException{
		return execClusterCmd2(hosts,command,tryTimes,pushThread,print,expInterrupt,null);
	}

	public static SshRunResult execClusterCmd2(List<HostPO> hosts,final String command,int tryTimes,
			final LogBufferPush pushThread,final boolean print,boolean expInterrupt,Map<String,SshClient> sshClient) throws IOException{
		// Every host gets the same command, keyed by hostName. Two hosts with the same hostName
		// share one map entry, but the task list is still built from hosts, so such a host would
		// run the command twice.
		final Map<String,String> commands = new HashMap<String,String>();
		for(HostPO host : hosts)
			commands.put(host.hostName, command);
		return execClusterCmd2(hosts, commands, tryTimes, pushThread, print, expInterrupt,sshClient);
	}

	public static SshRunResult execClusterCmd2(final List<HostPO> hosts,final Map<String,String> commands,int tryTimes,
			final LogBufferPush pushThread,final boolean print,boolean expInterrupt) throws IOException{
		return execClusterCmd2(hosts,commands,tryTimes,pushThread,print,expInterrupt,null);
	}

	/**
	 * Core runner: it builds one task per host, all sharing runRes, with optional retries, then
	 * waits until the tasks report. With expInterrupt set it returns as soon as any task records
	 * an error; otherwise it returns only after all tasks end. The caller reads any error from
	 * runRes.e, as execClusterCmd does.
	 */
	public static SshRunResult execClusterCmd2(final List<HostPO> hosts,final Map<String,String> commands,final int tryTimes,
			final LogBufferPush pushThread,final boolean print,boolean expInterrupt,final Map<String,SshClient> sshClient) throws IOException{
		ExecutorService execPool = null;
		try{
			List<SshRunEnable> runList = new ArrayList<SshRunEnable>();
			final SshRunResult runRes = new SshRunResult();
			for(final HostPO host: hosts)
				runList.add(new SshRunEnable(runRes,host.hostName) {
					@Override
					public void exec() throws Throwable {
						if(print){
							String msg = "host "+host.hostName+" exec: "+commands.get(hostName);
							DeployServlet.writeDeployLog(pushThread, msg);
						}
						// Streams output lines. With print on and a push target they go to the
						// deploy log prefixed by the host name; otherwise they go to the info log.
						SshClientExec call = new SshClientExec() {
							@Override
							public void call(String tr) {
								if(print && pushThread!=null){
									DeployServlet.writeDeployLog(pushThread, host.hostName+":"+tr);
								}else{
									LogUtils.info(tr);
								}
							}
						};
						// Retries only when tryTimes is above 1. With tryTimes 3 the counter takes
						// the values 1, 2 and 3: attempts 2 and 3 write a retry line, any success
						// returns, and after the third failure the last IOException is thrown.
						// Only an IOException triggers a retry; any other error ends the task at
						// once.
						if(tryTimes>1){
							// retry on failure, rethrowing the last error once all attempts are used
							int _tryTimes=0;
							IOException ex = null;
							while(_tryTimes++<tryTimes){
								try {
									if(_tryTimes>1){
										DeployServlet.writeDeployLog(pushThread, "retry "+_tryTimes+" exec :"+commands);
									}
									int res = DeployExec.sshExecCommand(host, null, commands.get(hostName),sshClient,pushThread,print,call);
									if(print){
										String msg = host.hostName+"end exec cmd:"+commands.get(hostName)+"==========res:"+res;
										DeployServlet.writeDeployLog(pushThread, msg);
									}
									// A non-zero exit code becomes an IOException, so the catch
									// below treats it like any other I/O failure and retries.
									if(res!=0)throw new IOException("exec failed:"+commands.get(hostName));
									return;
								} catch (IOException e) {
									ex = e;
								}
							}
							throw ex;
						}else{
							// A tryTimes of 0 or 1 gives a single attempt, and a non-zero exit
							// code still fails the task.
							int res = DeployExec.sshExecCommand(host, null, commands.get(hostName),sshClient,pushThread,print,call);
							if(print){
								String msg = host.hostName+"end exec cmd:"+commands.get(hostName)+"==========res:"+res;
								DeployServlet.writeDeployLog(pushThread, msg);
							}
							if(res!=0)throw new IOException("exec failed:"+commands.get(hostName));
						}
					}
				});

			// The pool has as many threads as hosts, so every task starts at once instead of
			// queueing.
			if(runList.size()>1){
				execPool = Executors.newFixedThreadPool(hosts.size(), new DefaultThreadFactory("exeCmd",true));
				for(SshRunEnable sshRunEnable : runList)
					execPool.submit(sshRunEnable);
			}
			else if(runList.size()==1)
				runList.get(0).run();

			int waitTime=0;
			while(runRes.getRes()<runList.size()) {
				// With expInterrupt set, the partial result is returned on the first error, and
				// the finally block then interrupts the remaining tasks.
				if(expInterrupt)
					if(runRes.e!=null)
						return runRes;
				ToolUtil.sleep(1000);
				waitTime++;
				if(waitTime%10==0){
					// Unlike the other wait messages, this one also includes the full
					// host-to-command map.
					String msg = LangConfig.getMsg("并发执行命令 wait ",22)+runRes.getRunHost(hosts)+LangConfig.getMsg(" 执行完成",23)+" commands:"+commands;
					DeployServlet.writeDeployLog(pushThread, msg);
					LogUtils.info(msg);
				}
			}
			return runRes;
		}finally {
			try
			{
				if(execPool!=null)
					execPool.shutdownNow();

				System.gc();
			} catch (Throwable e) {}
		}
	}

	public static SshRunResult execClusterCmd3(final Map<String,HostPO> runHosts,final Map<String,String> commands,int tryTimes,
			final LogBufferPush pushThread,final boolean print,boolean expInterrupt,boolean parallel) throws IOException{
		return execClusterCmd3(runHosts,commands,tryTimes,pushThread,print,expInterrupt,parallel,null);
	}

	/**
	 * Works like execClusterCmd2 but is driven by the commands map: it creates one task per key
	 * and looks up that key's host in runHosts. With parallel false, all tasks run one after
	 * another on the calling thread in the map's iteration order. Each key needs a runHosts entry,
	 * because host.hostName is read after the command returns when print is on.
	 */
	public static SshRunResult execClusterCmd3(final Map<String,HostPO> runHosts,final Map<String,String> commands,final int tryTimes,
			final LogBufferPush pushThread,final boolean print,boolean expInterrupt,boolean parallel,final Map<String,SshClient> sshClient) throws IOException{
		ExecutorService execPool = null;
		try{
			List<SshRunEnable> runList = new ArrayList<SshRunEnable>();
			final SshRunResult runRes = new SshRunResult();
			for(final String hostName: commands.keySet())
				runList.add(new SshRunEnable(runRes,hostName) {
					@Override
					public void exec() throws Throwable {
						if(print){
							String msg = "host "+hostName+" exec: "+commands.get(hostName);
							DeployServlet.writeDeployLog(pushThread, msg);
						}
						SshClientExec call = new SshClientExec() {
							@Override
							public void call(String tr) {
								if(print && pushThread!=null){
									DeployServlet.writeDeployLog(pushThread, hostName+":"+tr);
								}else{
									LogUtils.info(tr);
								}
							}
						};
						HostPO host = runHosts.get(hostName);
						if(tryTimes>1){
							int _tryTimes=0;
							IOException ex = null;
							while(_tryTimes++<tryTimes){
								try {
									if(_tryTimes>1){
										DeployServlet.writeDeployLog(pushThread, "retry "+_tryTimes+" exec :"+commands);
									}
									int res = DeployExec.sshExecCommand(host, null, commands.get(hostName),sshClient,pushThread,print,call);
									if(print){
										String msg = host.hostName+"end exec cmd:"+commands.get(hostName)+"==========res:"+res;
										DeployServlet.writeDeployLog(pushThread, msg);
									}
									if(res!=0)throw new IOException("exec failed:"+commands.get(hostName));
									return;
								} catch (IOException e) {
									ex = e;
								}
							}
							throw ex;
						}else{
							int res = DeployExec.sshExecCommand(host, null, commands.get(hostName),sshClient,pushThread,print,call);
							if(print){
								String msg = host.hostName+"end exec cmd:"+commands.get(hostName)+"==========res:"+res;
								DeployServlet.writeDeployLog(pushThread, msg);
							}
							if(res!=0)throw new IOException("exec failed:"+commands.get(hostName));
						}
					}
				});

			// Tasks run in parallel only when there are several and parallel is set; otherwise the
			// loop below runs every task here, including the single-task case.
			if(runList.size()>1 && parallel){
				execPool = Executors.newFixedThreadPool(commands.size(), new DefaultThreadFactory("exeCmd",true));
				for(SshRunEnable sshRunEnable : runList)
					execPool.submit(sshRunEnable);
			}
			else {
				for(SshRunEnable sshRunEnable : runList)
					sshRunEnable.run();
			}

			int waitTime=0;
			// After a sequential run, this loop only waits if some task has not yet reported into
			// runRes.
			while(runRes.getRes()<runList.size()) {
				if(expInterrupt)
					if(runRes.e!=null)
						return runRes;
				ToolUtil.sleep(1000);
				waitTime++;
				if(waitTime%10==0){
					// Pending hosts are computed from the command keys, because this method has no
					// host list.
					String msg = LangConfig.getMsg("并发执行命令 wait ",22)+runRes.getRunHost(commands.keySet())+LangConfig.getMsg(" 执行完成",23);
					DeployServlet.writeDeployLog(pushThread, msg);
					LogUtils.info(msg);
				}
			}
			return runRes;
		}finally {
			try
			{
				if(execPool!=null)
					execPool.shutdownNow();

				System.gc();
			} catch (Throwable e) {}
		}
	}

	/**
	 * Waits on the result object of the first task, so runList must not be empty and every task
	 * must share that object. The loop stops once all tasks have reported or, when throwable is
	 * set, on the first error, which is then thrown wrapped in an IOException.
	 */
	public static void execClusterCmd(List<HostPO> hosts,List<SshRunEnable> runList,boolean throwable,LogBufferPush pushThread) throws IOException{
		ExecutorService execPool = null;
		try{
			if(runList.size()>1){
				execPool = Executors.newFixedThreadPool(hosts.size(), new DefaultThreadFactory("exeCmd",true));
				for(SshRunEnable sshRunEnable : runList)
					execPool.submit(sshRunEnable);
			}
			else if(runList.size()==1)
				runList.get(0).run();

			// all tasks share one result object; wait until all finished, stopping early on error when throwable
			int waitTime=0;
			while(runList.get(0).getRunRes().getRes()<runList.size() && !(throwable && runList.get(0).getRunRes().e != null)) {
				ToolUtil.sleep(1000);
				waitTime++;
				if(waitTime%10==0){
					String msg = LangConfig.getMsg("并发执行命令 wait ",22)+runList.get(0).getRunRes().getRunHost(hosts)+LangConfig.getMsg(" 完成",23);
					DeployServlet.writeDeployLog(pushThread, msg);
					LogUtils.info(msg);
				}
			}
			// When throwable is false, errors are left in the shared result for the caller to
			// inspect.
			if(throwable)
				if(runList.get(0).getRunRes().e!=null)
					throw new IOException(runList.get(0).getRunRes().e);
		}
		finally {
			try
			{
				if(execPool!=null)
					execPool.shutdownNow();

				System.gc();
			} catch (Throwable e) {}
		}
	}
}
