// Stand-in for the private file-transfer library's SFTPTransfer (not served by any registry):
// IFileTransfer over SFTP, done with JSch (password login, host key not checked).
package org.apache.commons.sftp.jsch;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.IFileTransfer;

public class SFTPTransfer implements IFileTransfer {
	private static final Logger log = Logger.getLogger(SFTPTransfer.class.getName());

	String host;
	int port = 22;
	String user;
	String password;
	int timeout = 30000;

	Session session;
	ChannelSftp sftp;

	@Override
	public void init(Map<String, Object> param) {
		host = toStr(param.get("remote_host"));
		port = toInt(param.get("remote_post"), 22);
		user = toStr(param.get("username"));
		password = toStr(param.get("password"));
		timeout = toInt(param.get("timeout"), 30000);
	}

	@Override
	public void connectServer() throws Exception {
		close();
		connect(timeout);
	}

	private void connect(int connectTimeout) throws Exception {
		JSch jsch = new JSch();
		Session s = jsch.getSession(user, host, port);
		try {
			s.setPassword(password);
			s.setConfig("StrictHostKeyChecking", "no");
			s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
			s.setTimeout(connectTimeout);
			s.connect(connectTimeout);
			ChannelSftp channel = (ChannelSftp) s.openChannel("sftp");
			channel.connect(connectTimeout);
			session = s;
			sftp = channel;
		} catch (Exception e) {
			s.disconnect();
			throw e;
		}
	}

	/** 连接已断开时重连, 最多 connectMax 次 */
	private void ensureConnected(String connectMax, String connectTime) throws Exception {
		if (sftp != null && sftp.isConnected() && session != null && session.isConnected()) {
			return;
		}
		int max = Math.max(1, toInt(connectMax, 1));
		int connectTimeout = toInt(connectTime, timeout);
		Exception last = null;
		for (int i = 0; i < max; i++) {
			try {
				close();
				connect(connectTimeout);
				return;
			} catch (Exception e) {
				last = e;
				log.warning("sftp reconnect " + host + ":" + port + " failed(" + (i + 1) + "/" + max + "): " + e.getMessage());
			}
		}
		throw last;
	}

	private ChannelSftp channel() throws IOException {
		if (sftp == null || !sftp.isConnected()) {
			throw new IOException("sftp not connected: " + host + ":" + port);
		}
		return sftp;
	}

	private SftpATTRS stat(String path) throws IOException {
		try {
			return channel().stat(path);
		} catch (SftpException e) {
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				return null;
			}
			throw new IOException("sftp stat " + path + " error: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean exist(String path) {
		try {
			return stat(path) != null;
		} catch (IOException e) {
			log.warning(e.getMessage());
			return false;
		}
	}

	@Override
	public boolean isFile(String path) throws IOException {
		SftpATTRS attrs = stat(path);
		if (attrs == null) {
			throw new IOException("sftp path not exists: " + path);
		}
		return !attrs.isDir();
	}

	@Override
	public void mkdir(String remoteFolder, String connectMax, String connectTime) throws Exception {
		ensureConnected(connectMax, connectTime);
		mkdirs(remoteFolder);
	}

	private void mkdirs(String remoteFolder) throws IOException {
		String folder = trimEnd(remoteFolder);
		if (folder.isEmpty()) {
			return;
		}
		SftpATTRS attrs = stat(folder);
		if (attrs != null) {
			if (!attrs.isDir()) {
				throw new IOException("sftp mkdir " + folder + ": exists and is not a directory");
			}
			return;
		}
		int idx = folder.lastIndexOf('/');
		if (idx > 0) {
			mkdirs(folder.substring(0, idx));
		}
		try {
			channel().mkdir(folder);
		} catch (SftpException e) {
			throw new IOException("sftp mkdir " + folder + " error: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean uploadFile(String localFile, String remoteFile) {
		return uploadFile(localFile, remoteFile, ChannelSftp.OVERWRITE);
	}

	/** mode 与 JSch 一致: 0 OVERWRITE, 1 RESUME, 2 APPEND */
	@Override
	public boolean uploadFile(String localFile, String remoteFile, int mode) {
		if (localFile == null || remoteFile == null) {
			return false;
		}
		File lFile = new File(localFile);
		if (!lFile.isFile()) {
			log.warning("sftp upload: local file not exists: " + localFile);
			return false;
		}
		int sftpMode = (mode == ChannelSftp.RESUME || mode == ChannelSftp.APPEND) ? mode : ChannelSftp.OVERWRITE;
		try {
			String remote = trimEnd(remoteFile);
			int idx = remote.lastIndexOf('/');
			if (idx > 0) {
				mkdirs(remote.substring(0, idx));
			}
			channel().put(lFile.getAbsolutePath(), remoteFile, sftpMode);
			return true;
		} catch (IOException | SftpException e) {
			log.log(Level.WARNING, "sftp upload " + localFile + " ==> " + host + ":" + remoteFile + " failed: " + e.getMessage(), e);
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
		uploadFolder(localFolder, remoteFolder, lstSuccessLocalFile, ChannelSftp.OVERWRITE);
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
			log.warning(e.getMessage());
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
			log.warning("sftp download: local path exists and is not a file: " + localFile);
			return false;
		}
		File parent = lFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			channel().get(remoteFile, lFile.getAbsolutePath(), null, ChannelSftp.OVERWRITE);
			return true;
		} catch (IOException | SftpException e) {
			log.log(Level.WARNING, "sftp download " + host + ":" + remoteFile + " ==> " + localFile + " failed: " + e.getMessage(), e);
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
		List<ChannelSftp.LsEntry> entries;
		try {
			entries = list(remoteFolder);
		} catch (IOException e) {
			log.warning(e.getMessage());
			return;
		}
		for (ChannelSftp.LsEntry entry : entries) {
			String remote = join(remoteFolder, entry.getFilename());
			File lf = new File(local, entry.getFilename());
			if (entry.getAttrs().isDir()) {
				downloadFolder(lf.getPath(), remote, lstSuccessLocalFile);
			} else if (downloadFile(lf.getPath(), remote) && lstSuccessLocalFile != null) {
				lstSuccessLocalFile.add(lf.getPath());
			}
		}
	}

	/** 目录下的条目(不含 . 和 ..) */
	private List<ChannelSftp.LsEntry> list(String remoteFolder) throws IOException {
		List<ChannelSftp.LsEntry> res = new ArrayList<ChannelSftp.LsEntry>();
		try {
			Vector<?> entries = channel().ls(remoteFolder);
			for (Object o : entries) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
				if (!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename())) {
					res.add(entry);
				}
			}
		} catch (SftpException e) {
			throw new IOException("sftp ls " + remoteFolder + " error: " + e.getMessage(), e);
		}
		return res;
	}

	@Override
	public String[] directoryList(String[] targetPath, boolean includeSubDir, boolean includeDir) throws Exception {
		List<String> res = new ArrayList<String>();
		for (String target : targetPath) {
			SftpATTRS attrs = stat(target);
			if (attrs == null) {
				throw new IOException("sftp path not exists: " + target);
			}
			if (attrs.isDir()) {
				listTo(res, target, includeSubDir, includeDir);
			} else {
				res.add(target);
			}
		}
		return res.toArray(new String[0]);
	}

	private void listTo(List<String> res, String folder, boolean includeSubDir, boolean includeDir) throws IOException {
		for (ChannelSftp.LsEntry entry : list(folder)) {
			String path = join(folder, entry.getFilename());
			if (entry.getAttrs().isDir()) {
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
	public void close() {
		if (sftp != null) {
			sftp.disconnect();
			sftp = null;
		}
		if (session != null) {
			session.disconnect();
			session = null;
		}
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
