/*
 * Installs a JDK archive on cluster hosts over SFTP and SSH. The constructor takes the cluster
 * config, SSH client map and master from an InstallExec, and the instance overloads pass them to
 * the static method. That method picks an archive from bin/jdk/<system_type>. It builds one run
 * per host that uploads the archive to /usr/local and unpacks it there unless the unpacked
 * directory already exists, then writes JAVA_HOME and PATH exports to /etc/profile.d/0jdk.sh.
 * Several hosts run on a daemon thread pool polled every second, and a single host runs on the
 * calling thread.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.InstallExec;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.IFileTransfer;

public class ClusterJdkInstrall {
    final InstallExec installExec;
    public final ClusterConfigPo clusterConfig;
    /**
     * SSH sessions keyed by host name. Each run looks its session up by its own hostName field.
     */
    public final Map<String, SshClient> sshClient;
    final DaemonMaster master;

    public ClusterJdkInstrall(InstallExec installExec){
        this.installExec = installExec;
        this.clusterConfig = installExec.clusterConfig;
        this.sshClient = installExec.sshClient;
        this.master = installExec.master;
    }

    /**
     * 安装jdk
     * @param addHosts 新加主机
     */
    public void installJDK(List<String> addHosts) throws IOException {
        installJDK(clusterConfig,addHosts,sshClient);
    }

    public static void installJDK(final ClusterConfigPo clusterConfig,List<String> addHosts,final Map<String, SshClient> sshClient) throws IOException {
        // A null or empty list means every host in clusterHostNameMaps.
        if( addHosts == null || addHosts.isEmpty()) addHosts = new ArrayList<>(clusterConfig.clusterHostNameMaps.keySet());
        // One transfer client per host name, created lazily inside the runs and closed in finally.
        Map<String, IFileTransfer> sftp = new HashMap<>();
        ExecutorService execPool = null;
        try {
            String sshBin = SysConfig.getInstallHome() + File.separator + "bin" + File.separator + "jdk";
            List<SshRunEnable> runs = new ArrayList<>();
            SshRunResult runRes = new SshRunResult();
            // With the system_type property unset, this resolves to <installHome>/bin/jdk/linux.
            File jdkDir = new File(sshBin+File.separator+System.getProperty("system_type","linux"));
            File[] jdkFiles = jdkDir.listFiles(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String name) {
                    if( name.startsWith("jdk") && name.endsWith(".tar.gz"))
                        return true;
                    return false;
                }
            });
            // listFiles returns null when the directory is missing or is not a directory, so both
            // cases and an empty match give a ConfigException.
            if( jdkFiles == null || jdkFiles.length == 0){
                throw new ConfigException("JDK 文件不存在:"+jdkDir.getCanonicalPath() + LangConfig.getMsg(" 或者 JDK文件名格式不正确,需要格式 .tar.gz ",1));
            }
            // Only one archive is used: the last entry of the listFiles array.
            final String dlocalFile = jdkFiles[jdkFiles.length-1].getCanonicalPath();
            for(String hostName : addHosts) {
                // Every name in addHosts must be a key of clusterHostNameMaps.
                final ClusterConfigPo.HostPO host = clusterConfig.clusterHostNameMaps.get(hostName);
                runs.add(new SshRunEnable(runRes,host.hostName) {
                    @Override
                    public void exec() throws IOException {
                        IFileTransfer ftp = sftp.get(host.hostName);
                        if (ftp == null) {
                            ftp = DeployExec.getFtpClient(host);
                            sftp.put(host.hostName,ftp);
                        }
                        String jdkFileName = new File(dlocalFile).getName();
                        String remoteFile = "/usr/local/"+jdkFileName;
                        // The upload and unpack are skipped when the archive name without .tar.gz
                        // exists as a path: jdkX.tar.gz checks /usr/local/jdkX.
                        if( !ftp.exist("/usr/local/"+jdkFileName.replace(".tar.gz",""))) {
                            LogUtils.info("上传文件：" + jdkFileName + " to " + remoteFile);
                            boolean upres = ftp.uploadFile(dlocalFile, remoteFile, 0);
                            if (!upres) {
                                throw new IOException(LangConfig.getMsg("主机[",2)+host.hostName + LangConfig.getMsg("]上传文件失败.",3) + dlocalFile + "==>" + remoteFile);
                            }
                            // Unpacks and deletes the archive in one SSH call, so only the
                            // extracted directory remains.
                            String command = "cd /usr/local ; tar xf " + jdkFileName + " ; rm -rf " + jdkFileName;
                            // 解压jdk到指定目录
                            int res = sshClient.get(this.hostName).run(command);
                            if (res != 0) {
                                throw new IOException(LangConfig.getMsg("主机[",4) + host.hostName + LangConfig.getMsg("]解压文件失败.",5) + remoteFile);
                            }
                        }
                        String envFile = "/etc/profile.d/0jdk.sh ";
                        // JAVA_HOME is derived the same way, so jdkX.tar.gz gives /usr/local/jdkX.
                        // The script is written to /tmp and moved into place with sudo. This step
                        // runs even when the upload was skipped, so the file is rewritten on every
                        // install.
                        String command = "echo 'export JAVA_HOME=/usr/local/"+jdkFileName.substring(0,jdkFileName.indexOf(".tar.gz"))+"\n"
                                +"export JRE_HOME=$JAVA_HOME/jre\n"
                                +"export PATH=.:$PATH:/bin:/sbin:/usr/bin:$JAVA_HOME/bin:$JRE_HOME/bin\n"
                                +"export CLASSPATH=.:$JAVA_HOME/lib:$JAVA_HOME/jre/lib:$JAVA_HOME/jre/lib/rt.jar"
                                +":$JAVA_HOME/lib/dt.jar:$JAVA_HOME/lib/tools.jar"
                                +"\n' > /tmp/0jdk.sh; sudo mv /tmp/0jdk.sh "+envFile;
                        // 配置java环境变量
                        int res = sshClient.get(this.hostName).run(command);
                        if (res != 0) {
                            throw new IOException(LangConfig.getMsg("主机[",6) + host.hostName + LangConfig.getMsg("]配置java环境变量失败.",7));
                        }
                    }
                });
            }
            if( runs.size()>1){
                // The pool is sized to the number of hosts, and its daemon threads, named jdkPool,
                // let every run start at once.
                execPool = Executors.newFixedThreadPool(addHosts.size(),new DefaultThreadFactory("jdkPool",true));
                for (SshRunEnable sshRunEnable : runs) {
                    execPool.submit(sshRunEnable);
                }
                int waitTime=0;
                // Waits until the shared result counts every run as finished or records a failure,
                // and logs progress every ten seconds.
                while (runRes.getRes() < runs.size() && runRes.e == null ) {
                    ToolUtil.sleep(1000);
                    waitTime++;
                    if( (waitTime%10) == 0 )
                        LogUtils.info(LangConfig.getMsg("安装JDK中 wait ",8) + runRes.getRunHost(addHosts) + LangConfig.getMsg(" 安装完成",9));
                }
                // Only the recorded failure is rethrown, and runs still in progress are
                // interrupted by shutdownNow in finally.
                if( runRes.e != null )
                    throw runRes.e;
            }else if( runs.size()>0 ){
                // A single host runs directly, so its exceptions reach the catch below unchanged.
                runs.get(0).exec();
            }
        }catch (Throwable e){
            // Callers see only IOException: IOExceptions pass through and any other Throwable is
            // wrapped.
            if( e instanceof IOException )
                throw (IOException)e;
            else
                throw new IOException(e);
        }finally {
            // Closes each cached client and ignores close failures, so cleanup continues for the
            // remaining hosts.
            for( String host : sftp.keySet()){
                IFileTransfer ftp = sftp.get(host);
                if( ftp != null )
                    try{ ftp.close(); }catch (Throwable e){}
            }
            // Stops pool threads that are still running, and any failure of this call is ignored.
            try{ execPool.shutdownNow(); }catch (Throwable e){}
        }
    }

    /**
     * 安装jdk
     */
    public void installJDK() throws IOException {
        // Passing null installs the JDK on every host in the cluster.
        installJDK(null);
    }
}
