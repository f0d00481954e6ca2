/*
 * Resolves MySQL connection settings for a monitor and hands out pooled connections to them.
 * configure reads dbUrl, dbUser and dbPass from the monitor params and fills host placeholders in
 * the URL. When the URL or user is still missing for a named app, it reads the port from my.cnf
 * and the credentials from mysqld.sh over SSH on each app host, testing each candidate through
 * getConn. dbKey joins user, password and URL and names the pool in DataSourceManager. getConn
 * runs configure lazily and creates the pool on first use, under a static lock; getAccess wraps a
 * connection and, on master, retries once after clearing the URL.
 */
package com.ixnevex.jcg.sobeyhive.metrics.monitor;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.jdbc.DataAccess;
import com.ixnevex.jcg.support.jdbc.DataAccessFactory;
import com.ixnevex.jcg.support.jdbc.DataSourceImpl;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.sys.DataSourceManager;

import java.io.IOException;
import java.sql.Connection;

/**
 * mysql监控基类
 */
public abstract class MysqlBase extends MonitorInterface {
    /**
     * Filled by configure; an empty value means not yet resolved, which getConn takes as a cue to
     * run configure again.
     */
    String dbUrl = "";
    String dbUser = "";
    String dbPass = "";
    String dbKey = "";
    /**
     * Static, so one lock serialises getConn across every instance of every subclass; configure
     * re-enters getConn on the same thread, which Java monitors allow.
     */
    static Object mutex=new Object();
    @Override
    public void configure(MonitorConfig.MonitorPO monPo) throws IOException {
        super.configure(monPo);

        //获取数据库配置
        dbUrl = SysConfig.getMapValue(monPo.exec.params, "dbUrl", "").trim();
        dbUser = SysConfig.getMapValue(monPo.exec.params, "dbUser", "").trim();
        dbPass = SysConfig.getMapValue(monPo.exec.params, "dbPass", "").trim();

        // An empty appName with a runHost other than master or all makes the run host name serve
        // as the app name for the lookup below.
        String appName = monPo.appName;
        // hive 相关监控配置时 appName为空
        if (appName.isEmpty() && !(monPo.runHost.equals("master") || monPo.runHost.equals("all"))) {
            appName = monPo.runHost;
        }
        if (!dbUrl.isEmpty()) {
            if (!dbUrl.startsWith("jdbc:mysql://")) {
                dbUrl = "jdbc:mysql://" + dbUrl + "/mysql?autoReconnect=true";
            }
            //替换地址中的主机变量
            dbUrl = dbUrl.replace("${HOST_IP}", MonitorProcess.master.hostIP);
            dbUrl = dbUrl.replace("${HOST_NAME}", MonitorProcess.master.hostName);

            // Waits once for one second; the master placeholders are then replaced with whatever
            // the getters return at that moment.
            if (MonitorProcess.master.getMasterHostName().isEmpty()) {
                LogUtils.warn("wait host reg master");
                ToolUtil.sleep(1000);
            }
            dbUrl = dbUrl.replace("${MASTER_IP}", MonitorProcess.master.getMasterHostIp());
            dbUrl = dbUrl.replace("${MASTER_HOST}", MonitorProcess.master.getMasterHostName());
        }

        // SSH discovery runs only for a named app whose URL or user is still missing; fully
        // configured params skip it.
        if (!appName.isEmpty() && (dbUrl.isEmpty() || dbUser.isEmpty())) {
            AppRolePO app = MonitorProcess.master.zkAppsTracker.getAppPo(appName);
            // Returning without an exception leaves the fields possibly empty, so the next getConn
            // runs configure again.
            if (app == null) {
                if (MonitorProcess.master.deployExec.clusterConfig.configAppRoleMaps.isEmpty()) {
                    LogUtils.warn(" master not ready");
                } else {
                    LogUtils.error("app[" + appName + "] not exists ");
                }
                return;
            }

            // Hosts are tried in list order; the loop stops at the first working connection, and
            // on any host other than master after the first attempt.
            for (String hostName : app.hosts) {
                ClusterConfigPo.HostPO host = MonitorProcess.master.zkClusterNodeTracker.getHostPo(hostName);
                if (dbUrl.isEmpty()) {
                    String command = "cat " + app.appHome
                            + "/conf/my.cnf  | grep -E \"^port=\" |awk -F= '{print $2}' ";
                    final StringBuffer sb = new StringBuffer();
                    try {
                        SshClient.SshClientExec call = new SshClient.SshClientExec() {
                            @Override
                            public void call(String text) throws IOException {
                                sb.append(text);
                            }
                        };
                        DeployExec.sshExecCommand(host, command, call);

                        // Newlines are stripped from the grep/awk output; a my.cnf without a port=
                        // line gives empty output and the MySQL default 3306.
                        String defaultPort = sb.toString().replaceAll("\\\n", "");
                        if (defaultPort.isEmpty()) {
                            defaultPort = "3306";
                        }
                        // When the monitor runs on the app host itself, the local hostName is used
                        // instead of the listed host's name.
                        if (monPo.runHost.equals(appName)) {
                            dbUrl = "jdbc:mysql://" + MonitorProcess.master.hostName + ":"
                                    + defaultPort
                                    + "/mysql?autoReconnect=true";
                        } else {
                            dbUrl = "jdbc:mysql://" + host.hostName + ":" + defaultPort
                                    + "/mysql?autoReconnect=true";
                        }
                    } catch (Throwable e) {
                        LogUtils.error("get " + monPo.appName + " defaultPort error:"
                                + e.getMessage());
                        // Skipping to the next host keeps dbUrl empty, so that host is asked for
                        // its port in turn.
                        continue;
                    }
                }

                if (dbUser.isEmpty()) {
                    String command = "cat " + app.appHome
                            + "/conf/mysqld.sh | grep -E \"(^HIVE_USER=)|(^HIVE_PASSWORD=)\" ";
                    final StringBuffer dbUserPass = new StringBuffer();
                    try {
                        SshClient.SshClientExec call
                                = new SshClient.SshClientExec() {
                            @Override
                            public void call(String text) throws IOException {
                                // A newline is added after each callback text so the two grep
                                // matches can be split apart below.
                                dbUserPass.append(text);
                                dbUserPass.append("\n");
                            }
                        };
                        int res = DeployExec.sshExecCommand(host, command, call);
                        if (res == 0) {
                            // A line such as HIVE_USER='root' yields root; one leading and one
                            // trailing single quote are removed, each independently.
                            for (String string : dbUserPass.toString().split("\n")) {
                                if (string.startsWith("HIVE_USER=")) {
                                    dbUser = string.substring("HIVE_USER=".length());
                                    if (dbUser.startsWith("'")) {
                                        dbUser = dbUser.substring(1);
                                    }
                                    if (dbUser.endsWith("'")) {
                                        dbUser = dbUser.substring(0, dbUser.length() - 1);
                                    }
                                } else if (string.startsWith("HIVE_PASSWORD=")) {
                                    dbPass = string.substring("HIVE_PASSWORD=".length());
                                    if (dbPass.startsWith("'")) {
                                        dbPass = dbPass.substring(1);
                                    }
                                    if (dbPass.endsWith("'")) {
                                        dbPass = dbPass.substring(0, dbPass.length() - 1);
                                    }
                                }
                            }
                        }
                        // A non-zero exit code or a script without HIVE_USER leaves dbUser empty,
                        // and a default user and password are used.
                        if (dbUser.isEmpty()) {
                            dbUser = "sdba";
                            dbPass = "sdba";
                        }
                    } catch (IOException e) {
                        LogUtils.error("get " + monPo.appName + " user/paas error:" + e.getMessage());
                        continue;
                    }
                }
                if (!dbUrl.isEmpty() && !dbUrl.isEmpty() && !dbUser.isEmpty()) {
                    try {
                        // dbKey is set before getConn so that getConn sees a non-empty key and
                        // uses these values rather than calling configure again.
                        dbKey = dbUser + "/" + dbPass + "@" + dbUrl;

                        Connection conn=getConn();
                        if(conn != null)
                        {
                            // The test connection is closed at once; the working values are copied
                            // into params under underscore-prefixed keys.
                            conn.close();

                            monPo.exec.params.put("_dbUser",dbUser);
                            monPo.exec.params.put("_dbUrl",dbUrl);
                            monPo.exec.params.put("_dbPass",dbPass);

                            break;
                        }else{
                            // On master a failed host moves on to the next one; elsewhere the loop
                            // ends after this attempt.
                            if(monPo.runHost.equals("master"))
                            {
                                continue;
                            }
                            break;
                        }
                    } catch (Throwable e) {
                        LogUtils.error("MysqlStatus error:" + dbUser + "@" + dbUrl);
                        if(monPo.runHost.equals("master"))
                        {
                            continue;
                        }
                        break;
                    }
                }
            }

            // With no URL found, port 3306 is assumed on the first app host, or on the local host
            // name when the monitor runs on the app host.
            if (dbUrl.isEmpty()) {
                if (monPo.runHost.equals(appName)) {
                    dbUrl = "jdbc:mysql://" + MonitorProcess.master.hostName
                            + ":3306/mysql?autoReconnect=true";
                } else {
                    ClusterConfigPo.HostPO host = MonitorProcess.master.zkClusterNodeTracker.getHostPo(app.hosts.get(0));
                    dbUrl = "jdbc:mysql://" + host.hostName + ":3306/mysql?autoReconnect=true";
                }
            }
        }

        // 只有master上缺少地址或用户时才视为配置错误
        if (!dbUrl.isEmpty() && !dbUser.isEmpty() || !monPo.runHost.equals("master")) {
            dbKey = dbUser + "/" + dbPass + "@" + dbUrl;
            // An empty URL skips the connection attempt, so the error below is logged instead.
            Connection conn = dbUrl.isEmpty() ? null : getConn();
            if(conn != null)
            {
                DataAccess access= DataAccessFactory.getInstance(conn);
                // Runs select 1 as a connectivity probe; its result is discarded.
                access.queryForInt("select 1");
                DataSourceManager.destroy();
            }else{
                LogUtils.error("MysqlStatus not connect for " + dbUser + "@" + dbUrl);
            }
            return;
        }
        throw new ConfigException("配置错误,未配置监控mysql的地址或用户");
    }

    public Connection getConn()
    {
        synchronized(mutex)
        {
            // A fresh instance, or one reset by getAccess, resolves its settings here first; an
            // IOException from configure yields null.
            if(dbKey.isEmpty() || dbUrl.isEmpty())
            {
                try {
                    configure(monPo);
                } catch (IOException e) {
                    LogUtils.error(monPo.monitorName+" configure",e);
                    return null;
                }
            }

            Connection conn=null;
            try {
                // The pool is created only the first time a key is seen and registered before its
                // limits are set; later calls reuse it, so new credentials or a new URL give a new
                // key and a new pool.
                if (!DataSourceManager.containKey(dbKey))
                {
                    DataSourceImpl dbImpl = new DataSourceImpl(dbUrl, dbUser, dbPass);

                    DataSourceManager.addDataSource(dbKey, dbImpl);

                    dbImpl.setMaxActive(5);
                    dbImpl.setInitialSize(1);
                    dbImpl.setMaxWait(30000L);
                    dbImpl.setConnectionErrorRetryAttempts(2);
                    dbImpl.setLoginTimeout(10);
                    dbImpl.setQueryTimeout(30000);
                    dbImpl.setValidationQuery("select 1");

                    conn = DataSourceManager.getConnection(dbKey);
                }else{
                    conn = DataSourceManager.getConnection(dbKey);
                }
            } catch (Throwable e) {
                // Errors are logged and null is returned, so every caller has to handle a null
                // connection.
                LogUtils.error("MysqlStatus error:" + dbUser + "@" + dbUrl);
            }
            return conn;
        }
    }
    public DataAccess getAccess()
    {
        Connection conn=getConn();
        if(conn != null)
        {
            DataAccess access= DataAccessFactory.getInstance(conn);
            return access;
        }

        // Only on master for a named app: clearing dbUrl and dbKey makes getConn rerun configure,
        // which searches the app hosts again.
        if(!monPo.appName.isEmpty() && monPo.runHost.equals("master"))
        {
            dbUrl="";
            dbKey="";
            conn=getConn();
            if(conn != null)
            {
                DataAccess access = DataAccessFactory.getInstance(conn);
                return access;
            }
        }
        // Null when the first connection failed and the retry either does not apply or fails too.
        return null;
    }
}
