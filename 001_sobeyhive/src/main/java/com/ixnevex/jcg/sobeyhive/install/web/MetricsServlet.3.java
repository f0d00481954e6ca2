package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;

public class MetricsServlet  extends ServiceReqHandler {
	static boolean dockerStatsFlag = SysConfig.getDockerStatsFlag();

	// group-by columns plus the SQL fragment built for the summed field
	static class OverRule{
		String groupby;
		String exp;
		OverRule(String groupby, String field){
			this.groupby=groupby;
			exp=buildOverSqlPart(field);
		}
	}
	static void configIndex(){
		 // sysstatus
		addIndexRule("max_syscpu","sysstatus",1,"max","100-min_cpu_id","100-cpu_id","系统最大CPU使用率");
		addIndexRule("avg_syscpu","sysstatus",1,"avg","100-avg_cpu_id","100-cpu_id","系统平均CPU使用率");
        addIndexRule("max_syscpuwa","sysstatus",1,"max","max_cpu_wa","cpu_wa","系统最大CPU等待率(IO wait)");
        addIndexRule("avg_syscpuwa","sysstatus",1,"avg","avg_cpu_wa","cpu_wa","系统平均CPU等待率(IO wait)");
		addIndexRule("max_syscpuus","sysstatus",1,"max","max_cpu_us","cpu_us","系统最大CPU用户使用率");
		addIndexRule("avg_syscpuus","sysstatus",1,"avg","avg_cpu_us","cpu_us","系统平均CPU用户使用率");
		addIndexRule("max_syscpusy","sysstatus",1,"max","max_cpu_sy","cpu_sy","系统最大CPU系统使用率");
		addIndexRule("avg_syscpusy","sysstatus",1,"avg","avg_cpu_sy","cpu_sy","系统平均CPU系统使用率");
		addIndexRule("min_sysmemfree","sysstatus",1,"min","min_mem_free","mem_free","系统最小空闲内存");
		addIndexRule("avg_sysmemfree","sysstatus",1,"avg","avg_mem_free","mem_free","系统平均空闲内存");
		addIndexRule("max_swap_used","sysstatus",1,"min","max_swap_used","swap_used","系统最大使用交换分区的大小");
		addIndexRule("avg_swap_used","sysstatus",1,"avg","avg_swap_used","swap_used","系统平均使用交换分区的大小");
		addIndexRule("max_top_loadavg1","sysstatus",1,"max","max_top_loadavg1","top_loadavg1","系统最大1分钟负载");
		addIndexRule("avg_top_loadavg1","sysstatus",1,"avg","avg_top_loadavg1","top_loadavg1","系统平均1分钟负载");
		addIndexRule("max_top_loadavg5","sysstatus",1,"max","max_top_loadavg5","top_loadavg5","系统最大5分钟负载");
		addIndexRule("avg_top_loadavg5","sysstatus",1,"avg","avg_top_loadavg5","top_loadavg5","系统平均5分钟负载");
		addIndexRule("max_tasks_total","sysstatus",1,"max","max_tasks_total","tasks_total","系统最大进程数");
		addIndexRule("avg_tasks_total","sysstatus",1,"avg","avg_tasks_total","tasks_total","系统平均进程数");
		addIndexRule("max_tcp_alloc","sysstatus",1,"max","max_sockstat_tcp_alloc","sockstat_tcp_alloc","系统最大tcp分配");
		addIndexRule("avg_tcp_alloc","sysstatus",1,"avg","avg_sockstat_tcp_alloc","sockstat_tcp_alloc","系统平均tcp分配");
		addIndexRule("max_sockets","sysstatus",1,"max","max_sockstat_sockets","sockstat_sockets","系统最大socket占用");
		addIndexRule("avg_sockets","sysstatus",1,"avg","avg_sockstat_sockets","sockstat_sockets","系统平均socket占用");
		addIndexRule("max_tcp_tw","sysstatus",1,"max","max_sockstat_tcp_tw","sockstat_tcp_tw","系统最大处于timewait状态的socket占用");
		addIndexRule("avg_tcp_tw","sysstatus",1,"avg","avg_sockstat_tcp_tw","sockstat_tcp_tw","系统平均处于timewait状态的socket占用");

		// sysdstat
		addIndexRule("avg_sysread","sysdstat",1,"avg","avg_read","read","平均磁盘读取速率");
		addIndexRule("max_sysread","sysdstat",1,"max","max_read","read","最大磁盘读取速率");
		addIndexRule("avg_syswrite","sysdstat",1,"avg","avg_writ","writ","平均磁盘写入速率");
		addIndexRule("max_syswrite","sysdstat",1,"max","max_writ","writ","最大磁盘写入速率");
		addIndexRule("avg_syssend","sysdstat",1,"avg","avg_send","send","平均网络发送速率");
		addIndexRule("max_syssend","sysdstat",1,"max","max_send","send","最大网络发送速率");
		addIndexRule("avg_sysrecv","sysdstat",1,"avg","avg_recv","recv","平均网络接收速率");
		addIndexRule("max_sysrecv","sysdstat",1,"max","max_recv","recv","最大网络接收速率");
		// hostscore
		addIndexRule("max_hostloadavg","hostscore",1,"max","max_loadavg","loadavg","主机平均最大平均负载(根据系统综合负载/CPU数*100)");
		addIndexRule("avg_hostloadavg","hostscore",1,"avg","avg_loadavg","loadavg","主机平均负载(根据系统综合负载/CPU数*100)");
		addIndexRule("max_hostscore","hostscore",1,"max","max_score","score","主机综合压力评分的最大值");
		addIndexRule("avg_hostscore","hostscore",1,"avg","avg_score","score","主机综合压力评分的平均值");
		addIndexRule("max_hostcpuscore","hostscore",1,"max","max_cpuscore","cpuscore","主机cpu压力评分的最大值");
		addIndexRule("avg_hostcpuscore","hostscore",1,"avg","avg_cpuscore","cpuscore","主机cpu压力评分的平均值");

		// app module
		// appscore
		addIndexRule("avg_appavgcpu", "appscore", 2, "avg", "avgcpu","avgcpu", "各主机平均CPU占用");
		addIndexRule("max_appavgcpu", "appscore", 2, "max", "max_avgcpu","avgcpu", "各主机最大平均CPU占用");
		addIndexRule("avg_appallcpu", "appscore", 2, "avg", "avg_allpcpu","allcpu", "所有主机平均CPU占用之和");
		addIndexRule("max_appallcpu", "appscore", 2, "max", "max_allpcpu","allcpu", "所有主机最大CPU占用之和");
		// apphostscore
		addIndexRule("avg_apphostavgcpu", "apphostscore", 3, "avg", "avgcpu", "avgcpu", "平均CPU占用");
		addIndexRule("max_apphostavgcpu", "apphostscore", 3, "max", "max_avgcpu", "avgcpu", "最大平均CPU占用");
		addIndexRule("max_apphostpcpu", "apphostscore", 3, "max", "max_pcpu", "pcpu", "最大CPU占用");
		addIndexRule("max_apphostpmem", "apphostscore", 3, "max", "max_pmem", "pmem", "最大物理内存占用百分比");
		addIndexRule("max_apphostrss", "apphostscore", 3, "max", "max_rss", "rss", "最大物理内存占用");
		addIndexRule("max_apphostvsz", "apphostscore", 3, "max", "max_vsz", "vsz", "最大内存(虚拟内存/缓存等)占用");
		if(dockerStatsFlag)
		{
			addIndexRule("max_contpcpu", "dockerstat", 3, "max", "max_pcpu", "pcpu", "容器最大CPU占用百分比");
			addIndexRule("max_contpmem", "dockerstat", 3, "max", "max_pmem", "pmem", "容器最大内存占用百分比");
			addIndexRule("sum_contdiskread", "dockerstat", 3, "sum", "diskwrite", "diskwrite", "容器磁盘写入量");
			addIndexRule("sum_contdiskwrite", "dockerstat", 3, "sum", "diskread", "diskread", "容器磁盘读取量");
			addIndexRule("sum_contnetrx", "dockerstat", 3, "sum", "netrx", "netrx", "容器网络接收量");
			addIndexRule("sum_contnettx", "dockerstat", 3, "sum", "nettx", "nettx", "容器网络发送量");
		}
		// appstate 实时状态
		addIndexRule("max_app_pmem","appstate",3,"max","max_pmem","pmem","应用最大物理内存占用百分比");
		addIndexRule("max_app_cpu","appstate",3,"max","max_pcpu","pcpu","应用最大使用CPU");
		addIndexRule("avg_app_cpu","appstate",3,"avg","avg_cpu","avgcpu","应用平均CPU使用");
		addIndexRule("max_app_mem","appstate",3,"max","max_rss","rss","应用最大物理内存使用");
		addIndexRule("avg_app_diskr","appstate",3,"avg","avg_diskr","diskr","app平均磁盘读取速率");
		addIndexRule("avg_app_diskw","appstate",3,"avg","avg_diskw","diskw","app平均磁盘写入速率");
		addIndexRule("max_app_diskr","appstate",3,"max","max_diskr","diskr","app最大磁盘读取速率");
		addIndexRule("max_app_diskw","appstate",3,"max","max_diskw","diskw","app最大磁盘写入速率");
		addIndexRule("sum_app_diskar","appstate",3,"sum","diskar","diskar","app磁盘读取量");
		addIndexRule("sum_app_diskaw","appstate",3,"sum","diskaw","diskaw","app磁盘写入量");
		addIndexRule("avg_app_netin","appstate",3,"avg","avg_netin","netin","app平均网络接收速率");
		addIndexRule("avg_app_netout","appstate",3,"avg","avg_netout","netout","app平均网络发送速率");
		addIndexRule("max_app_netin","appstate",3,"max","max_netin","netin","app最大网络接收速率");
		addIndexRule("max_app_netout","appstate",3,"max","max_netout","netout","app最大网络发送速率");
		addIndexRule("sum_app_netin","appstate",3,"sum","netain","netain","app最大网络接收速率");
		addIndexRule("sum_app_netout","appstate",3,"sum","netaout","netaout","app最大网络发送速率");
		addIndexRule("avg_app_fd_all","appstate",3,"avg","avg_fd_all","fd_all","app平均句柄数");
		addIndexRule("max_app_fd_all","appstate",3,"max","max_fd_all","fd_all","app最大句柄数");
		addIndexRule("avg_app_fd_socket","appstate",3,"avg","max_fd_socket","fd_socket","app平均socket句柄数");
		addIndexRule("max_app_fd_socket","appstate",3,"max","avg_fd_socket","fd_socket","app最大socket句柄数");
		addIndexRule("avg_app_fd_fs","appstate",3,"avg","avg_fd_fs","fd_fs","app平均文件句柄数");
		addIndexRule("max_app_fd_fs","appstate",3,"max","avg_fd_fs","fd_fs","app最大文件句柄数");

		// applbsummary
		// time slot key: hour plus the 5-minute bucket of the minute
		String tsExp="CONCAT(DATE_FORMAT(t.time,'%Y%m%d%H'),LPAD(FLOOR(DATE_FORMAT(t.time,'%i')/5)*5,2,0))";
		String tabGroupBy=new StringBuilder("hostname,appname, dayno,policyname,lbname,").append(tsExp).toString();

		addIndexRule("sum_app_lb_stot","applbsummary",7,"sum","stot","","app新增负载总数",new OverRule(tabGroupBy,"stot"));
		addIndexRule("sum_app_lb_bin","applbsummary",7,"sum","bin","","app负载流入字节数",new OverRule(tabGroupBy,"bin"));
		addIndexRule("sum_app_lb_bout","applbsummary",7,"sum","bout","","app负载流出字节数",new OverRule(tabGroupBy,"bout"));
		addIndexRule("max_app_lb_scur","applbsummary",7,"max","max_scur","scur","app负载最大并发数");
		addIndexRule("avg_app_lb_scur","applbsummary",7,"avg","avg_scur","scur","app负载平均并发数");
		addIndexRule("max_app_lb_rate","applbsummary",7,"max","rate_max","rate_max","app负载最大会话速率");
		addIndexRule("max_app_lb_req_rate","applbsummary",7,"max","req_rate_max","req_rate_max","app负载前端最大请求速率");
		addIndexRule("avg_app_lb_rate","applbsummary",7,"avg","avg_rate","rate","app负载平均会话速率");
		addIndexRule("avg_app_lb_req_rate","applbsummary",7,"avg","avg_req_rate","req_rate","app负载前端平均请求速率");
		addIndexRule("sum_app_lb_chkfail","applbsummary",7,"sum","chkfail","","app负载检测失败次数",new OverRule(tabGroupBy,"chkfail"));
		addIndexRule("sum_app_lb_downtime","applbsummary",7,"sum","downtime","","app负载所有后端总的停止时间",new OverRule(tabGroupBy,"downtime"));
	}
}
