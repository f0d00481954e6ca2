package com.ixnevex.jcg.sobeyhive.install.web;
import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.deployactor.zktracker.DeployAppsZkTracker;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.exception.InstallException;
import com.ixnevex.jcg.sobeyhive.install.exception.ParamsException;
import com.ixnevex.jcg.sobeyhive.install.pkgpo.AppRolePO;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeployServlet extends ServiceReqHandler
{

  public static interface AsyncRunnable
  {
    public Object run() throws Throwable;
  }


  static AsyncThread asyncThread = null;
  static Object mutex = new Object();

  public Object appCtl(Map<String, Object> params) throws IOException
  {
    checkRunning();
    initDeployCmd();
    boolean runInSubProcess = true;
    boolean needClean = false;
    try
    {
      String order = Convert.toString(params.get("order"), ""); // order = stop,start,restart
      if (!order.equals("start") && !order.equals("stop") && !order.equals("restart"))
      {
        throw new ParamsException("params error");
      }
      List<String> appNames = (List<String>) params.get("appNames");
      if (appNames == null || appNames.isEmpty())
      {
        throw new ParamsException("params error");
      }
      List<String> hostNames = (List<String>) params.get("hostList");
      if (hostNames == null || hostNames.isEmpty())
      {
        throw new ParamsException("params error");
      }
      synchronized (mutex)
      {
        if (asyncThread != null)
        {
          throw new InstallException("exists a running background thread");
        }
        for (String hostName : hostNames)
        {
          if (!master.zkClusterNodeTracker.clusterNodes.containsKey(hostName))
          {
            throw new ParamsException("host not exists in cluster：" + hostName);
          }
        }
        lock();
        needClean = true;
        final List<DeployCommand> cmds = new ArrayList<>();
        final List<String> runHost = new ArrayList<>();
        String warnMsg = "";
        ClusterConfigPo.HostPO mhost = master.zkDaemonNodesTracker.getManagerHost();

        for (String appName : appNames)
        {
          if (appName == null || appName.isEmpty())
          {
            throw new IOException("params error：appName is null");
          }
          if (!master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.containsKey(appName))
          {
            throw new IOException(appName + " not install in cluster");
          }
          int appType = master.deployExec.clusterConfig.userAppClusterRoleTypeMaps.get(appName);
          AppRolePO app = null;
          if ((appType & 1) == 1)
          {
            app = master.deployExec.clusterConfig.configAppRoleMaps.get(appName);
          } else
          {
            app = master.deployExec.clusterConfig.configClusterRoleMaps.get(appName);
          }
          if (app == null)
          {
            throw new IOException("app not exists in app pool:" + appName);
          }
          if (app.isSwarmService && mhost == null)
          {
            throw new IOException("There is currently no docker swarm management master node");
          }

          String user = Convert.toString(params.get("user"), "");
          final long dateTime = System.currentTimeMillis();
          for (String targetHost : hostNames)
          {
            // 先停一下
            if (order.equals("restart")) // restart need stop + start
            {
              String restartCmd = "";
              if (app.appName.equals("installer") || app.appName.equals("keepalvied")
                  || app.appName.equals("docker") || app.appName.equals("haproxy")
                  || app.appName.equals("nump") || app.appName.equals("cayman"))
              {
                restartCmd = "service " + app.appName + " restart";
                if (app.appName.equals("installer"))
                {
                  restartCmd = "service deploy restart";
                  // 先记录日志
                  DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, restartCmd, 0, "");
                }
                final String appBaseCmd = restartCmd;
                final DeployCommand insApp = new DeployCommand("appctl");
                insApp.setAppHosts(appName, targetHost);
                // write delay write log
                if (runInSubProcess)
                {
                  final String finalAppName = appName;
                  final String finalTargetHost = targetHost;
                  LogUtils.info("appBaseCmd=" + restartCmd);
                  insApp.addParams("-ssh", targetHost);
                  insApp.addParams("-cmd", "\"" + restartCmd + "\"");
                  insApp.desc = "exec " + appName + " restart on " + targetHost + " ";
                  insApp.afterCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      if (!finalAppName.equals("installer"))
                      {
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, order, appBaseCmd, 0, "");
                      }
                      return "";
                    }
                  };
                  insApp.failedCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, order, appBaseCmd, 1, deployConfig.errorMsg);
                      return "";
                    }
                  };
                } else
                {
                  insApp.command = restartCmd;
                  runHost.add(targetHost);
                  insApp.afterCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      if (!appName.equals("installer"))
                      {
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, appBaseCmd, 0, "");
                      }
                      return "";
                    }
                  };
                  insApp.failedCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, appBaseCmd, 1, insApp.desc);
                      return null;
                    }
                  };
                }
                cmds.add(insApp);
              } else
              {
                String[] appCmds = getAppCtlCmd(master, mhost, app, targetHost, "stop", hostNames);
                if (appCmds != null)
                {
                  String appBaseCmd = appCmds[0].replaceAll("\\$\\{APP_NAME\\}", app.appName).replaceAll("\\$\\{HOST_NAME\\}", targetHost)
                      .replaceAll("\\$\\{APP_HOME\\}", app.appHome);
                  LogUtils.info("appBaseCmd=" + appBaseCmd);
                  final DeployCommand insApp = new DeployCommand("appctl");
                  insApp.setAppHosts(appName, targetHost);
                  // write delay write log
                  setAppHostManualStatus(master, appName, targetHost, "stop");
                  if (runInSubProcess)
                  {
                    final String finalAppName = appName;
                    final String finalTargetHost = targetHost;
                    insApp.addParams("-ssh", appCmds[1]);
                    insApp.addParams("-cmd", "\"" + appBaseCmd + "\"");
                    insApp.desc = "exec " + appName + " stop on " + targetHost + " ";
                    insApp.afterCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, "restart-stop", appBaseCmd, 0, "");
                        return "";
                      }
                    };
                    insApp.failedCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, "restart-stop", appBaseCmd, 1, deployConfig.errorMsg);
                        return "";
                      }
                    };
                  } else
                  {
                    insApp.command = appBaseCmd;
                    runHost.add(appCmds[1]);
                    insApp.afterCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, "restart-stop", appBaseCmd, 0, "");
                        return "";
                      }
                    };
                    insApp.failedCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, "restart-stop", appBaseCmd, 1, insApp.desc);
                        return "";
                      }
                    };
                  }
                  cmds.add(insApp);
                }
                // start
                appCmds = getAppCtlCmd(master, mhost, app, targetHost, "start", hostNames);
                if (appCmds != null)
                {
                  final DeployCommand insApp = new DeployCommand("appctl");
                  insApp.setAppHosts(appName, targetHost);
                  String appBaseCmd = appCmds[0].replaceAll("\\$\\{APP_NAME\\}", app.appName).replaceAll("\\$\\{HOST_NAME\\}", targetHost)
                      .replaceAll("\\$\\{APP_HOME\\}", app.appHome);
                  LogUtils.info("appBaseCmd=" + appBaseCmd);
                  // write delay write log
                  if (runInSubProcess)
                  {
                    final String finalAppName = appName;
                    final String finalTargetHost = targetHost;
                    insApp.addParams("-ssh", appCmds[1]);
                    insApp.addParams("-cmd", "\"" + appBaseCmd + "\"");
                    insApp.desc = "exec " + appName + " start on " + targetHost + " ";
                    insApp.afterCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        setAppHostManualStatus(master, finalAppName, finalTargetHost, "auto");
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, "restart-start", appBaseCmd, 0, "");
                        return "";
                      }
                    };
                    insApp.failedCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        setAppHostManualStatus(master, finalAppName, finalTargetHost, "auto");
                        DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, "restart-start", appBaseCmd, 1, deployConfig.errorMsg);
                        return "";
                      }
                    };
                  } else
                  {
                    insApp.command = appBaseCmd;
                    runHost.add(appCmds[1]);
                    insApp.afterCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        setAppHostManualStatus(master, appName, targetHost, "auto");
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, "restart-start", appBaseCmd, 0, "");
                        return "";
                      }
                    };
                    insApp.failedCall = new AsyncRunnable()
                    {

                      @Override
                      public Object run() throws IOException
                      {
                        setAppHostManualStatus(master, appName, targetHost, "auto");
                        DeployExec.writeOrderLog(dateTime, user, targetHost, appName, "restart-start", appBaseCmd, 1, insApp.desc);
                        return "";
                      }
                    };
                  }
                  cmds.add(insApp);
                }
              }
            } else
            {
              String[] appCmds = getAppCtlCmd(master, mhost, app, targetHost, order, hostNames);
              if (appCmds != null)
              {
                final DeployCommand insApp = new DeployCommand("appctl");
                insApp.setAppHosts(appName, targetHost);
                String appBaseCmd = appCmds[0].replaceAll("\\$\\{APP_NAME\\}", app.appName).replaceAll("\\$\\{HOST_NAME\\}", targetHost)
                    .replaceAll("\\$\\{APP_HOME\\}", app.appHome);
                LogUtils.info("appBaseCmd=" + appBaseCmd);
                // write delay write log
                if (runInSubProcess)
                {
                  final String finalAppName = appName;
                  final String finalTargetHost = targetHost;
                  insApp.addParams("-ssh", appCmds[1]);
                  insApp.addParams("-cmd", "\"" + appBaseCmd + "\"");
                  insApp.desc = "exec " + appName + " " + order + " on " + targetHost + " ";
                  insApp.afterCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, order, appBaseCmd, 0, "");
                      return "";
                    }
                  };
                  insApp.failedCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, finalTargetHost, finalAppName, order, appBaseCmd, 1, deployConfig.errorMsg);
                      return "";
                    }
                  };
                } else
                {
                  insApp.desc = "";
                  insApp.command = appBaseCmd;
                  runHost.add(appCmds[1]);
                  insApp.afterCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, appBaseCmd, 0, "");
                      return "";
                    }
                  };
                  insApp.failedCall = new AsyncRunnable()
                  {

                    @Override
                    public Object run() throws IOException
                    {
                      DeployExec.writeOrderLog(dateTime, user, targetHost, appName, order, appBaseCmd, 1, insApp.desc);
                      return "";
                    }
                  };
                }
                cmds.add(insApp);
              }
            }

            // set app host status flag
            if (order.equals("stop"))
            {
              setAppHostManualStatus(master, appName, targetHost, "stop");
            } else if (order.equals("start"))
            {
              setAppHostManualStatus(master, appName, targetHost, "auto");
            }
          }
        }
        if (runInSubProcess)
        {
          asyncThread = new AsyncDeployThread(cmds);
          asyncThread.setDaemon(true);
          asyncThread.setName("asyncAppCtl");
          asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
          asyncThread.start();
        } else
        {
          asyncThread = new AsyncThread(new AsyncRunnable()
          {
            @Override
            public Object run() throws Throwable
            {
              LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
              // run each command on its host in order
              for (int i = 0; i < cmds.size(); i++)
              {
                DeployCommand currentCmd = cmds.get(i);
                String hostName = runHost.get(i);
                writeDeployLog("api " + currentCmd.apiName + " 调用开始" + currentCmd.desc);
                try
                {
                  if (currentCmd.beforeCall != null)
                  {
                    currentCmd.beforeCall.run();
                  }
                  ClusterConfigPo.HostPO host = master.zkClusterNodeTracker.getHostPo(hostName);
                  int res = DeployExec.sshExecCommand(host, currentCmd.command, null, pushThread);
                  writeDeployLog("api " + currentCmd.apiName + " 调用结束" + currentCmd.desc);
                  currentCmd.desc = "";
                  if (res == 0)
                  {
                    if (currentCmd.afterCall != null)
                    {
                      currentCmd.afterCall.run();
                    }

                  } else
                  {
                    currentCmd.desc = pushThread.getLastMsg();
                    if (currentCmd.failedCall != null)
                    {
                      currentCmd.failedCall.run();
                    }
                  }
                } catch (IOException e)
                {
                  writeDeployLog("api " + currentCmd.apiName + " 调用异常" + currentCmd.desc);
                  if (currentCmd.failedCall != null)
                  {
                    currentCmd.failedCall.run();
                  }
                  throw e;
                }
              }
              return "";
            }
          });
          asyncThread.setDaemon(true);
          asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
          asyncThread.start();
        }
        if (warnMsg.isEmpty())
        {
          return "started background tasks";
        }
        return "started background tasks, warning：" + warnMsg;
      }
    } catch (Throwable e)
    {
      if (needClean)
      {
        unlock();
      }
      throw e;
    } finally
    {
      master.deployExec.close();
    }
  }

  private Object rerunContainer(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    Map<String, Object> params = getBody(request);
    if (params == null)
    {
      params = new HashMap<>();
      String appNames = request.getParameter("appNames");
      if (appNames != null)
      {
        try
        {
          List<String> apps = (List<String>) InstallConstant.objectMapper.readValue(appNames, List.class);
          params.put("appNames", apps);
        } catch (IOException e)
        {
          params.put("appNames", Arrays.asList(appNames.split(",")));
        }
      }
      String appTypes = request.getParameter("appTypes");
      if (appTypes != null)
      {
        try
        {
          List<String> apps = (List<String>) InstallConstant.objectMapper.readValue(appTypes, List.class);
          params.put("appTypes", apps);
        } catch (IOException e)
        {
          params.put("appTypes", Arrays.asList(appTypes.split(",")));
        }
      }
      params.put("force", request.getParameter("force"));
    }
    List<String> appName = (List<String>) params.get("appNames");
    List<String> appTypes = (List<String>) params.get("appTypes");
    boolean force = Convert.toBool(params.get("force"), false);
    if (appName == null)
    {
      if (!force)
      {
        throw new ParamsException("params error:appNames is null");
      }
      appName = getDockerApps(master);
    }
    final List<String> appNames = appName;
    checkRunning();
    initDeployCmd();
    try
    {
      int appType = 0;
      if (appTypes == null || appTypes.isEmpty())
      {
        appType = 7;
      } else
      {
        if (appTypes.contains(DeployAppsZkTracker.AppType.DockerService))
        {
          appType |= 2;
        }
        if (appTypes.contains(DeployAppsZkTracker.AppType.SwarmService))
        {
          appType |= 4;
        }
      }
      final int rerunAppType = appType;
      lock();
      asyncThread = new AsyncThread(new AsyncRunnable()
      {
        @Override
        public Object run() throws IOException
        {
          LogBufferPush pushThread = DeployLogsWebSocket.getPushThread();
          rerunContainer(master, appNames, rerunAppType, pushThread);
          return "rerun " + appNames + " success";
        }
      });
      asyncThread.setDaemon(true).setName("asyncTask");
      asyncThread.setPriority(asyncThread.getThread().getThreadGroup().getMaxPriority());
      asyncThread.start();
    } catch (Throwable e)
    {
      unlock();
      throw e;
    }
    return "begin rerun container for " + appNames;
  }

  public static void rerunContainer(DaemonMaster master, String apps, int appType, LogBufferPush pushThread) throws IOException
  {

    List<String> appNames = new ArrayList<>();
    if ("all".equals(apps))
    {
      appNames.addAll(getDockerApps(master));
    } else
    {
      appNames.addAll(Arrays.asList(apps.split(",")));
    }
    rerunContainer(master, appNames, appType, pushThread);
  }

  public static final DeployTaskConfig deployConfig = new DeployTaskConfig();

}
