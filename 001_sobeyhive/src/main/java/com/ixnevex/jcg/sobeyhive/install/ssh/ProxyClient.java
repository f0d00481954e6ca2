/*
 * Runs shell commands and file operations on a remote host through a proxy agent, speaking a small
 * binary protocol over one TCP socket. Every request is framed as a one-byte order code followed
 * by length-prefixed strings or raw data, and the inner Session reads back response frames until a
 * result byte arrives. Public operations hold writeMutex from sending the order until the final
 * result is read, so the frames of two operations never interleave on the shared socket. The
 * constructor logs in once; after that, each command, query, upload or download is one exchange
 * through Session.
 */
package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.WriteMode;
import com.ixnevex.jcg.sobeyhive.install.config.ClusterConfigPo;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Bytes;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.FileAttribute;
import org.apache.commons.IFileTransfer;
import org.apache.commons.util.StringUtil;

public class ProxyClient extends SshClient implements IFileTransfer {
	/**
	 * Socket to the proxy agent; it is replaced on each connect attempt and set to null by
	 * close().
	 */
	Socket sc;
	Session session;
	/**
	 * Set only after the proxy returns result 0 to the LOGIN order; while it stays false,
	 * connect's finally block tears the connection down.
	 */
	boolean logined = false;
	boolean closed = false;
	/**
	 * Time of the last frame sent or received; Session refreshes it on every send and every
	 * response code.
	 */
	long activeTime = System.currentTimeMillis();
	/**
	 * Serializes whole request/response exchanges. It is reentrant, so a method holding it may
	 * call getSize or exist without blocking itself.
	 */
	Object writeMutex = new Object();// 写同步
	/**
	 * Milliseconds handed to readResponse as the socket timeout for the first response byte; 0
	 * means wait without limit.
	 */
	int timeout = 0;
	/**
	 * Retries allowed after the first failed attempt when connect(true) is used, so up to four
	 * attempts in total.
	 */
	static int maxRetreyTimes = 3;

	/**
	 * Wraps the socket with the framing helpers. Reads are guarded by readMutex, and the socket
	 * reference is dropped on close.
	 */
	public class Session extends HasThread {
		Socket sc;
		Object readMutex = new Object();

		Session(Socket sc) {
			this.sc = sc;
		}

		/**
		 * Reads exactly len bytes and waits indefinitely, because timeout 0 clears the socket
		 * timeout.
		 */
		int readData(byte[] buf, int len) throws IOException {
			return readData(buf, len, 0);
		}

		/**
		 * Loops until len bytes have arrived, since one read may return fewer; for example, a
		 * 4-byte length may come as 3 bytes and then 1. The timeout is applied as SO_TIMEOUT on
		 * each read, and the elapsed-time check runs only after a read returns data, so it can end
		 * the loop early with a short count. End of stream raises IOException.
		 */
		int readData(byte[] buf, int len, int timeout) throws IOException {
			int size = 0;
			long stime = System.currentTimeMillis();
			if (sc == null) {
				throw new IOException("已经关闭socket连接");
			}
			sc.setSoTimeout(timeout);
			while (size < len) {
				int n = sc.getInputStream().read(buf, size, len - size);
				if (n < 0) {
					throw new IOException("connection closed by remote peer");
				}
				size += n;
				if (timeout > 0 && System.currentTimeMillis() - stime > timeout) {
					break;
				}
			}
			return size;
		}

		/**
		 * Consumes response frames until a RES frame arrives and returns its result byte. PING is
		 * echoed back, MSG text and DATA chunks go to the callback, and CLOSE shuts the session.
		 * Only the first code byte of each frame uses the caller's timeout; payload reads pass no
		 * timeout and block until complete.
		 */
		public int readResponse(SshClient.SshClientExec call, int timeout) throws IOException {
			synchronized (readMutex) {
				try {
					while (true) {
						byte[] cache = new byte[1];
						cache[0] = (byte) 0xFF;
						if (readData(cache, 1, timeout) != 1) {
							return -1;
						}

						// Maps the code byte to a ProxyResponse; a byte with no matching response
						// aborts the exchange with IOException.
						ProxyServer.ProxyResponse response = ProxyServer.toProxyResponse(cache[0]);
						if (response == null)
							throw new IOException("不可识别的命令字");
						activeTime = System.currentTimeMillis();
						switch (response) {
						case PING:
							// Answers a keep-alive by writing the PING code back, then keeps
							// waiting for the real result.
							cache[0] = (byte) ProxyServer.ProxyResponse.PING.ordinal();
							sc.getOutputStream().write(cache, 0, 1);
							break;
						// MSG frame: a 4-byte length decoded by Convert.toInt, then that many
						// bytes decoded with the platform default charset.
						case MSG: {
							byte[] buf = new byte[4];
							readData(buf, 4);
							int len = Convert.toInt(buf);
							buf = new byte[len];
							readData(buf, len);
							String msg = new String(buf);
							if (call != null) {
								call.call(msg);
							}
							break;
						}
						// DATA frame: an 8-byte total length, then raw bytes delivered to the
						// callback in chunks; progress is logged at most every 30 seconds.
						case DATA: {
							long stime = System.currentTimeMillis();
							byte[] buf = new byte[8];
							readData(buf, 8);
							long len = Bytes.toLong(buf);
							long receveSize = len;
							buf = new byte[1024 * 256];// 256k
							while (receveSize > 0) {
								// Chunk size is the smaller of the 256 KiB buffer and the bytes
								// still owed. For example, 600 KiB arrives as 256, 256 and 88 KiB.
								int bufSize = (int) (receveSize > buf.length ? buf.length : receveSize);
								int size = readData(buf, bufSize);
								receveSize -= size;
								if (call != null) {
									call.call(buf, bufSize);
								}
								// 每隔30s输出一次传输日志
								if ((System.currentTimeMillis() - stime) > 1000 * 30) {
									LogUtils.info("recevie data: " + (len - receveSize));
									stime = System.currentTimeMillis();
								}
							}
							break;
						}
						// RES frame carries one result byte. It is returned as a sign-extended
						// int, so 0 means success and 0xFF becomes -1.
						case RES:
							cache = new byte[1];
							cache[0] = (byte) 0xFF;
							readData(cache, 1);
							if (call != null) {
								call.end(cache[0]);
							}
							return cache[0];
						case CLOSE:
							close();
							break;
						}
					}
				} finally {
					// Clears the outer inUse flag that sendSshOrder and sendFtpOrder set, whether
					// the exchange ends with a result or an exception.
					inUse = false;
				}
			}
		}

		@Override
		public void run() {

		}

		/**
		 * Writes the EXEC code, the int 1, and then the command as length-prefixed bytes in the
		 * platform default charset. The caller must then read the reply with readResponse.
		 */
		public void sendSshOrder(String command) throws IOException {
			inUse = true;
			byte[] cache = new byte[1];
			cache[0] = (byte) ProxyServer.ProxyOrder.EXEC.ordinal();
			sc.getOutputStream().write(cache);
			sc.getOutputStream().write(Convert.toBytes(1));
			byte[] bs = command.getBytes();
			sc.getOutputStream().write(Convert.toBytes(bs.length));
			sc.getOutputStream().write(bs);
			activeTime = System.currentTimeMillis();
		}

		/**
		 * Writes the FTP code, then each argument as a length-prefixed string. The operation name
		 * comes first and its operands follow in the order the agent expects.
		 */
		public void sendFtpOrder(String... commands) throws IOException {
			inUse = true;
			byte[] cache = new byte[1];
			cache[0] = (byte) ProxyServer.ProxyOrder.FTP.ordinal();
			sc.getOutputStream().write(cache);
			for (String cmd : commands) {
				writeRequest(cmd);
			}
			activeTime = System.currentTimeMillis();
		}

		/**
		 * Announces a DATA upload with an 8-byte length from Bytes.toBytes. Exactly that many
		 * bytes must follow through sendData before the agent's result is read.
		 */
		public void beginData(long len) throws IOException {
			byte[] cache = new byte[1];
			cache[0] = (byte) ProxyServer.ProxyOrder.DATA.ordinal();
			sc.getOutputStream().write(cache);
			sc.getOutputStream().write(Bytes.toBytes(len));
			activeTime = System.currentTimeMillis();
		}

		/**
		 * Writes raw payload bytes with no framing; they count toward the length given to
		 * beginData.
		 */
		public void sendData(byte[] buf, int len) throws IOException {
			sc.getOutputStream().write(buf, 0, len);
			activeTime = System.currentTimeMillis();
		}

		/**
		 * Sends the CLOSE code if the socket is still set. Write errors are only logged, and the
		 * socket reference is cleared in every case. The socket itself is closed by the outer
		 * close().
		 */
		public void close() {
			try {
				if (sc != null) {
					byte[] cache = new byte[1];
					cache[0] = (byte) ProxyServer.ProxyOrder.CLOSE.ordinal();
					sc.getOutputStream().write(cache);
				}
			} catch (Throwable e) {
				LogUtils.warn("关闭代理连接异常:" + e.getMessage());
			} finally {
				sc = null;
			}
		}

	}

	/**
	 * Login credentials and agent port, kept so connect can open a new socket and log in again.
	 */
	String user, psw;
	int port;

	/**
	 * Logs in as root on port 22, using the host's name and root password from cluster config.
	 */
	public ProxyClient(ClusterConfigPo.HostPO host, int timeout) throws IOException {
		this(host.hostName, "root", host.rootPass, 22, timeout);
	}

	/**
	 * Uses a 30000 ms response timeout.
	 */
	public ProxyClient(String host, String user, String psw, int port) throws IOException {
		this(host, user, psw, port, 30000);
	}

	/**
	 * Connects immediately without retries; a failed login surfaces from the constructor as
	 * IOException.
	 */
	public ProxyClient(String host, String user, String psw, int port, int timeout) throws IOException {
		super(host, user, psw, port, timeout);
		this.user = user;
		this.psw = psw;
		this.port = port;
		this.timeout = timeout;
		connect(false);
	}

	/**
	 * Opens a socket and logs in, repeating after a 2 s pause while retry is true and tries
	 * remain. A failed first attempt with retry true leads to attempts two, three and four; when
	 * the fourth fails, 3 < 3 is false and the error is rethrown wrapped in IOException.
	 */
	void connect(boolean retry) throws IOException {
		int tryTimes = 0;
		while (true) {
			try {
				// Drops any previous session first, so a reconnect never leaves two sessions on
				// the agent.
				if (session != null) {
					session.close();
				}
				sc = new Socket(hostName, port);
				session = new Session(sc);
				sc.setKeepAlive(true);
				sc.setTcpNoDelay(true);
				// No socket timeout by default; readResponse sets one per read when needed.
				sc.setSoTimeout(0);

				session.setDaemon(true).setName("ProxyClient-" + hostName);
				login(user, psw);
				// The login reply must be result 0; any other value makes this attempt fail.
				int res = session.readResponse(defaultCall, timeout);
				if (res != 0) {
					throw new IOException("登录远程代理失败");
				}
				logined = true;
				break;
			} catch (Exception e) {
				LogUtils.error("proxy to host:" + hostName + "  user:" + user + " failed error:" + e.getMessage());
				if (retry && tryTimes++ < maxRetreyTimes) {
					ToolUtil.sleep(2000);
					continue;
				} else {
					throw new IOException(e);
				}
			} finally {
				// Runs after every attempt; until login succeeds, it closes the client so the next
				// attempt starts from null session and socket.
				if (!logined) {
					close();
				}
			}
		}
	}

	/**
	 * Frames a string as a length prefix from Convert.toBytes followed by its bytes in the
	 * platform default charset. This matches how MSG frames are read back.
	 */
	public void writeRequest(String msg) throws IOException {
		byte[] bs = msg.getBytes();
		sc.getOutputStream().write(Convert.toBytes(bs.length));
		sc.getOutputStream().write(bs);
	}

	/**
	 * Sends the LOGIN code, then the user and the password as framed strings; connect reads the
	 * reply.
	 */
	private void login(String user, String psw) throws IOException {
		byte[] cache = new byte[1];
		cache[0] = (byte) ProxyServer.ProxyOrder.LOGIN.ordinal();
		sc.getOutputStream().write(cache);
		writeRequest(user);
		writeRequest(psw);
	}

	/**
	 * Shared fallback callback that logs each non-empty message with the host name. Operations
	 * reset its res field before each order.
	 */
	public SshClientExec defaultCall = new SshClientExec() {
		@Override
		public void call(String buf) {
			if (!buf.equals("")) {
				LogUtils.info(hostName + " ProxyClient:" + buf);
			}
		}

	};

	/**
	 * Appends " 2>&1 " so stderr is merged into the output stream that arrives as MSG frames, then
	 * returns the agent's result byte. Logging shows commands of up to 255 characters in full and
	 * longer ones cut to 100 characters. The end line goes to the callback when it asks to print.
	 */
	@Override
	public int run(String command, SshClientExec call, boolean print) throws IOException {
		int res;
		synchronized (writeMutex) {
			try {
				command += " 2>&1 ";
				if (print) {
					if (command.length() < 256) {
						LogUtils.info("host:" + hostName + " begin exec: " + command);
					} else {
						LogUtils.info("host:" + hostName + " begin exec: " + command.substring(0, 100) + "...");
						if (LogUtils.debugEnabled()) {
							LogUtils.debug(command);
						}
					}
				}
				// Substituting defaultCall keeps output logged when no callback is given, and
				// makes the later null checks pass.
				if (call == null) {
					call = defaultCall;
				}
				session.sendSshOrder(command);
				res = session.readResponse(call, timeout);
				if (print) {
					if (command.length() < 256) {
						if (call != null && call.isPrint()) {
							call.call("host:" + hostName + " end exec: " + command + "   res:" + res);
						} else {
							LogUtils.info("host:" + hostName + " end exec: " + command + "   res:" + res);
						}
					} else {
						if (call != null && call.isPrint()) {
							call.call("host:" + hostName + " end exec: " + command.substring(0, 100) + "..." + "   res:"
									+ res);
						} else {
							LogUtils.info("host:" + hostName + " end exec: " + command.substring(0, 100) + "..."
									+ "   res:" + res);
							LogUtils.debug(command);
						}
					}

				}
			} catch (IOException e) {
				throw e;
			}
		}

		return res;
	}

	/**
	 * Runs a command and collects every output line, each followed by a newline. The result code
	 * is logged but does not change the returned text.
	 */
	@Override
	public String exec(String command) throws IOException {
		StringBuffer result = new StringBuffer();
		synchronized (writeMutex) {
			int res;
			try {
				command += " 2>&1 ";
				LogUtils.info("host:" + hostName + " begin exec: " + command);
				defaultCall.res = -1;
				session.sendSshOrder(command);
				SshClientExec call = new SshClientExec() {
					@Override
					public void call(String buf) {
						try {
							// Encodes each message as GBK bytes and decodes those bytes as UTF-8.
							// If either charset is unavailable, the raw message is appended
							// without a newline.
							result.append(new String(buf.getBytes("gbk"), "UTF-8"));
							result.append("\n");
						} catch (UnsupportedEncodingException e) {
							result.append(buf);
						}
					}
				};
				res = session.readResponse(call, timeout);
				LogUtils.info("host:" + hostName + " end exec: " + command + "   res:" + res);
			} catch (IOException e) {
				throw e;
			}
		}

		return result.toString();
	}

	/**
	 * Marks the client closed, sends CLOSE through the session, then closes the socket; an
	 * IOException from the socket close is only logged.
	 */
	@Override
	public void close() {
		try {
			closed = true;
			if (session != null) {
				session.close();
				session = null;
			}
			if (sc != null) {
				sc.close();
				sc = null;
			}
		} catch (IOException e) {
			LogUtils.warn("ProxyClient close", e);
		}

	}

	/**
	 * Has no effect; the connection is set up in the constructor.
	 */
	@Override
	public void init(Map<String, Object> param) {
	}

	/**
	 * Set when an order is sent and cleared when readResponse finishes.
	 */
	boolean inUse = false;

	/**
	 * Asks the agent whether a path exists. Result 0 means yes; any other result, or an
	 * IOException, is reported as false.
	 */
	@Override
	public boolean exist(String path) {
		synchronized (writeMutex) {
			try {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " exist " + path);
				}
				defaultCall.res = -1;
				session.sendFtpOrder("exist", path);
				int res = session.readResponse(defaultCall, timeout);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end exist " + path + "   res:" + res);
				}
				if (res != 0) {
					return false;
				} else {
					return true;
				}
			} catch (IOException e) {
				LogUtils.error("host:" + hostName + " end exist " + path + "   res:" + e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Result 0 means a regular file and 1 means not a file; any other result raises IOException.
	 */
	@Override
	public boolean isFile(String path) throws IOException {
		synchronized (writeMutex) {
			try {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " isFile " + path);
				}
				defaultCall.res = -1;
				session.sendFtpOrder("isFile", path);
				int res = session.readResponse(defaultCall, timeout);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end isFile " + path + "   res:" + res);
				}
				if (res == 0) {
					return true;
				} else if (res != 1) {
					throw new IOException("ProxyClient isFile error:" + path);
				} else {
					return false;
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}
	
	/**
	 * Returns null when the path does not exist remotely. Otherwise it strips one trailing slash
	 * and cuts at the last slash, so "/a/b/" becomes "/a/b" and then "/a", while "/a" gives "".
	 * The path must contain a slash, or substring throws.
	 */
	public String getParentPath(String path) throws Exception {
    	if (exist(path)) {
    		if (path.length() - 1 == path.lastIndexOf("/")) {
    			path = path.substring(0, path.lastIndexOf("/"));
			}
    		return path.substring(0, path.lastIndexOf("/"));
    	}
    	return null;
    }

	/**
	 * Any non-zero result from the agent raises IOException.
	 */
	public void moveFile(String srcpath, String targetpath) throws Exception {
		synchronized (writeMutex) {
			try {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " moveFile " + srcpath + " ===> " + targetpath);
				}
				defaultCall.res = -1;
				session.sendFtpOrder("moveFile", srcpath, targetpath);
				int res = session.readResponse(defaultCall, timeout);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end moveFile " + srcpath + " ===> " + targetpath);
				}
				if (res != 0) {
					throw new IOException("ProxyClient moveFile error:" + srcpath + " ===> " + targetpath);
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Same exchange as moveFile, but sends the renameTo operation; a non-zero result raises
	 * IOException.
	 */
	public void renameTo(String srcpath, String targetpath) throws Exception {
		synchronized (writeMutex) {
			try {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " renameTo " + srcpath + " ===> " + targetpath);
				}
				defaultCall.res = -1;
				session.sendFtpOrder("renameTo", srcpath, targetpath);
				int res = session.readResponse(defaultCall, timeout);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end renameTo " + srcpath + " ===> " + targetpath);
				}
				if (res != 0) {
					throw new IOException("ProxyClient moveFile error:" + srcpath + " ===> " + targetpath);
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Delegates with null connection arguments.
	 */
	public void mkdir(String remoteFolder) throws Exception {
		mkdir(remoteFolder, null, null);
	}

	/**
	 * Creates the remote folder through the agent and throws IOException on a non-zero result.
	 */
	@Override
	public void mkdir(String remoteFolder, String connectMax, String connectTime) throws Exception {
		synchronized (writeMutex) {
			try {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " mkdir " + remoteFolder);
				}
				defaultCall.res = -1;
				session.sendFtpOrder("mkdir", remoteFolder);
				int res = session.readResponse(defaultCall, timeout);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end mkdir " + remoteFolder);
				}
				if (res != 0) {
					throw new IOException("ProxyClient mkdir error:" + remoteFolder);
				}
			} catch (IOException e) {
				throw e;
			}
		}

	}

	/**
	 * Asks the agent to delete the path; a non-zero result raises IOException.
	 */
	public void delete(String filePath, String connectMax, String connectTime) throws FTPException, IOException {
		synchronized (writeMutex) {
			try {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " delete " + filePath);
				}
				defaultCall.res = -1;
				session.sendFtpOrder("delete", filePath);
				int res = session.readResponse(defaultCall, timeout);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end delete " + filePath);
				}
				if (res != 0) {
					throw new IOException("ProxyClient delete error:" + filePath);
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Mode 1 selects RESUME and 2 selects APPEND; any other value selects OVERWRITE.
	 */
	@Override
	public boolean uploadFile(Map<String, Object> param, int mode) {
		if (mode == 1) {
			return uploadFile(param, WriteMode.RESUME);
		} else if (mode == 2) {
			return uploadFile(param, WriteMode.APPEND);
		} else {
			return uploadFile(param, WriteMode.OVERWRITE);
		}
	}

	/**
	 * Both "localfile" and "remotefile" must map to String values; otherwise nothing is sent and
	 * false is returned.
	 */
	public boolean uploadFile(Map<String, Object> param, WriteMode writeMode) {
		Object objLocalFile = param.get("localfile");
		Object objRemoteFile = param.get("remotefile");
		if (objLocalFile != null && objRemoteFile != null && objLocalFile instanceof String
				&& objRemoteFile instanceof String) {
			return uploadFile(objLocalFile.toString(), objRemoteFile.toString(), writeMode);
		}
		return false;
	}

	public boolean uploadAppendFile(Map<String, Object> param) {
		return uploadFile(param, WriteMode.APPEND);
	}

	public boolean uploadResumeFile(Map<String, Object> param) {
		return uploadFile(param, WriteMode.RESUME);
	}

	@Override
	public boolean uploadFile(String localFile, String remoteFile) {
		return uploadFile(localFile, remoteFile, WriteMode.OVERWRITE);
	}

	/**
	 * Uses the same mode mapping as the Map-based overload: 1 is RESUME, 2 is APPEND, anything
	 * else is OVERWRITE.
	 */
	@Override
	public boolean uploadFile(String localFile, String remoteFile, int mode) {
		if (mode == 1) {
			return uploadFile(localFile, remoteFile, WriteMode.RESUME);
		} else if (mode == 2) {
			return uploadFile(localFile, remoteFile, WriteMode.APPEND);
		} else {
			return uploadFile(localFile, remoteFile, WriteMode.OVERWRITE);
		}
	}

	/**
	 * Returns the remote size parsed from the agent's message text, with 0L passed as the fallback
	 * for unparseable text. Returns -1 after logging when the exchange fails or the result is
	 * non-zero.
	 */
	public long getSize(String inputPath) {
		synchronized (writeMutex) {
			final StringBuffer sb = new StringBuffer();
			try {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " getSize " + inputPath);
				}
				this.defaultCall.res = -1;
				session.sendFtpOrder("getSize", inputPath);
				// This local callback shadows the field; only the field's res was reset above.
				SshClientExec defaultCall = new SshClientExec() {
					@Override
					public void call(String buf) {
						sb.append(buf);
					}
				};
				int res = session.readResponse(defaultCall, timeout);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end getSize " + inputPath);
				}
				if (res != 0) {
					throw new IOException("ProxyClient getSize error:" + inputPath);
				}
				return Convert.toLong(sb.toString(), 0L);
			} catch (IOException e) {
				LogUtils.error(sb.toString(), e);
			}
			return -1;
		}
	}

	/**
	 * Uploads in two phases. First it sends the request and waits for result 0, which in RESUME
	 * mode may come with a "pos:N" message. Then it announces and streams the remaining bytes and
	 * waits for a second result. Missing local files and all IOExceptions make it return false.
	 * The input stream is closed in every case.
	 */
	public boolean uploadFile(String localFile, String remoteFile, WriteMode writeMode) {
		if (localFile == null || remoteFile == null) {
			return false;
		}
		File lFile = new File(localFile);
		if (!lFile.exists() || !lFile.isFile()) {
			return false;
		}
		synchronized (writeMutex) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(lFile);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " uploadFile " + localFile + " ===>" + remoteFile);
				}
				this.defaultCall.res = -1;
				// The WriteMode name travels as text so the agent can open the remote file the
				// same way.
				session.sendFtpOrder("uploadFile", remoteFile, writeMode.toString());
				final StringBuffer sb = new StringBuffer();
				SshClientExec defaultCall = new SshClientExec() {
					@Override
					public void call(String buf) {
						LogUtils.debug(hostName + ": " + buf);
						sb.append(buf);
					}
				};
				int res = session.readResponse(defaultCall, timeout);
				if (res != 0) {
					throw new IOException("ProxyClient uploadFile error:" + localFile + " ===>" + remoteFile);
				}
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " ready uploadFile " + localFile + " ===>" + remoteFile);
				}
				String resStr;
				long filePos = 0L;
				// Only RESUME honours the agent's offset. For a 1000-byte file with reply
				// "pos:400", 400 bytes are skipped and 600 are announced and sent.
				if (writeMode.equals(WriteMode.RESUME)) {
					resStr = sb.toString();
					if (resStr != null && resStr.startsWith("pos:")) {
						filePos = Convert.toLong(resStr.replace("pos:", ""), 0L);
					}
				}
				if (filePos > 0) {
					fin.skip(filePos);
				}
				long fileLen = lFile.length();
				// The announced length must equal what readDataSend sends, or the agent's framing
				// goes out of step.
				session.beginData(fileLen - filePos);
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("need send " + (fileLen - filePos) + " byte data");
				}
				readDataSend(fin, fileLen, filePos);
				sc.getOutputStream().flush();
				// The final result waits with no timeout, since the agent may need time to finish
				// writing a large file.
				res = session.readResponse(defaultCall, 0);
				if (res != 0) {
					throw new IOException("ProxyClient uploadFile error:" + localFile + " ===>" + remoteFile);
				}
				if (LogUtils.debugEnabled()) {
					// getSize makes a further round trip; it can re-enter writeMutex because Java
					// monitors are reentrant.
					LogUtils.debug("upload file " + localFile + " Success, size " + this.getSize(remoteFile) + " byte！");
				}
			} catch (IOException e) {
				LogUtils.error(e.getMessage());
				return false;
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return true;
	}

	/**
	 * Streams the input from filePos up to fileLen in 256 KiB reads and sends each chunk as raw
	 * data. It logs the running count at most every 30 seconds. The stream must already be
	 * positioned at filePos.
	 */
	public void readDataSend(InputStream fin, long fileLen, long filePos) throws IOException {
		long stime = System.currentTimeMillis();
		if (LogUtils.debugEnabled()) {
			LogUtils.debug("begin to send data:start=" + filePos + " end=" + fileLen);
		}
		byte[] buf = new byte[1024 * 256];// 256k
		long spos = filePos;
		int len;
		while ((fileLen - filePos) > 0) {
			len = fin.read(buf);
			filePos += len;
			session.sendData(buf, len);
			if ((System.currentTimeMillis() - stime) > 1000 * 30) {
				LogUtils.debug("send data: " + (filePos - spos));
				stime = System.currentTimeMillis();
			}
		}
		if (LogUtils.debugEnabled()) {
			LogUtils.debug("end send data " + (filePos - spos) + " byte");
		}
	}

	public void uploadFolder(String localFolder, String remoteFolder) {
		uploadFolder(localFolder, remoteFolder, null);
	}

	@Override
	public void uploadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile) {
		uploadFolder(localFolder, remoteFolder, lstSuccessLocalFile, 0);
	}

	/**
	 * Blank or null paths and a missing local path do nothing. A local file is uploaded straight
	 * to remoteFolder and its local path recorded. A directory has its remote folder created when
	 * missing, then is walked recursively.
	 */
	@Override
	public void uploadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile, int mode) {
		if (localFolder == null || localFolder.trim().length() <= 0 || remoteFolder == null
				|| remoteFolder.trim().length() <= 0) {
			return;
		}
		File localFolderTmp = new File(localFolder);
		if (!localFolderTmp.exists()) {
			return;
		}
		if (localFolderTmp.isFile()) {
			if (uploadFile(localFolder, remoteFolder, mode)) {
				if (lstSuccessLocalFile != null) {
					lstSuccessLocalFile.add(localFolder);
				}
			}
			return;
		}
		// If mkdir fails, the whole folder is skipped without any error reported.
		boolean isExist = this.exist(remoteFolder);
		if (!isExist) {
			try {
				this.mkdir(remoteFolder);
			} catch (Exception e) {
				return;
			}
		}
		File tmp;
		String[] names = localFolderTmp.list();
		for (int i = 0, len = names.length; i < len; i++) {
			tmp = new File(localFolder + "/" + names[i]);
			if (tmp.isFile()) {
				if (uploadFile(tmp.getPath(), remoteFolder + "/" + tmp.getName(), mode)) {
					if (lstSuccessLocalFile != null) {
						// Inside a folder walk, the remote path of each uploaded file is recorded.
						lstSuccessLocalFile.add(remoteFolder + "/" + tmp.getName());
					}
				}
			} else if (tmp.isDirectory()) {
				uploadFolder(localFolder + "/" + tmp.getName(), remoteFolder + "/" + tmp.getName(), lstSuccessLocalFile,
						mode);
			}
		}
	}

	/**
	 * Downloads with OVERWRITE, reading the paths from "localfile" and "remotefile".
	 */
	@Override
	public boolean downloadOverwriteFile(Map<String, Object> param) {
		return downloadFile(param, WriteMode.OVERWRITE);
	}

	public boolean downloadResumeFile(Map<String, Object> param) {
		return downloadFile(param, WriteMode.RESUME);
	}

	/**
	 * Both map values must be Strings; otherwise false is returned without contacting the agent.
	 */
	public boolean downloadFile(Map<String, Object> param, WriteMode writeMode) {
		Object objLocalFile = param.get("localfile");
		Object objRemoteFile = param.get("remotefile");
		if (objLocalFile != null && objRemoteFile != null && objLocalFile instanceof String
				&& objRemoteFile instanceof String) {
			String localFile = (String) objLocalFile;
			String remoteFile = (String) objRemoteFile;
			return downloadFile(localFile, remoteFile, writeMode);
		}
		return false;
	}

	public boolean downloadFile(String localFile, String remoteFile) {
		return downloadFile(localFile, remoteFile, WriteMode.OVERWRITE);
	}

	/**
	 * Sends the remote path and a starting offset, checks the first result, then receives DATA
	 * frames straight into the local file until a second result. Returns false on any IOException;
	 * the output stream is always closed.
	 */
	public boolean downloadFile(String localFile, String remoteFile, WriteMode writeMode) {
		if (localFile == null || remoteFile == null) {
			return false;
		}
		synchronized (writeMutex) {
			File lFile = new File(localFile);
			FileOutputStream fout = null;
			// A local path that exists but is a directory or other non-file is refused.
			if (lFile.exists() && !lFile.isFile()) {
				LogUtils.error("localFile is exists and is not a file:" + localFile);
				return false;
			}
			try {
				long fileSize = 0;
				// Opening in append mode creates the file, so the following length check sees it.
				// The existing length becomes the resume offset; for example, a 400-byte partial
				// file sends offset "400".
				if (writeMode.equals(WriteMode.RESUME)) {
					fout = new FileOutputStream(lFile, true);
					if (lFile.exists()) {
						fileSize = lFile.length();
					}
				} else if (writeMode.equals(WriteMode.APPEND)) {
					fout = new FileOutputStream(lFile, true);
				} else {
					// OVERWRITE deletes the old file first so no stale bytes remain.
					if (lFile.exists() && lFile.isFile()) {
						lFile.delete();
					}
					fout = new FileOutputStream(lFile);
				}

				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " downloadFile " + localFile + " ===>" + remoteFile);
				}
				this.defaultCall.res = -1;
				session.sendFtpOrder("downloadFile", remoteFile, fileSize + "");
				final StringBuffer sb = new StringBuffer();
				final FileOutputStream fileOut = fout;
				SshClientExec defaultCall = new SshClientExec() {
					@Override
					public void call(String buf) {
						LogUtils.info(hostName + ": " + buf);
						sb.append(buf);
					}

					// Receives DATA chunks and writes each one to the local file as it arrives.
					@Override
					public void call(byte[] buf, int len) throws IOException {
						fileOut.write(buf, 0, len);
					}
				};
				// The first result only acknowledges the request; the file bytes come before the
				// second result.
				int res = session.readResponse(defaultCall, timeout);
				if (res != 0) {
					throw new IOException("ProxyClient downloadFile error:" + localFile + " ===>" + remoteFile);
				}
				res = session.readResponse(defaultCall, timeout);
				fout.flush();
				if (res != 0) {
					throw new IOException("ProxyClient downloadFile error:" + localFile + " ===>" + remoteFile);
				}
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end downloadFile " + localFile + " ===>" + remoteFile);
				}
				if (LogUtils.debugEnabled()) {
					LogUtils.debug(
							"download file " + localFile + " Success, size " + this.getSize(remoteFile) + " byte！");
				}
			} catch (IOException e) {
				LogUtils.error(e.getMessage());
				return false;
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return true;
	}

	public void downloadFolder(String localFolder, String remoteFolder) {
		downloadFolder(localFolder, remoteFolder, null, null);
	}

	@Override
	public void downloadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile) {
		downloadFolder(localFolder, remoteFolder, lstSuccessLocalFile, null);
	}

	/**
	 * Creates the local folder if needed and returns if the local path is a plain file. It then
	 * lists the remote folder one level deep, downloads each file in OVERWRITE mode and recurses
	 * into subfolders. Local paths of successes and remote paths of failures go to the optional
	 * lists.
	 */
	public void downloadFolder(String localFolder, String remoteFolder, List<String> lstSuccessLocalFile,
			List<String> failedFile) {
		if (localFolder != null && remoteFolder != null) {
			File localFolderFile = new File(localFolder);
			List<ProxyServer.FileAttr> ftpFiles;
			if (localFolderFile.exists()) {
				if (!localFolderFile.isDirectory()) {
					return;
				}
			} else {
				localFolderFile.mkdirs();
			}
			try {
				// A listing failure or a null listing ends this folder quietly after logging.
				ftpFiles = directoryList(remoteFolder);
			} catch (Exception e) {
				LogUtils.error("directoryList " + remoteFolder + " error:" + e.getMessage());
				return;
			}
			// the listing returns null when the remote side reports an error
			if (ftpFiles == null) {
				return;
			}
			for (ProxyServer.FileAttr ftpFile : ftpFiles) {
				if (ftpFile.isFile()) {
					if (downloadFile(localFolderFile.getAbsolutePath() + "/" + ftpFile.getName(),
							remoteFolder + "/" + ftpFile.getName())) {
						if (lstSuccessLocalFile != null) {
							// The recorded success path uses File.separator, while the download
							// itself used "/".
							lstSuccessLocalFile
									.add(localFolderFile.getAbsolutePath() + File.separator + ftpFile.getName());
						}
					} else {
						if (failedFile != null) {
							failedFile.add(remoteFolder + "/" + ftpFile.getName());
						}
					}
				} else if (ftpFile.isDir()) {
					// Recurses with the same lists, so results from all depths collect in one
					// place.
					downloadFolder(localFolderFile.getAbsolutePath() + "/" + ftpFile.getName(),
							remoteFolder + "/" + ftpFile.getName(), lstSuccessLocalFile, failedFile);
				}
			}
		}
	}

	public List<ProxyServer.FileAttr> directoryList(String targetPath) throws Exception {
		return directoryList(targetPath, false);
	}

	/**
	 * Has no effect; the socket is opened by the constructor.
	 */
	@Override
	public void connectServer() throws Exception {
	}

	/**
	 * Sends the list order with includeSubDir as "true" or "false". Each MSG frame holds one JSON
	 * object, parsed into a Map and then a FileAttr. Returns null for a null path, a non-zero
	 * result, or any IOException, including a JSON parse error thrown from inside the callback.
	 */
	public List<ProxyServer.FileAttr> directoryList(String targetPath, boolean includeSubDir) throws Exception {
		if (targetPath == null) {
			return null;
		}
		synchronized (writeMutex) {
			try {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " ls " + targetPath);
				}
				this.defaultCall.res = -1;
				session.sendFtpOrder("list", includeSubDir + "", targetPath);
				final List<ProxyServer.FileAttr> fileList = new ArrayList<ProxyServer.FileAttr>();
				SshClientExec defaultCall = new SshClientExec() {
					@SuppressWarnings("unchecked")
					@Override
					public void call(String buf) throws IOException {
						ProxyServer.FileAttr f = ProxyServer.FileAttr
								.getFileAttr(InstallConstant.objectMapper.readValue(buf, Map.class));
						fileList.add(f);
					}
				};
				int res = session.readResponse(defaultCall, timeout);
				if (res != 0) {
					throw new IOException("ProxyClient ls error:" + targetPath);
				}
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end ls " + targetPath);
				}
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("ls " + targetPath + " Success ");
				}
				return fileList;
			} catch (IOException e) {
				LogUtils.error(e.getMessage(), e);
			}
			// Reached only after an IOException has been logged.
			return null;
		}
	}

	public String[] directoryList(String[] targetPath) throws Exception {
		return directoryList(targetPath, false, true);
	}

	/**
	 * Concatenates the entry paths of every target, skipping directories when includeDir is false
	 * and skipping targets whose listing came back null.
	 */
	@Override
	public String[] directoryList(String[] targetPath, boolean includeSubDir, boolean includeDir) throws Exception {
		List<String> res = new ArrayList<String>();
		for (String target : targetPath) {
			List<ProxyServer.FileAttr> sFils = directoryList(target, includeSubDir);
			if (sFils != null) {
				for (ProxyServer.FileAttr fileAttr : sFils) {
					if (!includeDir && fileAttr.isDir())
						continue;
					res.add(fileAttr.path);
				}
			}
		}
		return res.toArray(new String[] {});
	}

	public Map<FileAttribute, String> directoryMap(String[] targetPath) throws Exception {
		return directoryMap(targetPath, null, null);
	}

	/**
	 * Decides whether an entry passes the exclusion set. With no set, or when the entry is the
	 * listing root itself, it passes. For example, with {"/a/x"} and target "/a", "/a/x" is
	 * dropped and "/a" is kept.
	 */
	private static boolean notContains(Set<String> expPath, String path, boolean isSelf) {
		if (expPath == null) {
			return true;
		}
		if (isSelf) {
			return true;
		}
		return !expPath.contains(path);
	}

	/**
	 * Lists each target recursively and keeps files whose name passes StringUtil.matcher and which
	 * are not excluded. Each kept file maps to the target it was found under. Directories are
	 * always skipped.
	 */
	public Map<FileAttribute, String> directoryMap(String[] targetPath, Pattern pattern, Set<String> expPath) throws Exception {
		Map<FileAttribute, String> res = new HashMap<FileAttribute, String>();
		for (String target : targetPath) {
			List<ProxyServer.FileAttr> sFils = directoryList(target, true);
			if (sFils != null) {
				for (ProxyServer.FileAttr fileAttr : sFils) {
					if (fileAttr.isDir || !StringUtil.matcher(fileAttr.getName(), pattern)
							|| !notContains(expPath, fileAttr.path, (target.equals(fileAttr.path)))) {
						continue;
					}
					FileAttribute fa = new FileAttribute();
					fa.setLastModifyTime(fileAttr.lastModified);
					fa.setPath(fileAttr.path);
					fa.setSize(fileAttr.size);
					res.put(fa, target);
				}
			}
		}
		return res;
	}

	/**
	 * Asks the agent for the attributes of one path and copies the first returned entry into a
	 * FileAttribute. Returns null for a null path, an empty reply, or any IOException.
	 */
	public FileAttribute getFileAttr(String inputPath) {
		if (inputPath == null) {
			return null;
		}
		synchronized (writeMutex) {
			try {
				FileAttribute fa = null;
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " ls " + inputPath);
				}
				this.defaultCall.res = -1;
				session.sendFtpOrder("attr", inputPath);
				final List<ProxyServer.FileAttr> fileList = new ArrayList<ProxyServer.FileAttr>();
				SshClientExec defaultCall = new SshClientExec() {
					@SuppressWarnings("unchecked")
					@Override
					public void call(String buf) throws IOException {
						ProxyServer.FileAttr f = ProxyServer.FileAttr
								.getFileAttr(InstallConstant.objectMapper.readValue(buf, Map.class));
						fileList.add(f);
					}
				};
				int res = session.readResponse(defaultCall, timeout);
				if (res != 0) {
					throw new IOException("ProxyClient attr error:" + inputPath);
				}
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("host:" + hostName + " end attr " + inputPath);
				}
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("attr " + inputPath + " Success ");
				}
				if (!fileList.isEmpty()) {
					fa = new FileAttribute();
					ProxyServer.FileAttr fat = fileList.get(0);
					fa.setLastModifyTime(fat.lastModified);
					fa.setPath(fat.path);
					fa.setSize(fat.size);
				}
				return fa;
			} catch (IOException e) {
				LogUtils.error(e.getMessage(), e);
			}

			return null;
		}
	}

	/**
	 * A null result from getFileAttr, whether from a null path, an error or no entry, surfaces
	 * here as a NullPointerException.
	 */
	public long getModificationTime(String inputPath) {
		return getFileAttr(inputPath).getLastModifyTime();
	}

	/**
	 * Manual check: runs one command and prints its result code, downloads a remote folder, then
	 * closes.
	 */
	public static void main(String[] args) throws Exception {
		ProxyClient client = new ProxyClient("172.16.131.131", "root", "<password>", 2222, 120000);
		int exec = client.run("netstat -ntpl|grep -E \"(mysqld)|(haproxy)\"");
		System.out.println(exec);
		client.downloadFolder("D:\\work\\Workspaces\\installer\\tmp", "/tmp/lib");
		client.close();
	}

	/**
	 * Returns null for every argument.
	 */
	public InputStream getInputStream(String path, String connectMax, String connectTime) throws Exception {
		return null;
	}

	public OutputStream getOutputStream(String path, String connectMax, String connectTime) throws Exception {
		return null;
	}
}
