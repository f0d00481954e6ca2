// Stand-in for the private file-transfer library's SFTPTransfer (not served by any registry):
// IFileTransfer over SFTP, done with JSch (password login, host key not checked).
package org.apache.commons.sftp.jsch;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.AbstractFileTransfer;

public class SFTPTransfer extends AbstractFileTransfer {
	Session session;
	ChannelSftp sftp;

	public SFTPTransfer() {
		super("sftp", 22);
	}

	@Override
	protected void connect(int connectTimeout) throws Exception {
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

	@Override
	protected boolean isConnected() {
		return sftp != null && sftp.isConnected() && session != null && session.isConnected();
	}

	@Override
	protected void disconnect() {
		close();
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
	protected Boolean isDirectory(String path) throws IOException {
		SftpATTRS attrs = stat(path);
		return attrs == null ? null : attrs.isDir();
	}

	@Override
	protected void mkdirs(String remoteFolder) throws IOException {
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

	/** mode 与 JSch 一致: 0 OVERWRITE, 1 RESUME, 2 APPEND */
	@Override
	protected void put(String localPath, String remoteFile, int mode) throws IOException {
		int sftpMode = (mode == ChannelSftp.RESUME || mode == ChannelSftp.APPEND) ? mode : ChannelSftp.OVERWRITE;
		try {
			channel().put(localPath, remoteFile, sftpMode);
		} catch (SftpException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	protected void get(String remoteFile, String localPath) throws IOException {
		try {
			channel().get(remoteFile, localPath, null, ChannelSftp.OVERWRITE);
		} catch (SftpException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	protected Map<String, Boolean> list(String remoteFolder) throws IOException {
		Map<String, Boolean> res = new LinkedHashMap<String, Boolean>();
		try {
			Vector<?> entries = channel().ls(remoteFolder);
			for (Object o : entries) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
				if (!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename())) {
					res.put(entry.getFilename(), entry.getAttrs().isDir());
				}
			}
		} catch (SftpException e) {
			throw new IOException("sftp ls " + remoteFolder + " error: " + e.getMessage(), e);
		}
		return res;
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
}
