/*
 * Moves Docker images between a registry and the install source directory. It runs docker, gzip
 * and shell commands locally as root and writes each command and its output to a deploy log.
 * readRegList reads the list of registries kept at a ZooKeeper node. downImageFromRegistry pulls
 * an image, gives it its short name, saves it as a gzip-compressed tar under the temporary folder
 * and removes the local image. uploadImageToRegistry loads an uploaded archive, checks its name
 * and version, tags it with the registry prefix, pushes it, then removes the local tags and the
 * uploaded file. Most steps stop on a non-zero exit code, and failures reach callers as
 * IOException.
 */
package com.ixnevex.jcg.sobeyhive.install.web;

import com.ixnevex.jcg.sobeyhive.deployactor.exec.DeployExec;
import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;
import com.ixnevex.jcg.sobeyhive.install.ssh.SshClient;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.sobeyhive.install.zk.ZkConstant;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class RegistryManager {

  /**
   * Throws IOException when ZooKeeper is unreachable instead of returning an empty list. Otherwise
   * the text stored at the registry node is deserialized as a List and returned.
   */
  public static List<Object> readRegList(DaemonMaster daemonMaster)
      throws IOException, IOException {
    if (!JsonZkSerializer.checkZkNotNull()) {
      // 不能连接 zookeeper时,不处理所有信息
      throw new IOException("zk not connected");
    }
    String dataStr = JsonZkSerializer.readData(ZkConstant.REGISTRY_PATH);
    List<Object> regLit = JsonZkSerializer.deserialize(dataStr, List.class, 1);
    return regLit;
  }

  public static Object downImageFromRegistry(final DaemonMaster daemonMaster,
                                             Map<String, Object> params,
                                             final LogBufferPush pushThread)
      throws IOException {
    String imageName = SysConfig.getMapValue(params, "imageName", "");
    String version = SysConfig.getMapValue(params, "version", "");
    String registryUrl = SysConfig.getMapValue(params, "registryUrl", "");
    // regPath sits between the registry host and the image name in every reference, so it must
    // start and end with a slash. With the default "/", host "hub", image "app" and version "1.0",
    // the reference is hub/app:1.0.
    String regPath = SysConfig.getMapValue(params, "regPath", "/");

    // Image archives are written under this path, in its temporary subfolder.
    String appSrcDir = daemonMaster.deployExec.clusterConfig.appInstallSrcPath;
    try {
      // Shared by the commands below, this callback sends each buffer of command output to the
      // deploy log.
      SshClient.SshClientExec call = new SshClient.SshClientExec() {
        @Override
        public void call(String buf) {
          DeployServlet.writeDeployLog(pushThread, buf);
        }
      };
      // The awk step turns docker images rows into "repository:tag" lines. grep exits 0 on any
      // line that contains imageName:version as a substring, so "app:1.0" also matches
      // "myapp:1.0.1"; that is why the warning speaks of a similar image.
      String command =
          new StringBuilder().append("docker images ").append("|awk '{printf(\"%s:%s\\n\",$1,$2)}'")
              .append("|grep \"").append(imageName).append(":").append(version).append("\"")
              .toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("查询已有镜像: ")
          .append(command).toString());
      int res = DeployExec.localExecCommand("root", call, new String[] {command});
      // A match only warns; the download still goes ahead.
      if (res == 0) {
        DeployServlet.writeDeployLog(pushThread, "存在类似的镜像，新导入后可能覆盖原有同名镜像");
      }

      String regUrl = registryUrl.replace("https://", "");
      while (regUrl.endsWith("/")) {
        regUrl = regUrl.substring(0, regUrl.lastIndexOf("/"));
      }

      command =
          new StringBuilder().append("docker pull ").append(regUrl).append(regPath)
              .append(imageName).append(":").append(version).append(" ").toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("下载镜像: ")
          .append(command).toString());
      res =
          DeployExec.localExecCommand("root", call, 1800000L,
              new String[] {command});
      // A failed pull aborts, and the catch block below removes any partial archive.
      if (res != 0) {
        throw new ConfigException(new StringBuilder().append("下载镜像: ").append(command).toString());
      }

      // Adds the short name:version tag so docker save records the image without the registry
      // prefix.
      command =
          new StringBuilder().append("docker tag ").append(regUrl).append(regPath)
              .append(imageName).append(":").append(version).append(" ").append(imageName)
              .append(":").append(version).append(" ").toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("修改镜像标签: ")
          .append(command).toString());
      res = DeployExec.localExecCommand("root", call, new String[] {command});
      if (res != 0) {
        throw new ConfigException(new StringBuilder().append("修改镜像标签失败: ").append(command)
            .toString());
      }

      // docker save cannot create missing folders, so the folder is made first; mkdirs also
      // creates any missing parents.
      File dir = new File(new StringBuilder().append(appSrcDir).append("/temporary").toString());
      if (!dir.exists()) {
        new File(new StringBuilder().append(appSrcDir).append("/temporary").toString()).mkdirs();
      }

      // Writes the archive as <imageName>-<version>.tar, for example app-1.0.tar.
      command =
          new StringBuilder().append("docker save -o ").append(appSrcDir).append("/temporary/")
              .append(imageName).append("-").append(version).append(".tar ").append(imageName)
              .append(":").append(version).append(" ").toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("导出镜像文件: ")
          .append(command).toString());
      res =
          DeployExec.localExecCommand("root", call, 1800000L,
              new String[] {command});
      if (res != 0) {
        throw new ConfigException(new StringBuilder().append("导出镜像文件失败: ").append(command)
            .toString());
      }

      // Once the tar holds the image, the local short-name tag is removed; -f forces removal.
      command =
          new StringBuilder().append("docker rmi -f ").append(imageName).append(":")
              .append(version).append(" ").toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("删除本地镜像: ")
          .append(command).toString());
      res = DeployExec.localExecCommand("root", call, new String[] {command});
      if (res != 0) {
        throw new ConfigException(new StringBuilder().append("删除本地镜像失败: ").append(command)
            .toString());
      }

      // gzip replaces app-1.0.tar with app-1.0.tar.gz, and -f overwrites a .gz left by an earlier
      // run. The cd lets gzip use the relative name, so the command relies on being run through a
      // shell.
      command =
          new StringBuilder().append("cd ").append(appSrcDir).append("/temporary; gzip -f ")
              .append(imageName).append("-").append(version).append(".tar ").toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("压缩镜像文件: ")
          .append(command).toString());
      res =
          DeployExec.localExecCommand("root", call, 1800000L,
              new String[] {command});
      // This step throws IOException directly, while the earlier steps throw ConfigException; the
      // catch block handles both the same way.
      if (res != 0) {
        throw new IOException(new StringBuilder().append("压缩镜像文件失败:").append(command)
            .toString());
      }

      return new StringBuilder().append("download image:").append(imageName).append(" from ")
          .append(registryUrl).append(" success").toString();
    } catch (Throwable e) {
      LogUtils.error(new StringBuilder().append("down image [").append(imageName).append(":")
          .append(version).append("] from registry failed  ").toString(), e);

      // Deletes both the .tar and .tar.gz forms, whichever stage was reached; File.delete just
      // returns false for a missing file.
      File file =
          new File(new StringBuilder().append(appSrcDir).append("/temporary/").append(imageName)
              .append("-").append(version).append(".tar").toString());
      file.delete();

      file =
          new File(new StringBuilder().append(appSrcDir).append("/temporary/").append(imageName)
              .append("-").append(version).append(".tar.gz").toString());
      file.delete();

      // An IOException is rethrown unchanged; anything else is wrapped, so callers only ever see
      // IOException.
      if (e instanceof IOException) {
        throw e;
      }
      throw new IOException(e);
    }
  }

  /**
   * imageFile is relative to the install source path. The finally block deletes it whether the
   * upload succeeds or fails, so a retry needs the file uploaded again.
   */
  public static Object uploadImageToRegistry(final DaemonMaster daemonMaster,
                                             Map<String, Object> params,
                                             final LogBufferPush pushThread)
      throws IOException {
    // 上传的镜像文件名,相对 appInstallSrcPath 路径
    String imageFile = SysConfig.getMapValue(params, "imageFile", "");
    String imageName = SysConfig.getMapValue(params, "imageName", "");
    String version = SysConfig.getMapValue(params, "version", "");
    String registryUrl = SysConfig.getMapValue(params, "registryUrl", "");
    String regPath = SysConfig.getMapValue(params, "regPath", "/");

    String appSrcDir = daemonMaster.deployExec.clusterConfig.appInstallSrcPath;
    try {
      SshClient.SshClientExec call = new SshClient.SshClientExec() {
        @Override
        public void call(String buf) {
          DeployServlet.writeDeployLog(pushThread, buf);
        }
      };
      String command =
          new StringBuilder().append("docker images ").append("|awk '{printf(\"%s:%s\\n\",$1,$2)}'")
              .append("|grep \"").append(imageName).append(":").append(version).append("\"")
              .toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("查询已有镜像: ")
          .append(command).toString());
      int res = DeployExec.localExecCommand("root", call, new String[] {command});
      if (res == 0) {
        DeployServlet.writeDeployLog(pushThread, "存在类似的镜像，新导入后可能覆盖原有同名镜像");
      }

      // Tries the file as a gzip archive and streams the decompressed tar straight into docker
      // load.
      command =
          new StringBuilder().append("gunzip -c ").append(appSrcDir).append("/").append(imageFile)
              .append(" ").append("|docker load ").toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("解压并导入镜像: ")
          .append(command).toString());
      res =
          DeployExec.localExecCommand("root", call, 1800000L,
              new String[] {command});
      // 也可能是非压缩文件
      if (res != 0) {
        // Falls back to loading the file as a plain tar; the file is rejected only when both
        // attempts fail.
        command =
            new StringBuilder().append("docker load -i ").append(appSrcDir).append("/")
                .append(imageFile).toString();
        res =
            DeployExec.localExecCommand("root", call, 1800000L,
                new String[] {command});
        if (res != 0) {
          throw new ConfigException(new StringBuilder().append("镜像文件格式错误")
              .append(",不是有效的docker镜像文件").toString());
        }
      }

      // Checks that the loaded archive holds the requested name and version, using the same
      // substring grep as the first query.
      command =
          new StringBuilder().append("docker images ").append("|awk '{printf(\"%s:%s\\n\",$1,$2)}'")
              .append("|grep \"").append(imageName).append(":").append(version).append("\"")
              .toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("查询导入的镜像: ")
          .append(command).toString());
      res = DeployExec.localExecCommand("root", call, new String[] {command});
      if (res != 0) {
        throw new ConfigException(new StringBuilder().append("上传的镜像文件导入后版本名称不符")
            .append(",不是").append(imageName).append(":").append(version).toString());
      }

      registryUrl = registryUrl.replace("https://", "");
      while (registryUrl.endsWith("/")) {
        registryUrl = registryUrl.substring(0, registryUrl.lastIndexOf("/"));
      }
      // Adds a registry-prefixed tag, for example app:1.0 becomes hub/app:1.0, because docker push
      // sends an image to the registry named in its reference.
      command =
          new StringBuilder().append("docker tag ").append(imageName).append(":").append(version)
              .append(" ").append(registryUrl).append(regPath).append(imageName).append(":")
              .append(version).append(" ").toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("修改镜像标签: ")
          .append(command).toString());
      res = DeployExec.localExecCommand("root", call, new String[] {command});
      if (res != 0) {
        throw new ConfigException(new StringBuilder().append("上传的镜像文件导入后版本名称不符")
            .append(",不是").append(imageName).append(":").append(version).toString());
      }

      command =
          new StringBuilder().append("docker push ").append(registryUrl).append(regPath)
              .append(imageName).append(":").append(version).append(" ").toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("修改镜像标签: ")
          .append(command).toString());
      res =
          DeployExec.localExecCommand("root", call, 1800000L,
              new String[] {command});
      if (res != 0) {
        throw new ConfigException(new StringBuilder().append("上传的镜像文件导入后版本名称不符")
            .append(",不是").append(imageName).append(":").append(version).toString());
      }

      // Removes both the prefixed and the short tag in one command. Its exit code is not tested,
      // so this cleanup does not change the result.
      command =
          new StringBuilder().append("docker rmi -f ").append(registryUrl).append(regPath)
              .append(imageName).append(":").append(version).append(" ").append(imageName)
              .append(":").append(version).toString();
      DeployServlet.writeDeployLog(pushThread, new StringBuilder().append("修改镜像标签: ")
          .append(command).toString());
      res = DeployExec.localExecCommand("root", call, new String[] {command});

      return new StringBuilder().append("upload image:").append(imageName).append(" to registryUrl")
          .append(" success").toString();
    } catch (Throwable e) {
      // The whole params map is logged too, so the failing request can be rebuilt from the log.
      LogUtils.error(new StringBuilder().append("build install package failed from image file ")
          .append(imageFile).toString(), e);
      LogUtils.error(new StringBuilder().append("params=\n").append(params).toString());
      if (!imageFile.isEmpty()) {
        File file =
            new File(new StringBuilder().append(appSrcDir).append("/").append(imageFile).toString());
        file.exists();
      }

      // Same rethrow rule as the download: callers only ever see IOException.
      if (e instanceof IOException) {
        throw e;
      }
      throw new IOException(e);
    } finally {
      // Runs after success and after failure. File.delete cannot remove a non-empty directory, so
      // the rm -rf that follows also clears a path that is a directory.
      File file =
          new File(new StringBuilder().append(appSrcDir).append("/").append(imageFile).toString());
      if (file.exists()) {
        file.delete();
      }
      // A null callback is passed, so this command's output does not go to the deploy log.
      DeployExec.localExecCommand("root", null,
          new String[] {new StringBuilder().append("rm -rf ").append(appSrcDir).append("/")
              .append(imageFile).toString()});
    }
  }
}
