/*
 * Opens an FTP or SFTP transfer client, trying to connect up to three times and returning the
 * first client that connects. After the last failed attempt, or sooner on an authentication
 * failure, it throws the last error as an IOException.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.IFileTransfer;
import org.apache.commons.ftp.edtftpj.FTPTransfer;
import org.apache.commons.sftp.jsch.SFTPTransfer;

public class FtpUtils {

	public static IFileTransfer getFtpClient(String host, String user, String pass, int port, boolean isSSH) throws IOException {
		int times = 0;
		IFileTransfer ftp = null;
		IOException er = null;
		// times is raised before each attempt, so at most three connects are tried.
		while (times < 3) {
			try {
				times++;
				// 通过自定义工具类获取ftpClient对象
				if (isSSH) {
					ftp = new SFTPTransfer();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("username", user);
					param.put("password", pass);
					param.put("remote_host", host);
					param.put("remote_post", port);
					param.put("timeout", 30000);
					ftp.init(param);
					ftp.connectServer();
				} else {
					ftp = new FTPTransfer();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("username", user);
					param.put("password", pass);
					param.put("remote_host", host);
					param.put("remote_post", port);
					param.put("timeout", 30000);
					param.put("advanced_transtype", "port");
					param.put("advanced_transtype", true);
					ftp.init(param);
					ftp.connectServer();
				}
				return ftp;
			} catch (Exception e) {
				// Non-IO exceptions are wrapped so that the method can always rethrow an
				// IOException.
				if (e instanceof IOException) {
					er = (IOException) e;
				} else
					er = new IOException(e);
				LogUtils.warn(LangConfig.getMsg("连接主机FTP失败:", 1) + host + ":" + port + " user=" + user + "pass=******" + " isSSH=" + isSSH + e.getMessage() + (e.getCause() == null ? "" : " caused:"
						+ e.getCause().getMessage()));
				// A message containing "Auth fail" stops the retries, since the same credentials
				// would fail again.
				if (er.getMessage().indexOf("Auth fail") >= 0)
					break;
			}
		}
		throw er;
	}

	/**
	 * A null client is ignored, and errors while closing are logged rather than thrown.
	 */
	public static void close(IFileTransfer ftp) {
		try {
			if (ftp != null) {
				ftp.close();
				ftp = null;
			}
		} catch (Exception e) {
			LogUtils.error(LangConfig.getMsg("关闭FTP连接异常", 2), e);
		}
	}

}
