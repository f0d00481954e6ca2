// Stand-in for the private file-transfer library's FTPTransfer (not served by any registry):
// IFileTransfer over plain FTP, done with edtFTPj 1.5.3's com.enterprisedt.net.ftp.FTPClient (binary transfers).
package org.apache.commons.ftp.edtftpj;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.WriteMode;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.AbstractFileTransfer;

public class FTPTransfer extends AbstractFileTransfer {
	/** true: 主动模式(PORT), false: 被动模式(PASV) */
	boolean activeMode = false;

	FTPClient client;

	public FTPTransfer() {
		super("ftp", 21);
	}

	@Override
	public void init(Map<String, Object> param) {
		super.init(param);
		Object transType = param.get("advanced_transtype");
		if (transType instanceof Boolean) {
			activeMode = (Boolean) transType;
		} else if (transType != null) {
			String t = transType.toString().trim();
			activeMode = t.equalsIgnoreCase("port") || t.equalsIgnoreCase("active") || t.equalsIgnoreCase("true");
		}
	}

	@Override
	protected void connect(int connectTimeout) throws IOException, FTPException {
		FTPClient c = new FTPClient();
		c.setRemoteHost(host);
		c.setRemotePort(port);
		c.setTimeout(connectTimeout);
		c.connect();
		try {
			c.login(user, password);
			c.setConnectMode(activeMode ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV);
			c.setType(FTPTransferType.BINARY);
		} catch (IOException | FTPException e) {
			try {
				c.quit();
			} catch (Exception e2) {
				// 登录失败, 连接已不可用
			}
			throw e;
		}
		client = c;
	}

	@Override
	protected boolean isConnected() {
		return client != null && client.connected();
	}

	@Override
	protected void disconnect() {
		try {
			close();
		} catch (FTPException e) {
			log.warning("ftp close " + host + ":" + port + " error: " + e.getMessage());
		}
	}

	private FTPClient client() throws IOException {
		if (client == null || !client.connected()) {
			throw new IOException("ftp not connected: " + host + ":" + port);
		}
		return client;
	}

	/** 能否进入该目录(进入后回到原工作目录) */
	private boolean isDir(String path) throws IOException {
		FTPClient c = client();
		try {
			String cwd = c.pwd();
			try {
				c.chdir(path);
			} catch (FTPException e) {
				return false;
			}
			c.chdir(cwd);
			return true;
		} catch (FTPException e) {
			throw new IOException("ftp " + path + " error: " + e.getMessage(), e);
		}
	}

	/** 能否取得文件大小(SIZE只对文件有效) */
	private boolean isRegularFile(String path) throws IOException {
		try {
			client().size(path);
			return true;
		} catch (FTPException e) {
			return false;
		}
	}

	@Override
	protected Boolean isDirectory(String path) throws IOException {
		if (isDir(path)) {
			return true;
		}
		return isRegularFile(path) ? false : null;
	}

	@Override
	protected void mkdirs(String remoteFolder) throws IOException {
		String folder = trimEnd(remoteFolder);
		if (folder.isEmpty() || isDir(folder)) {
			return;
		}
		int idx = folder.lastIndexOf('/');
		if (idx > 0) {
			mkdirs(folder.substring(0, idx));
		}
		try {
			client().mkdir(folder);
		} catch (FTPException e) {
			throw new IOException("ftp mkdir " + folder + " error: " + e.getMessage(), e);
		}
	}

	/** mode: 0 覆盖, 1 断点续传, 2 追加 */
	@Override
	protected void put(String localPath, String remoteFile, int mode) throws IOException {
		FTPClient c = client();
		try {
			switch (toWriteMode(mode)) {
			case APPEND:
				c.put(localPath, remoteFile, true);
				break;
			case RESUME:
				// 远程文件已存在时从其长度处续传, 否则整个上传
				if (isRegularFile(remoteFile)) {
					c.resume();
				}
				c.put(localPath, remoteFile);
				break;
			default:
				c.put(localPath, remoteFile, false);
			}
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	protected void get(String remoteFile, String localPath) throws IOException {
		try {
			client().get(localPath, remoteFile);
		} catch (FTPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	protected Map<String, Boolean> list(String remoteFolder) throws IOException {
		FTPFile[] files;
		try {
			files = client().dirDetails(remoteFolder);
		} catch (ParseException | FTPException e) {
			throw new IOException("ftp list " + remoteFolder + " error: " + e.getMessage(), e);
		}
		Map<String, Boolean> res = new LinkedHashMap<String, Boolean>();
		if (files != null) {
			for (FTPFile f : files) {
				String name = f.getName();
				if (name == null || name.equals(".") || name.equals("..")) {
					continue;
				}
				res.put(name, f.isDir());
			}
		}
		return res;
	}

	@Override
	public void close() throws FTPException {
		if (client == null) {
			return;
		}
		FTPClient c = client;
		client = null;
		try {
			c.quit();
		} catch (IOException e) {
			log.warning("ftp close " + host + ":" + port + " error: " + e.getMessage());
		}
	}

	private static WriteMode toWriteMode(int mode) {
		if (mode == 1) {
			return WriteMode.RESUME;
		} else if (mode == 2) {
			return WriteMode.APPEND;
		}
		return WriteMode.OVERWRITE;
	}
}
