// Stand-in for the private file-transfer library's IFileTransfer (not served by any registry):
// the common interface of the SFTP (JSch), FTP (edtFTPj) and proxy file clients, reduced to the
// members the project calls or that ProxyClient overrides.
package org.apache.commons;

import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IFileTransfer {

	/**
	 * 设置连接参数: username, password, remote_host, remote_post(端口), timeout(毫秒),
	 * FTP另有 advanced_transtype(true 或 "port" 为主动模式, 否则被动模式)
	 */
	void init(Map<String, Object> param);

	/** 按init的参数建立连接并登录 */
	void connectServer() throws Exception;

	/** 远程文件或目录是否存在 */
	boolean exist(String path);

	/** 远程路径是否为文件, 不存在时抛出IOException */
	boolean isFile(String path) throws IOException;

	/**
	 * 逐级创建远程目录(已存在不报错)
	 * @param connectMax 连接断开时的最大重连次数
	 * @param connectTime 重连超时(毫秒)
	 */
	void mkdir(String remoteFolder, String connectMax, String connectTime) throws Exception;

	/** 覆盖上传文件 */
	boolean uploadFile(String localFile, String remoteFile);

	/** 上传文件, mode: 0 覆盖, 1 断点续传, 2 追加 */
	boolean uploadFile(String localFile, String remoteFile, int mode);

	/** 上传文件, param中 localfile/remotefile 为本地和远程路径, mode同上 */
	boolean uploadFile(Map<String, Object> param, int mode);

	/** 覆盖上传目录内容到远程目录, 成功的本地文件记录到lstSuccessLocalFile(可为null) */
	void uploadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile);

	/** 上传目录内容到远程目录, mode同uploadFile */
	void uploadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile, int mode);

	/** 覆盖下载文件, param中 localfile/remotefile 为本地和远程路径 */
	boolean downloadOverwriteFile(Map<String, Object> param);

	/** 下载远程目录内容到本地目录, 成功的本地文件记录到lstSuccessLocalFile(可为null) */
	void downloadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile);

	/**
	 * 列出各目录下的文件(完整路径)
	 * @param includeSubDir 是否递归子目录
	 * @param includeDir 结果是否包含目录本身
	 */
	String[] directoryList(String[] targetPath, boolean includeSubDir, boolean includeDir) throws Exception;

	/** 关闭连接 */
	void close() throws FTPException;
}
