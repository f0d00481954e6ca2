// Stand-in for the private file-transfer library (not served by any registry): what SFTPTransfer and
// FTPTransfer share - the connection settings from init(..), reconnecting, and the file and folder
// operations built on a few protocol operations (connect, stat, mkdirs, put, get, list) that each implements.
package org.apache.commons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractFileTransfer implements IFileTransfer {
	protected final Logger log = Logger.getLogger(getClass().getName());

	/** 协议名(日志与错误信息用): sftp / ftp */
	protected final String protocol;
	protected final int defaultPort;

	protected String host;
	protected int port;
	protected String user;
	protected String password;
	protected int timeout = 30000;

	protected AbstractFileTransfer(String protocol, int defaultPort) {
		this.protocol = protocol;
		this.defaultPort = defaultPort;
		this.port = defaultPort;
	}

	/** 建立连接并登录 */
	protected abstract void connect(int connectTimeout) throws Exception;

	protected abstract boolean isConnected();

	/** 断开连接, 忽略错误 */
	protected abstract void disconnect();

	/** 远程路径是否目录: true 目录, false 文件, null 不存在 */
	protected abstract Boolean isDirectory(String path) throws IOException;

	/** 创建远程目录及其上级目录 */
	protected abstract void mkdirs(String remoteFolder) throws IOException;

	/** 上传本地文件, mode: 0 覆盖, 1 断点续传, 2 追加 */
	protected abstract void put(String localPath, String remoteFile, int mode) throws IOException;

	/** 下载远程文件(覆盖本地文件) */
	protected abstract void get(String remoteFile, String localPath) throws IOException;

	/** 目录下的条目(不含 . 和 ..): 名称 -> 是否目录 */
	protected abstract Map<String, Boolean> list(String remoteFolder) throws IOException;

	@Override
	public void init(Map<String, Object> param) {
		host = toStr(param.get("remote_host"));
		port = toInt(param.get("remote_post"), defaultPort);
		user = toStr(param.get("username"));
		password = toStr(param.get("password"));
		timeout = toInt(param.get("timeout"), 30000);
	}

	@Override
	public void connectServer() throws Exception {
		disconnect();
		connect(timeout);
	}

	/** 连接已断开时重连, 最多 connectMax 次 */
	protected void ensureConnected(String connectMax, String connectTime) throws Exception {
		if (isConnected()) {
			return;
		}
		int max = Math.max(1, toInt(connectMax, 1));
		int connectTimeout = toInt(connectTime, timeout);
		Exception last = null;
		for (int i = 0; i < max; i++) {
			try {
				disconnect();
				connect(connectTimeout);
				return;
			} catch (Exception e) {
				last = e;
				log.warning(protocol + " reconnect " + host + ":" + port + " failed(" + (i + 1) + "/" + max + "): " + e.getMessage());
			}
		}
		throw last;
	}

	@Override
	public boolean exist(String path) {
		try {
			return isDirectory(path) != null;
		} catch (IOException e) {
			log.warning(protocol + " exist " + path + " error: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean isFile(String path) throws IOException {
		Boolean dir = isDirectory(path);
		if (dir == null) {
			throw new IOException(protocol + " path not exists: " + path);
		}
		return !dir;
	}

	@Override
	public void mkdir(String remoteFolder, String connectMax, String connectTime) throws Exception {
		ensureConnected(connectMax, connectTime);
		mkdirs(remoteFolder);
	}

	@Override
	public boolean uploadFile(String localFile, String remoteFile) {
		return uploadFile(localFile, remoteFile, 0);
	}

	@Override
	public boolean uploadFile(String localFile, String remoteFile, int mode) {
		if (localFile == null || remoteFile == null) {
			return false;
		}
		File lFile = new File(localFile);
		if (!lFile.isFile()) {
			log.warning(protocol + " upload: local file not exists: " + localFile);
			return false;
		}
		try {
			String remote = trimEnd(remoteFile);
			int idx = remote.lastIndexOf('/');
			if (idx > 0) {
				mkdirs(remote.substring(0, idx));
			}
			put(lFile.getAbsolutePath(), remoteFile, mode);
			return true;
		} catch (IOException e) {
			log.log(Level.WARNING, protocol + " upload " + localFile + " ==> " + host + ":" + remoteFile + " failed: " + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean uploadFile(Map<String, Object> param, int mode) {
		Object localFile = param.get("localfile");
		Object remoteFile = param.get("remotefile");
		if (localFile instanceof String && remoteFile instanceof String) {
			return uploadFile((String) localFile, (String) remoteFile, mode);
		}
		return false;
	}

	@Override
	public void uploadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile) {
		uploadFolder(localFolder, remoteFolder, lstSuccessLocalFile, 0);
	}

	@Override
	public void uploadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile, int mode) {
		if (localFolder == null || localFolder.trim().isEmpty() || remoteFolder == null || remoteFolder.trim().isEmpty()) {
			return;
		}
		File local = new File(localFolder);
		if (!local.exists()) {
			return;
		}
		if (local.isFile()) {
			if (uploadFile(localFolder, remoteFolder, mode) && lstSuccessLocalFile != null) {
				lstSuccessLocalFile.add(local.getPath());
			}
			return;
		}
		try {
			mkdirs(remoteFolder);
		} catch (IOException e) {
			log.warning(protocol + " mkdir " + remoteFolder + " error: " + e.getMessage());
			return;
		}
		String[] names = local.list();
		if (names == null) {
			return;
		}
		for (String name : names) {
			File f = new File(local, name);
			String remote = join(remoteFolder, name);
			if (f.isFile()) {
				if (uploadFile(f.getPath(), remote, mode) && lstSuccessLocalFile != null) {
					lstSuccessLocalFile.add(f.getPath());
				}
			} else if (f.isDirectory()) {
				uploadFolder(f.getPath(), remote, lstSuccessLocalFile, mode);
			}
		}
	}

	@Override
	public boolean downloadOverwriteFile(Map<String, Object> param) {
		Object localFile = param.get("localfile");
		Object remoteFile = param.get("remotefile");
		if (localFile instanceof String && remoteFile instanceof String) {
			return downloadFile((String) localFile, (String) remoteFile);
		}
		return false;
	}

	private boolean downloadFile(String localFile, String remoteFile) {
		File lFile = new File(localFile);
		if (lFile.exists() && !lFile.isFile()) {
			log.warning(protocol + " download: local path exists and is not a file: " + localFile);
			return false;
		}
		File parent = lFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			get(remoteFile, lFile.getAbsolutePath());
			return true;
		} catch (IOException e) {
			log.log(Level.WARNING, protocol + " download " + host + ":" + remoteFile + " ==> " + localFile + " failed: " + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public void downloadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile) {
		if (localFolder == null || remoteFolder == null) {
			return;
		}
		File local = new File(localFolder);
		if (local.exists()) {
			if (!local.isDirectory()) {
				return;
			}
		} else {
			local.mkdirs();
		}
		Map<String, Boolean> entries;
		try {
			entries = list(remoteFolder);
		} catch (IOException e) {
			log.warning(protocol + " list " + remoteFolder + " error: " + e.getMessage());
			return;
		}
		for (Map.Entry<String, Boolean> entry : entries.entrySet()) {
			String remote = join(remoteFolder, entry.getKey());
			File lf = new File(local, entry.getKey());
			if (entry.getValue()) {
				downloadFolder(lf.getPath(), remote, lstSuccessLocalFile);
			} else if (downloadFile(lf.getPath(), remote) && lstSuccessLocalFile != null) {
				lstSuccessLocalFile.add(lf.getPath());
			}
		}
	}

	@Override
	public String[] directoryList(String[] targetPath, boolean includeSubDir, boolean includeDir) throws Exception {
		List<String> res = new ArrayList<String>();
		for (String target : targetPath) {
			Boolean dir = isDirectory(target);
			if (dir == null) {
				throw new IOException(protocol + " path not exists: " + target);
			}
			if (dir) {
				listTo(res, target, includeSubDir, includeDir);
			} else {
				res.add(target);
			}
		}
		return res.toArray(new String[0]);
	}

	private void listTo(List<String> res, String folder, boolean includeSubDir, boolean includeDir) throws IOException {
		for (Map.Entry<String, Boolean> entry : list(folder).entrySet()) {
			String path = join(folder, entry.getKey());
			if (entry.getValue()) {
				if (includeDir) {
					res.add(path);
				}
				if (includeSubDir) {
					listTo(res, path, includeSubDir, includeDir);
				}
			} else {
				res.add(path);
			}
		}
	}

	protected static String trimEnd(String path) {
		String p = path.trim();
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	protected static String join(String folder, String name) {
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	protected static String toStr(Object o) {
		return o == null ? null : o.toString();
	}

	protected static int toInt(Object o, int def) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o != null) {
			try {
				return Integer.parseInt(o.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}
}
