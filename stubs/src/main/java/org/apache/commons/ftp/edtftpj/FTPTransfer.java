// Stand-in for the private file-transfer library's FTPTransfer (not served by any registry):
// IFileTransfer over plain FTP, done with edtFTPj 1.5.3's com.enterprisedt.net.ftp.FTPClient (binary transfers).
package org.apache.commons.ftp.edtftpj;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.WriteMode;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.IFileTransfer;

public class FTPTransfer implements IFileTransfer {
	private static final Logger log = Logger.getLogger(FTPTransfer.class.getName());

	String host;
	int port = 21;
	String user;
	String password;
	int timeout = 30000;
	/** true: 主动模式(PORT), false: 被动模式(PASV) */
	boolean activeMode = false;

	FTPClient client;

	@Override
	public void init(Map<String, Object> param) {
		host = toStr(param.get("remote_host"));
		port = toInt(param.get("remote_post"), 21);
		user = toStr(param.get("username"));
		password = toStr(param.get("password"));
		timeout = toInt(param.get("timeout"), 30000);
		Object transType = param.get("advanced_transtype");
		if (transType instanceof Boolean) {
			activeMode = (Boolean) transType;
		} else if (transType != null) {
			String t = transType.toString().trim();
			activeMode = t.equalsIgnoreCase("port") || t.equalsIgnoreCase("active") || t.equalsIgnoreCase("true");
		}
	}

	@Override
	public void connectServer() throws Exception {
		closeQuietly();
		connect(timeout);
	}

	private void connect(int connectTimeout) throws IOException, FTPException {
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

	/** 连接已断开时重连, 最多 connectMax 次 */
	private void ensureConnected(String connectMax, String connectTime) throws Exception {
		if (client != null && client.connected()) {
			return;
		}
		int max = Math.max(1, toInt(connectMax, 1));
		int connectTimeout = toInt(connectTime, timeout);
		Exception last = null;
		for (int i = 0; i < max; i++) {
			try {
				closeQuietly();
				connect(connectTimeout);
				return;
			} catch (Exception e) {
				last = e;
				log.warning("ftp reconnect " + host + ":" + port + " failed(" + (i + 1) + "/" + max + "): " + e.getMessage());
			}
		}
		throw last;
	}

	private FTPClient client() throws IOException {
		if (client == null || !client.connected()) {
			throw new IOException("ftp not connected: " + host + ":" + port);
		}
		return client;
	}

	/** 能否进入该目录(进入后回到原工作目录) */
	private boolean isDir(String path) throws IOException, FTPException {
		FTPClient c = client();
		String cwd = c.pwd();
		try {
			c.chdir(path);
		} catch (FTPException e) {
			return false;
		}
		c.chdir(cwd);
		return true;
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
	public boolean exist(String path) {
		try {
			return isDir(path) || isRegularFile(path);
		} catch (IOException | FTPException e) {
			log.warning("ftp exist " + path + " error: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean isFile(String path) throws IOException {
		try {
			if (isDir(path)) {
				return false;
			}
		} catch (FTPException e) {
			throw new IOException("ftp isFile " + path + " error: " + e.getMessage(), e);
		}
		if (isRegularFile(path)) {
			return true;
		}
		throw new IOException("ftp path not exists: " + path);
	}

	@Override
	public void mkdir(String remoteFolder, String connectMax, String connectTime) throws Exception {
		ensureConnected(connectMax, connectTime);
		mkdirs(remoteFolder);
	}

	private void mkdirs(String remoteFolder) throws IOException, FTPException {
		String folder = trimEnd(remoteFolder);
		if (folder.isEmpty() || isDir(folder)) {
			return;
		}
		int idx = folder.lastIndexOf('/');
		if (idx > 0) {
			mkdirs(folder.substring(0, idx));
		}
		client().mkdir(folder);
	}

	@Override
	public boolean uploadFile(String localFile, String remoteFile) {
		return uploadFile(localFile, remoteFile, WriteMode.OVERWRITE);
	}

	/** mode: 0 覆盖, 1 断点续传, 2 追加 */
	@Override
	public boolean uploadFile(String localFile, String remoteFile, int mode) {
		return uploadFile(localFile, remoteFile, toWriteMode(mode));
	}

	private boolean uploadFile(String localFile, String remoteFile, WriteMode writeMode) {
		if (localFile == null || remoteFile == null) {
			return false;
		}
		File lFile = new File(localFile);
		if (!lFile.isFile()) {
			log.warning("ftp upload: local file not exists: " + localFile);
			return false;
		}
		try {
			String remote = trimEnd(remoteFile);
			int idx = remote.lastIndexOf('/');
			if (idx > 0) {
				mkdirs(remote.substring(0, idx));
			}
			FTPClient c = client();
			switch (writeMode) {
			case APPEND:
				c.put(lFile.getAbsolutePath(), remoteFile, true);
				break;
			case RESUME:
				// 远程文件已存在时从其长度处续传, 否则整个上传
				if (isRegularFile(remoteFile)) {
					c.resume();
				}
				c.put(lFile.getAbsolutePath(), remoteFile);
				break;
			default:
				c.put(lFile.getAbsolutePath(), remoteFile, false);
			}
			return true;
		} catch (IOException | FTPException e) {
			log.log(Level.WARNING, "ftp upload " + localFile + " ==> " + host + ":" + remoteFile + " failed: " + e.getMessage(), e);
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
		} catch (IOException | FTPException e) {
			log.warning("ftp mkdir " + remoteFolder + " error: " + e.getMessage());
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
			log.warning("ftp download: local path exists and is not a file: " + localFile);
			return false;
		}
		File parent = lFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			client().get(lFile.getAbsolutePath(), remoteFile);
			return true;
		} catch (IOException | FTPException e) {
			log.log(Level.WARNING, "ftp download " + host + ":" + remoteFile + " ==> " + localFile + " failed: " + e.getMessage(), e);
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
		List<FTPFile> entries;
		try {
			entries = list(remoteFolder);
		} catch (IOException | FTPException e) {
			log.warning("ftp list " + remoteFolder + " error: " + e.getMessage());
			return;
		}
		for (FTPFile entry : entries) {
			String remote = join(remoteFolder, entry.getName());
			File lf = new File(local, entry.getName());
			if (entry.isDir()) {
				downloadFolder(lf.getPath(), remote, lstSuccessLocalFile);
			} else if (downloadFile(lf.getPath(), remote) && lstSuccessLocalFile != null) {
				lstSuccessLocalFile.add(lf.getPath());
			}
		}
	}

	/** 目录下的条目(不含 . 和 ..) */
	private List<FTPFile> list(String remoteFolder) throws IOException, FTPException {
		FTPFile[] files;
		try {
			files = client().dirDetails(remoteFolder);
		} catch (ParseException e) {
			throw new IOException("ftp parse listing of " + remoteFolder + " error: " + e.getMessage(), e);
		}
		List<FTPFile> res = new ArrayList<FTPFile>();
		if (files != null) {
			for (FTPFile f : files) {
				String name = f.getName();
				if (name == null || name.equals(".") || name.equals("..")) {
					continue;
				}
				res.add(f);
			}
		}
		return res;
	}

	@Override
	public String[] directoryList(String[] targetPath, boolean includeSubDir, boolean includeDir) throws Exception {
		List<String> res = new ArrayList<String>();
		for (String target : targetPath) {
			if (isDir(target)) {
				listTo(res, target, includeSubDir, includeDir);
			} else if (isRegularFile(target)) {
				res.add(target);
			} else {
				throw new IOException("ftp path not exists: " + target);
			}
		}
		return res.toArray(new String[0]);
	}

	private void listTo(List<String> res, String folder, boolean includeSubDir, boolean includeDir) throws IOException, FTPException {
		for (FTPFile entry : list(folder)) {
			String path = join(folder, entry.getName());
			if (entry.isDir()) {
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

	private void closeQuietly() {
		try {
			close();
		} catch (FTPException e) {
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

	private static String trimEnd(String path) {
		String p = path.trim();
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private static String join(String folder, String name) {
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	private static String toStr(Object o) {
		return o == null ? null : o.toString();
	}

	private static int toInt(Object o, int def) {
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
