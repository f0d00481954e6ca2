/*
 * Reads scheduler settings from the shared conf inherited from SysConfig and turns them into
 * flags, percentages, queue names and policy classes. Each percent getter strips "%" and splits on
 * "," or "-", then picks one element by position, with a fixed fallback when the element is
 * missing. Each percent getter also writes the resolved string back into conf, so a default
 * becomes the stored value once any getter has run. The per-queue getters fall back to the
 * matching default-queue getter when their own key yields no "low-high" pair.
 */
package com.ixnevex.jcg.sobeyhive.sch;

import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.DateUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SchConfig extends SysConfig{//此公共类中的属性全部都是为调度器而服务，可以写在此类中以供调度器使用

  //任务分发的开关,默认为true
  public static final String SCH_RES_ENABLE_KEY="scheduler.resource.enable";//任务分发的开关 false则表示不启动调度服务
  /**
   * The value is read with conf.get rather than getProperty, turned into a boolean with true as
   * fallback, and stored back as "true" or "false".
   */
  public static boolean getSchedulerEnabled(){//任务分发的开关,默认为true
    boolean res= Convert.toBool(Convert.toString(conf.get(SCH_RES_ENABLE_KEY),"true"),true);
    conf.setProperty(SCH_RES_ENABLE_KEY,res+"");
    return res;
  }

  public static final String SCH_VM_RES_CPU_LIMITED_KEY="scheduler.vm.cpu.limit";//调度虚机上可用core的会给你使用的核心百分比
  /**
   * With the default "100%,80%" the stripped split is ["100","80"], so this returns 100; a single
   * value such as "70%" returns 70. The string is stored back with its "%" signs intact.
   */
  public static double getVmCpuCoreLimit(){
    String cpuLimit=Convert.toString(conf.getProperty(SCH_VM_RES_CPU_LIMITED_KEY),"100%,80%");//第一个百分比是指的能够暴露给调度的核心比例,第二个表示调度给任务的cpu最大使用率
    String[] cpuLimits=cpuLimit.replaceAll("%","").split(",");
    conf.setProperty(SCH_VM_RES_CPU_LIMITED_KEY,cpuLimit+"");
    return Convert.toDouble(cpuLimits[0],100);
  }

  //同一个应用任务在可用core的使用率达到该百分比则换机器去执行，该比率仅适用于资源调度
  public static double getVmCpuPerLimit(){//同一个应用任务在可用core的使用率达到该百分比则换机器去执行，该比率仅适用于资源调度,
    String cpuLimit=Convert.toString(conf.getProperty(SCH_VM_RES_CPU_LIMITED_KEY),"100%,80%");//第一个百分比是指的能够暴露给调度的核心比例,第二个表示调度给任务的cpu最大使用率
    conf.setProperty(SCH_VM_RES_CPU_LIMITED_KEY,cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split(",");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[1],80);
    }
    return 80D;
  }

  public static final String SCH_VM_RES_MEM_LIMITED_KEY="scheduler.vm.mem.limit";//机器内存的使用率上限百分比，该比率仅适用于资源调度
  /**
   * "80%" becomes "80" and then 80.0; the original string with "%" is what gets stored back.
   */
  public static double getVmMemLimit(){//机器内存的使用率上限百分比，该比率仅适用于资源调度
    String cpuLimit=Convert.toString(conf.getProperty(SCH_VM_RES_MEM_LIMITED_KEY),"80%");//格式为 80% 百分比是指机器内存的占用比例
    String cpuLimits=cpuLimit.replaceAll("%","");
    conf.setProperty(SCH_VM_RES_MEM_LIMITED_KEY,cpuLimit+"");
    return Convert.toDouble(cpuLimits,80);
  }

  public static final String SCH_GROUP_LIST_KEY="scheduler.vm.resource.queue.list";//调度的任务组列表
  public static List<String> getQueueList(){//调度的任务组列表
    // The split on "," does no trimming, so "a, b" yields "a" and " b" as queue names.
    String queue=Convert.toString(conf.getProperty(SCH_GROUP_LIST_KEY),"default");
    conf.setProperty(SCH_GROUP_LIST_KEY,queue+"");
    List<String> res=new ArrayList<String>();
    String[] queues=queue.split(",");
    for(String queueName:queues){
      res.add(queueName);
    }
    return res;
  }

  public static final String SCH_GROUP_DEFAULT_CPU_LIMIT_KEY="scheduler.queue.default.cpu.percent";//默认的任务组预留的cpu资源
  /**
   * Default "0%-100%" splits into ["0","100"] and returns 0; a value without "-" such as "30%"
   * returns 0, not 30.
   */
  public static double getDefaultCpuPerLimitReserved(){//默认的任务组预留的cpu资源
    String cpuLimit=Convert.toString(conf.getProperty(SCH_GROUP_DEFAULT_CPU_LIMIT_KEY),"0%-100%");//格式为 0%-80% 百分比是指机器core的占用比例，前面一个百分比是指任务组当前的最小预留资源比例,后面一个百分比是指最多可以使用机器资源的百分比
    conf.setProperty(SCH_GROUP_DEFAULT_CPU_LIMIT_KEY,cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split("-");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[0],0);//获取使用率的最小值
    }
    return 0D;
  }
  /**
   * Takes the second part of the "low-high" pair, so "10%-90%" gives 90; without a "-" the result
   * is 100.
   */
  public static double getDefaultCpuPerLimitMax(){//默认的任务组预留的cpu最大可使用的资源
    String cpuLimit=Convert.toString(conf.getProperty(SCH_GROUP_DEFAULT_CPU_LIMIT_KEY),"0%-100%");//格式为 0%-80% 百分比是指机器core的占用比例，前面一个百分比是指任务组当前的最小预留资源比例,后面一个百分比是指最多可以使用机器资源的百分比
    conf.setProperty(SCH_GROUP_DEFAULT_CPU_LIMIT_KEY,cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split("-");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[1],100);//获取使用率的最大值，若超出这个百分比则需要换机器了
    }
    return 100D;
  }

  /**
   * Uses the key "scheduler.queue.<queueName>.cpu.percent"; when it is unset the fallback ""
   * splits to one element, so the default-queue value is returned, and "" is stored under the
   * queue key.
   */
  public static double getQueueCpuPerLimitReserved(String queueName){//指定的任务组当前选用的预留资源比例
    String cpuLimit=Convert.toString(conf.getProperty("scheduler.queue."+queueName+".cpu.percent"),"");//格式为 0%-80% 百分比是指机器core的占用比例，前面一个百分比是指任务组当前的最小预留资源比例,后面一个百分比是指最多可以使用机器资源的百分比
    conf.setProperty("scheduler.queue."+queueName+".cpu.percent",cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split("-");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[0],0);//获取使用率的最小值
    }
    return getDefaultCpuPerLimitReserved();//默认的任务组预留的cpu资源
  }

  /**
   * Same key and fallback as the reserved getter: "20%-70%" gives 70, an unset key gives
   * getDefaultCpuPerLimitMax().
   */
  public static double getQueueCpuPerLimitMax(String queueName){//指定的任务组最大可使用的cpu资源
    String cpuLimit=Convert.toString(conf.getProperty("scheduler.queue."+queueName+".cpu.percent"),"");//格式为 0%-80% 百分比是指机器core的占用比例，前面一个百分比是指任务组当前的最小预留资源比例,后面一个百分比是指最多可以使用机器资源的百分比
    conf.setProperty("scheduler.queue."+queueName+".cpu.percent",cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split("-");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[1],100);//获取使用率的最大值
    }
    return getDefaultCpuPerLimitMax();//默认的任务组最大可使用的cpu资源
  }

  public static final String SCH_GROUP_DEFAULT_MEM_LIMIT_KEY="scheduler.queue.default.mem.percent";//默认的任务组预留的内存资源
  /**
   * This default is "100%" with no "-", so an unset key gives 0. getDefaultMemPerLimitMax stores
   * "0%-100%" instead, so the stored default depends on which getter runs first. Either stored
   * default still gives 0 reserved and 100 max.
   */
  public static double getDefaultMemPerLimitReserved(){//默认的任务组预留的内存资源
    String cpuLimit=Convert.toString(conf.getProperty(SCH_GROUP_DEFAULT_MEM_LIMIT_KEY),"100%");//格式为 0%-80% 百分比是指机器内存的占用比例
    conf.setProperty(SCH_GROUP_DEFAULT_MEM_LIMIT_KEY,cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split("-");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[0],0);//获取使用率的最小值
    }
    return 0D;
  }
  public static double getDefaultMemPerLimitMax(){//默认的任务组最大可使用的内存资源
    // With the default "0%-100%" the result is 100; a single value like "80%" has no "-" and also
    // gives 100.
    String cpuLimit=Convert.toString(conf.getProperty(SCH_GROUP_DEFAULT_MEM_LIMIT_KEY),"0%-100%");//格式为 0%-80% 百分比是指机器内存的占用比例
    conf.setProperty(SCH_GROUP_DEFAULT_MEM_LIMIT_KEY,cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split("-");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[1],100);//获取使用率的最大值，若超出这个百分比则需要换机器了
    }
    return 100D;
  }

  public static double getQueueMemPerLimitReserved(String queueName){//指定的任务组预留的内存资源
    // Uses the key "scheduler.queue.<queueName>.mem.percent"; an unset key stores "" and defers to
    // getDefaultMemPerLimitReserved().
    String cpuLimit=Convert.toString(conf.getProperty("scheduler.queue."+queueName+".mem.percent"),"");//格式为 0%-80% 百分比是指机器内存的占用比例
    conf.setProperty("scheduler.queue."+queueName+".mem.percent",cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split("-");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[0],0);//获取使用率的最小值
    }
    return getDefaultMemPerLimitReserved();//默认的任务组预留的内存资源
  }

  public static double getQueueMemPerLimitMax(String queueName){//指定的任务组最大可使用的内存资源
    // "0%-60%" gives 60; without a "low-high" pair the default-queue maximum is returned.
    String cpuLimit=Convert.toString(conf.getProperty("scheduler.queue."+queueName+".mem.percent"),"");//格式为 0%-80% 百分比是指机器内存的占用比例
    conf.setProperty("scheduler.queue."+queueName+".mem.percent",cpuLimit+"");
    String[] cpuLimits=cpuLimit.replaceAll("%","").split("-");
    if(cpuLimits.length>1){
      return Convert.toDouble(cpuLimits[1],100);//获取使用率的最大值
    }
    return getDefaultMemPerLimitMax();//默认的任务组最大可使用的内存资源
  }

  //各个任务组的调度策略，需要继承SchedulerPolicyInterface抽象类
  public static final String SCH_GROUP_DEFAULT_POLICY_KEY="scheduler.queue.default.policy";
  /**
   * Unlike the percent getters, nothing is written back here. A blank or missing queue key defers
   * to the default policy. A class name that loads but does not extend SchedulerPolicyInterface
   * gives null. A name the system class loader cannot find logs a warning and also gives null. The
   * unchecked cast is only reached after isAssignableFrom has passed.
   */
  public static Class<? extends SchedulerPolicyInterface> getQueuePolicyClass(String queueName){//指定的任务组使用的调度策略，需要继承SchedulerPolicyInterface抽象类
    String className=conf.getProperty("scheduler.queue."+queueName+".policy");
    if(className==null||className.trim().isEmpty()){
      return getDefaultSchPolicyClass();
    }
    try {
      Class<?> clazz= ClassLoader.getSystemClassLoader().loadClass(className);
      if(!SchedulerPolicyInterface.class.isAssignableFrom(clazz)){
        return null;
      }
      return (Class<? extends SchedulerPolicyInterface>)clazz;
    } catch (ClassNotFoundException e) {
      LogUtils.warn("class not exists:"+className);
    }
    return null;
  }
  /**
   * Returns null when the default key is missing or blank, when the class is not a
   * SchedulerPolicyInterface subtype, or when it cannot be loaded.
   */
  public static Class<? extends SchedulerPolicyInterface> getDefaultSchPolicyClass(){//默认的任务组使用的调度策略，需要继承SchedulerPolicyInterface抽象类
    String className=conf.getProperty(SCH_GROUP_DEFAULT_POLICY_KEY);
    if(className==null||className.trim().isEmpty()){
      return null;//未设置则返回null
    }
    try {
      Class<?> clazz= ClassLoader.getSystemClassLoader().loadClass(className);
      if(!SchedulerPolicyInterface.class.isAssignableFrom(clazz)){
        return null;
      }
      return (Class<? extends SchedulerPolicyInterface>)clazz;
    } catch (ClassNotFoundException e) {
      LogUtils.warn("class not exists:"+className);
    }
    return null;
  }


  /**
   * Prints date conversions and the percent split to the console and changes no settings.
   */
  public static void main(String[] args) throws IOException {
    System.out.println(DateUtils.utsTime);
    System.out.println(new Date(DateUtils.utsTime).toLocaleString());

    System.out.println(InstallConstant.convertDateLong("2017-07-17T02:57:47.05841808Z"));

    Date dt=new Date(InstallConstant.convertDateLong("2017-07-24T04:39:06.265907797Z"));
    System.out.println(dt);

    // Shows the split the percent getters use: "10%-90%" prints 10, then 90.
    String cpuLimit="10%-90%";
    for(String string:cpuLimit.replaceAll("%","").split("-")){
      System.out.println(string);
    }
  }
}
