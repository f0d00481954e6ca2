/*
 * First-in-first-out scheduling policy. submitTask queues a task by appName unless it is already
 * running with a recorded status. A second submit for a queued app refreshes the queued entry in
 * place. A newly queued task triggers a time-limited dispatch pass. distributionQueueTask takes
 * the assign lock and walks a snapshot of the queue in order. Multi-host tasks that fail the first
 * resource check are retried in a second pass with the strict check.
 */
package com.ixnevex.jcg.sobeyhive.sch;

import com.ixnevex.jcg.support.log4j.LogUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 资源调度基本策略(采用先进先出策略)
 */
public class SchedulerDefaultPolicy extends SchedulerPolicyInterface {

  /**
   * Intentionally empty: this policy reads no per-queue settings.
   */
  @Override
  public void setConf(SchedulerService scheduler, String queueName) {
  }



  @Override
  public SchedulerResourcePo.TaskStatus submitTask(SchedulerResourcePo.TaskInfo taskInfo) {//提交的任务信息主要是描述任务数量
    // An app counts as running only if it is both in runningTasks and in runTaskStatus; an entry
    // without a status is scheduled again.
    boolean inRunning=false;//运行队列中当前已经存在的话就不再调度再次调度了
    synchronized (runningTasks){
      inRunning=runningTasks.containsKey(taskInfo.appName);
      //在运行队列中但没有运行状态的任务，仍需重新调度
      if(inRunning&&!runTaskStatus.containsKey(taskInfo.appName)){
        inRunning=false;
      }
    }
    if(!inRunning){
      synchronized (taskQueue){
        // appName is the dedupe key. The dispatch call runs while this thread holds the taskQueue
        // monitor; Java monitors are reentrant, so the nested synchronized block inside
        // distributionQueueTask does not block this thread.
        if(!taskQueueMap.containsKey(taskInfo.appName)){
          taskQueue.add(taskInfo);//加到调度等待队列中
          taskQueueMap.put(taskInfo.appName,taskInfo);
          updateTaskQueueToZk(1);
          distributionQueueTask(true);
        } else{
          //若已存在则以最新的为准，替换前面的值
          SchedulerResourcePo.TaskInfo task=taskQueueMap.get(taskInfo.appName);
          task.hostList=taskInfo.hostList;
          task.schResLoadType=taskInfo.schResLoadType;
          task.runSize=taskInfo.runSize;
          task.cpuCore=taskInfo.cpuCore;
          task.memSize=taskInfo.memSize;
          task.expand=taskInfo.expand;
        }
      }

    }
    // Returns the app's current status whether the task was queued, merged or skipped as already
    // running.
    return getTaskStatus(taskInfo.appName);
  }


  @Override
  public Map<SchedulerResourcePo.TaskInfo,SchedulerResourcePo.TaskStatus> distributionQueueTask(){
    // The external entry point runs with no time limit.
    return distributionQueueTask(false);
  }

  /**
   * Returns only tasks that got hosts in this pass: single-host tasks that were assigned
   * successfully, and multi-host tasks that reached assignment whatever its outcome.
   */
  public Map<SchedulerResourcePo.TaskInfo,SchedulerResourcePo.TaskStatus> distributionQueueTask(boolean inSubmit){

    //开始调度等待队列中的应用任务
    Map<SchedulerResourcePo.TaskInfo,SchedulerResourcePo.TaskStatus> res=new HashMap<SchedulerResourcePo.TaskInfo,SchedulerResourcePo.TaskStatus>();
    boolean locked=false;
    long stTime=System.currentTimeMillis();
    try{
      // An empty queue returns before taking the lock, so an idle call costs no locking.
      if(taskQueue.isEmpty()){
        return res;
      }
      if(!lockAssignTask()){//加锁失败则返回
        return res;
      }
      // locked tells the finally block to release only a lock this call actually acquired.
      locked=true;
      LinkedList<SchedulerResourcePo.TaskInfo> waitQueue=new LinkedList<SchedulerResourcePo.TaskInfo>();
      LinkedList<SchedulerResourcePo.TaskInfo> waitQueue2=new LinkedList<SchedulerResourcePo.TaskInfo>();
      synchronized (taskQueue) {
        // The copy is taken under the lock so the passes run without holding taskQueue; tasks
        // submitted meanwhile wait for the next call.
        waitQueue.addAll(taskQueue);
      }
      // When triggered by a submit, no new task is started once 5000 ms have passed since stTime;
      // other callers drain the whole snapshot.
      while(!waitQueue.isEmpty()&&(!inSubmit||(System.currentTimeMillis()-stTime)<=5000)){//若是提交任务触发的调度则调度时间不能太长（5秒以内），否则返回
        SchedulerResourcePo.TaskInfo taskInfo=waitQueue.removeFirst();
        String appName=taskInfo.appName;
        List<String> appHosts=master.zkAppsTracker.getAppHosts(appName);
        // For example, with runSize 3 and only 2 hosts running the app, the app is expanded to 3
        // and the task is left for a later pass.
        if(null==appHosts||appHosts.size()<taskInfo.runSize){//若已存在的应用服务数量小于其所需要的任务数量则进行扩容
          expandApp(appName,taskInfo.runSize);
          continue;
        }
        List<String> hostList=null;
        // The empty branch means the queue has room and selection continues below. Otherwise a
        // single-host task only triggers a cluster check, and a full cluster ends the first pass.
        // The second pass below still runs in that case. Multi-host tasks are deferred to
        // waitQueue2.
        if(checkQueueResource(taskInfo,false)){//默认使用false来判断资源，矫正的话等会用true来调用排在后面的二次分发队列
        }else{//若 组剩余资源不够使用，则检测整个集群
          if(taskInfo.runSize==1){
            if(!checkClusterResource(taskInfo)){//若集群资源不够则全部停止分发
              break;
            }
            continue;
          }else{
            waitQueue2.add(taskInfo);//将其放到二次调度队列中
            continue;
          }
        }
        // Chooses hosts by schResLoadType; a null or unknown value uses the lowest load average.
        if("appHostAppNum".equals(taskInfo.schResLoadType)){//有应用的已存在的主机中机器里面的应用绑定数量最少的优先选择
          hostList=getAppHostAppNumMinTaskHost(taskInfo);
        }else if("allQueueTaskNum".equals(taskInfo.schResLoadType)){//所有任务组中任务最少的主机中选取
          hostList=getAllQueueMinTaskHost(taskInfo);
        }else if("queueTaskNum".equals(taskInfo.schResLoadType)){//当前任务组中任务最少的主机中选取
          hostList=getQueueMinTaskHost(taskInfo);
        }else{//默认在执行任务的主机中获取负载最小的几个机器负载任务
          hostList=getAppHostsMinLoadavgHost(taskInfo);
        }
        // The selection must return exactly runSize hosts, otherwise the task is skipped for this
        // pass.
        if(hostList==null||hostList.size()!=taskInfo.runSize){
          continue;
        }
        if(!assignTaskResource(taskInfo,hostList)&&taskInfo.runSize==1){//单机任务分发失败则不计入结果
          continue;
        }
        res.put(taskInfo,getTaskStatus(appName));//分发成功或多机任务则填充到结果列表中
      }
      // The 8000 ms limit is measured from the same stTime, so this pass only gets the time left
      // over after the first one.
      while(!waitQueue2.isEmpty()){//二次调度队列中
        if((inSubmit&&(System.currentTimeMillis()-stTime)>8000)){//若是提交任务触发的调度则调度时间不能超时（8秒以上），否则返回
          break;
        }
        SchedulerResourcePo.TaskInfo taskInfo=waitQueue2.removeFirst();
        String appName=taskInfo.appName;
        List<String> hostList=null;
        // Only single-host tasks that fail the strict check go to the cluster check; multi-host
        // tasks go on to host selection even if the strict check fails.
        if(!checkQueueResource(taskInfo,true)&&taskInfo.runSize==1){//使用true来判断资源,需要使用严格的限制矫正；单机任务组剩余资源不够则检测整个集群
          if(!checkClusterResource(taskInfo)){//若集群资源不够则全部停止分发
            break;
          }
          continue;
        }
        if("appHostAppNum".equals(taskInfo.schResLoadType)){//有应用的已存在的主机中机器里面的应用绑定数量最少的优先选择
          hostList=getAppHostAppNumMinTaskHost(taskInfo);
        }else if("allQueueTaskNum".equals(taskInfo.schResLoadType)){//所有任务组中任务最少的主机中选取
          hostList=getAllQueueMinTaskHost(taskInfo);
        }else if("queueTaskNum".equals(taskInfo.schResLoadType)){//当前任务组中任务最少的主机中选取
          hostList=getQueueMinTaskHost(taskInfo);
        }else{//默认在执行任务的主机中获取负载最小的几个机器负载任务
          hostList=getAppHostsMinLoadavgHost(taskInfo);
        }
        if(hostList==null||hostList.size()!=taskInfo.runSize){
          continue;
        }
        if(!assignTaskResource(taskInfo,hostList)&&taskInfo.runSize==1){//单机任务分发失败则不计入结果
          continue;
        }
        res.put(taskInfo,getTaskStatus(appName));//分发成功或多机任务则填充到结果列表中
      }
    }catch (Throwable e){
      // Any Throwable is logged and the partial result gathered so far is returned, after the lock
      // is released.
      LogUtils.error("distributionQueueTask",e);
    }finally {
      if(locked){
        unlockAssignTask();
      }
    }
    return res;
  }


}
