package com.ixnevex.jcg.sobeyhive.deployactor.zktracker;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.util.StringUtils;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.ZKeeperNodeTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeployAppsZkTracker extends ZKeeperNodeTracker
{

    int appResourceLevel = SysConfig.getAppResourcesLevel() ;
    
	
	boolean useDockerTop = false;

    private void comTwoRes(List<String> pidRes, List<String> tconRes)
    {
    	comPidResDouble(pidRes, tconRes, 1);
    	comPidResDouble(pidRes, tconRes, 2);
    	comPidResDouble(pidRes, tconRes, 3);
    	comPidResDouble(pidRes, tconRes, 4);
    	comPidResDouble(pidRes, tconRes, 5);
    	comPidResLong(pidRes, tconRes, 6);
    	comPidResDouble(pidRes, tconRes, 9);
    	comPidResDouble(pidRes, tconRes, 10);
    	comPidResLong(pidRes, tconRes, 11);
    	comPidResLong(pidRes, tconRes, 12);
    	comPidResLong(pidRes, tconRes, 13);
    	comPidResLong(pidRes, tconRes, 14);
    	comPidResLong(pidRes, tconRes, 15);
    	comPidResLong(pidRes, tconRes, 16);
    	comPidResLong(pidRes, tconRes, 17);
    	comPidResLong(pidRes, tconRes, 18);
    	comPidResLong(pidRes, tconRes, 19);
    	comPidResLong(pidRes, tconRes, 20);
    	comPidResLong(pidRes, tconRes, 22);
    	comPidResLong(pidRes, tconRes, 23);
    	comPidResLong(pidRes, tconRes, 24);
    	comPidResLong(pidRes, tconRes, 25); 
    }
    
    static	Pattern psCpuTime = Pattern.compile("((\\d*?)-)?(\\d*):(\\d+):(\\d+)(\\.(\\d+))?");//ps 的 cputime 格式，如 5-1:51:51
    static	Pattern topCpuTime = Pattern.compile("(\\d*):(\\d+)(\\.(\\d+))?");//top 的 TIME+ 格式，分:秒.百分秒
    public static long calcCpuTime(String cpuTime) {
//    	 * 62755:22:31
//    	有的没有小数
    	Matcher cm1 = psCpuTime.matcher(cpuTime);
    	if( cm1.find() ) {
      		long d1 = Convert.toInt(cm1.group(2), 0);
      		long h1 = Convert.toInt(cm1.group(3), 0);
      		long m1 = Convert.toInt(cm1.group(4), 0);
      		long s1 = Convert.toInt(cm1.group(5), 0);
      		long ms = Convert.toInt(cm1.group(7), 0);
      		return d1 *24 * 3600 * 1000+ h1 * 3600 * 1000+ m1*60*1000 + s1*1000+ ms;
    	}
    	return 0;
    		
    }
    /**
     * ps  可能是62755:22:31，也可以是1:52:24
     */
    static String addplusCpuTime(String cpuTime1, String cpuTime2) {
    	Matcher cm1 = psCpuTime.matcher(cpuTime1);
    	Matcher cm2 = psCpuTime.matcher(cpuTime2);
    	boolean cmf1 =cm1.find();
    	boolean cmf2 =cm2.find();
    	if( cmf1 && cmf2 ) {
    		int d1=Convert.toInt(cm1.group(1), 0);
    		int d2=Convert.toInt(cm2.group(1), 0);
      		int m1 = Convert.toInt(cm1.group(2), 0);
      		int m2 =Convert.toInt(cm2.group(2), 0);
      		int s1 = Convert.toInt(cm1.group(3), 0);
      		int s2 =Convert.toInt(cm2.group(3), 0);
      		return (d1+d2)+":"+(m1+m2)+"."+(s1+s2);
    	}
    	if ( cmf1)
    		return cpuTime1;
    	if ( cmf2)
    		return cpuTime2;
    	if( cpuTime1.compareTo(cpuTime2)>=0 )
    		return cpuTime1;
    	return cpuTime2 ;
    		
    }
    
    String getHostAppPids(AppRolePO appRolePO, Map<String, Object> appState)
    {
        String appHostService = appRolePO.appName + "PS"; //服务器上服务的许多属性
        Map<String, Object> appService = (Map<String, Object>) appState.get(appHostService);
        if (appService == null) {
        	return null;
        }
        
        Object mpid = appService.get("Pid");
        Map<String, Object> subPids = (Map<String, Object>) appService.get("subPids");

        List<String> pids = new ArrayList<>();
        if (subPids != null) {
        	pids.addAll(subPids.keySet());
        }
        if (mpid != null && !pids.contains(mpid)) {
        	pids.add(mpid.toString()) ;
		}
		if (appRolePO.appName.equals("haproxy") || appRolePO.isLoadBalance ) {
			String haConNamePre = "dynamic-ha-"+appRolePO.appName+"-";
	        Map<String, Object> nodeMap = this.master.zkDaemonNodesTracker.deployHosts.get(this.master.hostName);
	        Map<String, Map<String, Object>> conStats = (Map<String, Map<String, Object>>)SysConfig.getMapValue(nodeMap, "ContainerInspect"); //服务器上docker运行的容器清单
	        if (conStats != null && !conStats.isEmpty()) {
	            for (String contarinerName : conStats.keySet()) {
	            	if (contarinerName.startsWith(haConNamePre)) {
						String spids = "";
						if (useDockerTop)
							spids = DeployExec.getSubPids(contarinerName);
						else {
							int pid = Convert.toInt(SysConfig.getMapValue(conStats.get(contarinerName), "State.Pid"), 0);
					        if( pid > 0)
					        	spids = DeployExec.getSubPids(pid);
						}
				        if( spids != null && !spids.isEmpty() ) {
				        	for( String spid : spids.split(",")) {
				        		if ( !spid.isEmpty() && ! spid.trim().equals("0") )
				        			pids.add(spid);
				        	}
				        }
	            	}
	            }
	        }
		}
        return StringUtils.join(pids, ",");
    }
    private void getHostsAppResources(AppRolePO appRolePO, Map<String, Object> res, Map<String, Object> appState) throws IOException 
    {
    	String endCmd = "; echo -e '\\==end==' \n " ;
    	Object[] stream = DeployExec.localExecCommand();
        Process proc = (Process) stream[0];
        BufferedWriter wr = (BufferedWriter) stream[1];
        BufferedReader br = (BufferedReader) stream[2];
        long nowTime = System.currentTimeMillis();
        try { 
        	if( LogUtils.debugEnabled() )
        		LogUtils.debug(appRolePO.appName + " begin get res"); 
            setSubBashPid(wr, br, 120 * 1000l);
    		String exitShell = "exit $?\n  exit $?\n exit $?\n";
    		String outLine = null;
    		wr.flush() ;

    		String vhostProcName = appRolePO.appName+"-"+this.master.hostName;
    		String subPidStr = getHostAppPids(appRolePO, appState);
    		Map<String, Object> subPids = null;
    		Map<String, Object> appProcs = null;
    		//Pid是主进程，subPids是服务自己分裂出来的子进程
    		if( subPidStr != null && !subPidStr.isEmpty()) {
    			final String appHostService = appRolePO.appName + "PS"; //服务器上服务的许多属性
                appProcs = (Map<String, Object>) appState.get(appHostService);
                if (appProcs == null) {
                	appProcs = new HashMap<>();
                	appState.put(appHostService, appProcs) ;
                }
                subPids = (Map<String, Object>)appProcs.get("subPids");
                if (subPids == null) {
                	subPids = new HashMap<>();
                	appProcs.put("subPids", subPids) ;
                }
    		}
    		else {
    			subPidStr="";
    			final String appHostProc = appRolePO.appName + "PS"; //服务器上服务的许多属性
                appProcs = (Map<String, Object>) appState.get(appHostProc);
                if (appProcs == null) {
                	appProcs = new HashMap<>();
                	appState.put(appHostProc, appProcs) ;
                }
                subPids = (Map<String, Object>)appProcs.get("subPids");
                if (subPids == null) {
                	subPids = new HashMap<>();
                	appProcs.put("subPids", subPids) ;
                }
    		}
    		
    		String psef = "ps -p "+subPidStr+" -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd |grep -v CPU ";
    		if( subPidStr == null ||  subPidStr.isEmpty()) {
    			if( appRolePO.appName.equals("zookeeper"))
    				psef = "ps -ax -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd| grep "+appRolePO.appName + "|grep QuorumPeerMain |grep -v ZooKeeperMain |grep -v zkCli.sh |grep -v grep|grep -v \"pts/\" ";
    			else
    				psef = "ps -ax -o pid,pcpu,pmem,vsz,sz,rss,cputime,stime,cmd| grep "+appRolePO.appName + " |grep -v grep|grep -v \"pts/\" ";
    		}
			subPidStr="";
			if( LogUtils.debugEnabled() )
				LogUtils.debug(appRolePO.appName + " get ps " + psef); 
    		wr.write(psef+endCmd);
    		wr.flush() ;
    		
    		
    		String cmd ;
    		Map<String, Object> dconres = new HashMap<>();
			res.put(vhostProcName, dconres) ;
			Map<String, String> subPidPs = new HashMap<>();
			int subPidLen = 0 ;
    		while ((outLine = br.readLine()) != null && !outLine.endsWith("==end==")) {
        		outLine = outLine.trim() ;
        		if (outLine.isEmpty()) continue;
        		
    			while ( outLine.indexOf("  ") > 0 )
        			outLine = outLine.replaceAll("  "," ").trim();
        		
        		String[] pidUnxs = outLine.split(" ") ;
        		List<String> pidRes = new ArrayList<>();
    			int len = 0 ;
        		for( int i=0; i < 8 ; i++ ) {
        			len += pidUnxs[i].length()+1;
        			pidRes.add(pidUnxs[i].trim());
        		}
    			cmd = outLine.substring(len);
        		pidRes.add(cmd); 
        		
        		dconres.put(pidUnxs[0], pidRes) ;
        		subPidStr += ","+pidUnxs[0] ;
        		subPidLen ++ ;
        		subPidPs.put(pidUnxs[0], cmd);

        	}
    		if (subPidStr.isEmpty())
    			return;
    		outLine = "";
    		subPids.clear() ;
    		subPids.putAll(subPidPs);
    		
    		subPidStr = subPidStr.substring(1);
    		String[] subPidArr = subPidStr.split(",");
    		int getPidLen = 0 ;
    		List<String> resvPids = new ArrayList<>();
        	Map<String, Object> cpuMem = new HashMap<>();
    		cpuMem.put("time", System.currentTimeMillis());
    		while( getPidLen < subPidLen ) {
    			subPidStr = StringUtils.join(subPidArr,",",getPidLen, getPidLen+20> subPidLen?subPidLen:getPidLen+20);
    			getPidLen +=20 ;
    			String topPids = " top -bc -n 1  -w 256 -p "+subPidStr+" ";
				if( LogUtils.debugEnabled() )
					LogUtils.debug(appRolePO.appName+":"+topPids); 
        		wr.write(topPids+endCmd);
        		wr.flush() ;
//     top 输出的进程表头：
//     PID USER      PR  NI  VIRT  RES  SHR S %CPU %MEM    TIME+  COMMAND
        		boolean startPs = false ;
        		while ((outLine = br.readLine()) != null && !outLine.endsWith("==end==")) {
            		outLine = outLine.trim() ;
            		if (outLine.isEmpty()) continue;
            		
            		if ( outLine.startsWith("PID")) {
            			startPs = true ;
            			continue;
            		}
            		
            		if( startPs ) {
            			String pidResTmp = outLine.replaceAll("  "," ");
                		while ( pidResTmp.indexOf("  ") > 0 )
                			pidResTmp = pidResTmp.replaceAll("  "," ");
                		
                		String[] pidUnxs = pidResTmp.split(" ") ;
                		resvPids .add(pidUnxs[0]);
                		List<String> pidRes = (List<String>)dconres.get(pidUnxs[0]);
                		pidRes.add(pidUnxs[8]);//%CPU
                		
                		String shrMem = pidUnxs[6].trim();
                		if (shrMem.endsWith("m") ||shrMem.endsWith("M") )
                			shrMem = (int)((Convert.toDouble(shrMem.replaceAll("(?i)m", ""), 0)*1024)) +"";
                		else if (shrMem.endsWith("g") ||shrMem.endsWith("G") )
                			shrMem = (int)((Convert.toDouble(shrMem.replaceAll("(?i)g", ""), 0)*1024*1024)) +"";
                		pidRes.add(shrMem);//共用内存
            		}
        		}
    		}
    		
    		List<String> _delPids = new ArrayList<>(dconres.keySet());
    		_delPids.removeAll(resvPids);
    		if ( ! _delPids.isEmpty() ) {
    			for( String pid : _delPids ) {
    				dconres.remove(pid);
    			}
    		}
    		_delPids = new ArrayList<>(subPids.keySet());
    		_delPids.removeAll(resvPids);
    		if ( ! _delPids.isEmpty() ) {
    			for( String pid : _delPids ) {
    				subPids.remove(pid);
    			}
    		}
    		
	        for (String subPid : subPidArr) {
	        	
	    		List<String> pidRes = (List<String>)dconres.get(subPid);
	    		if( pidRes != null ) {
	 
	    			if (this.appResourceLevel <=1 ) {
	    				for( int k=0 ; k < 20 ; k++)
	    					pidRes.add( "-" ) ;
						continue;
					}
	    			
					String command = "ls /proc/" + subPid + " >/dev/null 2>&1 \n echo $? \n ";

					if( LogUtils.debugEnabled() )
						LogUtils.debug(appRolePO.appName+":"+command); 
					wr.write(command);wr.flush();
					outLine = br.readLine();
					if (Convert.toInt(outLine, 1) != 0) {
						continue ;
					}

					command = "ls -l /proc/" + subPid + "/fd  2>&1 |grep -v total|sed -e 's|.*->||' -e 's|:.*||' -e 's|/dev/||' -e 's|/\\w*/.*|fs|' -e 's|urandom|random|'"
							+ " | awk '// {++S[$NF]} END {for(a in S) print a, S[a]}'|grep -v \"^0\" ";
					if( LogUtils.debugEnabled() )
						LogUtils.debug(appRolePO.appName+":"+command); 
					wr.write(command+endCmd);
					wr.flush();
					
					HashMap<String,String> fdHands = new HashMap<>();
					int allhandler = 0 ;
					while ((outLine = br.readLine()) != null && !outLine.endsWith("==end==")) {
						outLine = outLine.trim() ;
						if (outLine.isEmpty()) 
							continue;
						// 每行为：句柄类型 数量
						String tmp[] = outLine.split(" ");
						if (tmp.length>= 2) {
							fdHands.put(tmp[0], tmp[1].trim());
							allhandler += Convert.toInt(tmp[1], 0);
						}
					}
					for( String handerName : ResMonitorThread.fdHandlers ) {
						handerName = fdHands.get(handerName);
						if (handerName != null && ! handerName.isEmpty())
							pidRes.add(handerName);
						else
							pidRes.add("0");
					}
					pidRes.add(allhandler+"");

					List<String[]> pidnet = null;
					
					if ( resThread != null ) {
						synchronized (resThread.netpcap) {
							pidnet = resThread.netpcap.get(subPid);
						}
					}
					String[] pidn = null;
					if( pidnet != null ) {
						pidn = pidnet.get(0);
						if ( pidn.length>=7 ) {//pidn[6]为采集时间(秒)，与当前相差超过10秒视为过期
							long ntime = Convert.toLong(pidn[6], 0)*1000;
							if ( Math.abs(nowTime-ntime) > 10*1000  ) {
								String _pidn[] = pidn ;
								pidn = new String[6];
								for( int k = 1 ; k < 5 ; k++ ) {
									pidn[k] = _pidn[k]  ;
								}
								pidn[3] = "0" ;
								pidn[4] = "0" ;
							}
						}
						else
							pidn = null;
					}
					if( pidn != null ) {
						for( int k = 1 ; k < 5 ; k++ ) {
							pidRes.add( pidn[k] ) ; 
						}
					}
					else {
						for( int k = 1 ; k < 5 ; k++ )
							pidRes.add( "-" ) ;//没有,不加到图上
					}
					pidRes.add("-");
					List<Long> diskrw = getProcessDiskIO(subPid, wr, br);
					pidRes.add(diskrw.get(1)+"") ;
					pidRes.add(diskrw.get(2)+"") ;
					pidRes.add(diskrw.get(8)+"") ;
					pidRes.add(diskrw.get(9)+"") ;
					pidRes.add(diskrw.get(3)+"") ;
					pidRes.add(diskrw.get(4)+"") ;

					pidRes.add(diskrw.get(5)+"")  ;
					pidRes.add(diskrw.get(6)+"")  ;
					pidRes.add(diskrw.get(7)+"")  ;
	    			
				}
	        }
	        
			wr.write(exitShell);wr.flush();
			
			if( LogUtils.debugEnabled() )
				LogUtils.debug(appRolePO.appName + " comDockerContainerRes"); 
			comDockerContainerRes(appRolePO, res, null);
			proc.waitFor();
        } catch (Throwable e) {
            LogUtils.error("getHostsAppResources", e ) ;
            if( e instanceof IOException )
            	throw (IOException)e ;
            else
            	throw new IOException(e);
        }  finally {
            ToolUtil.close(br);
            ToolUtil.close(wr);
            if (proc != null) {
            	proc.destroy();
            }
            removeSubBashPid(null);
        }
    }

	public static   ResMonitorThread resThread = null ;
}
