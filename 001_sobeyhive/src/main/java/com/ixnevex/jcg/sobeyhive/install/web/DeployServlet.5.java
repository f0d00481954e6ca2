package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.elastic.DeployAppElasticCalc;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.metrics.DBSummary;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfig;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorConfigZkTracker;
import com.ixnevex.jcg.sobeyhive.metrics.monitor.MonitorDataZkTracker;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import io.netty.util.concurrent.DefaultThreadFactory;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler {
    static long parseMemBytes(String mem) {
        long m = Convert.toLong(mem.replaceFirst("(?i)[kmg]b?", ""));
        if (mem.endsWith("kb") || mem.endsWith("k") || mem.endsWith("KB") || mem.endsWith("K")) {
            m *= 1024;
        } else if (mem.endsWith("mb") || mem.endsWith("m") || mem.endsWith("MB") || mem.endsWith("M")) {
            m *= 1024 * 1024;
        } else if (mem.endsWith("gb") || mem.endsWith("g") || mem.endsWith("GB") || mem.endsWith("G")) {
            m *= 1024L * 1024 * 1024;
        }
        return m;
    }

    public static class AsyncTaskThread extends HasThread {
        public static int runTask = 0, waitTask = 0;
        public static int maxTask = 5;
        public static ExecutorService asyncPool = Executors.newFixedThreadPool(maxTask, new DefaultThreadFactory("httpAsyncTask", true));
        public static HashMap<String, AsyncTaskThread> allTask = new HashMap<String, AsyncTaskThread>();
        AsyncRunnable run = null;
        String callback = "";
        long addTime = System.currentTimeMillis();
        long startTime = 0, endTime = 0;
        String status = "waiting", stepInfo = "";
        final String taskId;
        Object resObj = "";
        final DeployTaskConfig taskConf;

        public AsyncTaskThread(String taskId, AsyncRunnable run, String callback) throws IOException {
            // drop tasks that finished more than an hour ago
            if (allTask.size() > AsyncTaskThread.maxTask) {
                synchronized (AsyncTaskThread.asyncPool) {
                    List<String> keys = new ArrayList<String>(AsyncTaskThread.allTask.keySet());
                    for (String string : keys) {
                        long taskEndt = AsyncTaskThread.allTask.get(string).endTime;
                        if (taskEndt > 0 && System.currentTimeMillis() - taskEndt > 3600000)
                            AsyncTaskThread.allTask.remove(string);
                    }
                }
            }
            if (AsyncTaskThread.waitTask > 10)
                throw new IOException("等待队列较大,请稍后提交任务. 执行中任务数:" + runTask + " 等待任务数:" + waitTask);

            this.run = run;
            if (run instanceof AsyncTask)
                this.taskConf = ((AsyncTask) run).getTaskConfig();
            else
                this.taskConf = null;
            this.taskId = taskId;
            this.callback = callback;
            synchronized (AsyncTaskThread.asyncPool) {
                if (AsyncTaskThread.allTask.containsKey(taskId)) {
                    AsyncTaskThread tmp = AsyncTaskThread.allTask.remove(taskId);
                    tmp.stop();
                }
                DeployExec.asyncPool.submit(this);
                AsyncTaskThread.allTask.put(taskId, this);
                ++waitTask;
            }
        }

        void callback() {
            Map<String, Object> info = getAsyncTaskInfo(this);
            int tryTime = 0;
            while (tryTime++ < 3) {
                try {
                    proxyHttpPost(callback, InstallConstant.objectMapper.writeValueAsString(info));
                    LogUtils.info("callback url success:" + callback + "\npost data:\n" + info);
                    break;
                } catch (Throwable e) {
                    LogUtils.error("callback url failed:" + callback + "\npost data:\n" + info);
                }
            }
        }

        @Override public void run() {
            startTime = System.currentTimeMillis();
            try {
                status = "running";
                synchronized (allTask) {
                    ++runTask;
                    --waitTask;
                }
                resObj = run.run();
                status = "success";
            } catch (Throwable e) {
                resObj = e.getMessage();
                LogUtils.error("", e);
                status = "failed";
            } finally {
                endTime = System.currentTimeMillis();
                callback();
                synchronized (allTask) {
                    --runTask;
                }
            }
        }
    }

    public static class DeployTaskConfig {
        public String deployStatus = "none";
        public Map<String, List<String>> deployCtlAppNames = new HashMap<String, List<String>>();
        public DeployCommand currentCmd;
        public long inactiveTimeMs = 0x1b7740; //1800000 30分钟
        public String errorMsg = null;
        public int maxTryTimes = 1;
        public boolean killed = false;
        public String logFile = null;
        public OutputStream out = null;
        public Process proc = null;
        public long activeTime = 0;
    }

    public interface AsyncTask {

        DeployTaskConfig getTaskConfig();
    }

    public interface AsyncRunnable {
        Object run() throws Throwable;
    }

    private Object getMonitor(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> params = getBody(request);
        if (params == null || params.isEmpty()) {
            params = new HashMap<String, Object>();
            String[] names = "type,tableName,appName,hostName".split(",");
            for (String key : names) {
                String value = request.getParameter(key);
                if (value != null)
                    params.put(key, value);
            }
        }
        String type = SysConfig.getMapValue(params, "type", "config");
        String tableName = SysConfig.getMapValue(params, "tableName", "");
        if (tableName.isEmpty())
            throw new ParamsException("pararm error:tableName is null ");

        if (type.equals("config") || type.equals("conf")) {
            MonitorConfig.MonitorPO moncfg = MonitorConfigZkTracker.getMonPo(tableName);
            if (moncfg != null)
                return moncfg.toMap();
            else
                throw new ParamsException("not exists " + tableName);
        } else if (type.equals("sql")) {
            DBSummary.TableSumSqls sql = DBSummary.TableConfig.get(tableName.toLowerCase());
            if (sql != null)
                return sql.toMap();
            else
                throw new ParamsException(tableName + " not exists summary sqls  ");
        } else if (type.equals("data")) {
            String hostName = SysConfig.getMapValue(params, "hostName", "");
            String appName = Convert.toString(params.get("appName"), "");
            return MonitorDataZkTracker.getMonitorData(tableName, hostName, appName);
        }
        return "not support type:" + type;
    }

    private Object getElasticExprVariables(HttpServletRequest request, HttpServletResponse response) {
        return DeployAppElasticCalc.getElasticExprVariables();
    }
}
