package com.ixnevex.jcg.sobeyhive.install.ssh;

import com.enterprisedt.net.ftp.WriteMode;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.util.HasThread;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Bytes;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 代理服务: 运行在ssh不可用的主机上(随 DaemonMaster 启动)，ProxyClient 通过socket登录后在本机执行命令和传输文件。
 *
 * 协议(命令字为枚举的序号，占1个字节；int 为4字节、long 为8字节 big-endian；字符串为 int长度 + 字节(utf-8))：
 * 客户端 → 服务端 ProxyOrder:
 *   PING                              回应服务端的PING(忽略)
 *   LOGIN  user psw                   登录，应答 RES 0 成功，失败 MSG + RES 1 后断开
 *   EXEC   int n, n个命令字符串         依次用 sh -c 执行，输出逐行 MSG，应答 RES 退出码
 *   FTP    子命令 参数...              文件操作(见 doFtp)，应答 MSG/DATA... RES
 *   DATA   long len, len个字节         上传文件(uploadFile 之后)的数据，应答 RES
 *   CLOSE                             客户端关闭连接
 * 服务端 → 客户端 ProxyResponse:
 *   PING                              保活，执行期间无输出时定时发送，客户端回 PING
 *   MSG    字符串                      一行输出或一条信息
 *   DATA   long len, len个字节         下载文件的数据
 *   RES    byte                       结果(0 成功)，一个请求的应答以 RES 结束
 *   CLOSE                             服务端关闭连接
 */
public class ProxyServer {

	/** 客户端发往代理服务的命令字, PING 与 ProxyResponse.PING 序号相同(客户端用后者回应保活) */
	public enum ProxyOrder {
		PING, LOGIN, EXEC, FTP, DATA, CLOSE
	}

	/** 代理服务发往客户端的应答字 */
	public enum ProxyResponse {
		PING, MSG, DATA, RES, CLOSE
	}

	public static ProxyResponse toProxyResponse(byte b) {
		int idx = b & 0xFF;
		ProxyResponse[] values = ProxyResponse.values();
		return idx < values.length ? values[idx] : null;
	}

	public static ProxyOrder toProxyOrder(byte b) {
		int idx = b & 0xFF;
		ProxyOrder[] values = ProxyOrder.values();
		return idx < values.length ? values[idx] : null;
	}

	/**
	 * 文件属性，list/attr 时以json(map)逐条用 MSG 发送给客户端
	 */
	public static class FileAttr {
		public String path;
		public String name;
		public boolean isDir;
		public boolean isFile;
		public long size;
		public long lastModified;

		public FileAttr() {
		}

		FileAttr(String path, File file) {
			this.path = path;
			this.name = file.getName();
			this.isDir = file.isDirectory();
			this.isFile = file.isFile();
			this.size = file.length();
			this.lastModified = file.lastModified();
		}

		public static FileAttr getFileAttr(Map<?, ?> map) {
			FileAttr attr = new FileAttr();
			if (map == null) {
				return attr;
			}
			attr.path = Convert.toString(map.get("path"));
			attr.name = Convert.toString(map.get("name"));
			if (attr.name == null && attr.path != null) {
				String p = attr.path;
				while (p.length() > 1 && p.endsWith("/")) {
					p = p.substring(0, p.length() - 1);
				}
				attr.name = p.substring(p.lastIndexOf('/') + 1);
			}
			attr.isDir = Convert.toBool(map.get("isDir"), false);
			attr.isFile = Convert.toBool(map.get("isFile"), !attr.isDir);
			attr.size = Convert.toLong(map.get("size"), 0L);
			attr.lastModified = Convert.toLong(map.get("lastModified"), 0L);
			return attr;
		}

		Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("path", path);
			map.put("name", name);
			map.put("isDir", isDir);
			map.put("isFile", isFile);
			map.put("size", size);
			map.put("lastModified", lastModified);
			return map;
		}

		public String getName() {
			return name;
		}

		public boolean isDir() {
			return isDir;
		}

		public boolean isFile() {
			return isFile;
		}

		@Override
		public String toString() {
			return path + (isDir ? "/" : "") + " size=" + size + " lastModified=" + lastModified;
		}
	}

	/** 执行命令或文件操作期间多久没有发送数据就发一次PING(毫秒) */
	static final int PING_INTERVAL = 2000;
	/** 未登录连接的读超时(毫秒) */
	static final int LOGIN_TIMEOUT = 60000;
	/** 登录失败后的延迟(毫秒)，减缓密码猜测 */
	static final int LOGIN_FAIL_DELAY = 1000;
	/** 命令进程结束后，输出仍在持续时等待其读完的空闲时长(毫秒)；后台子进程占用输出时不再等待 */
	static final int OUTPUT_IDLE_WAIT = 1000;
	/** 字符串(命令、路径)的最大长度 */
	static final int MAX_STRING_LEN = 64 * 1024 * 1024;
	/** 单条输出 MSG 的最大长度，超长行拆分发送 */
	static final int MAX_LINE_LEN = 64 * 1024;
	static final int BUF_SIZE = 1024 * 256;// 256k
	static final byte RES_OK = 0;
	static final byte RES_FAIL = -1;

	final int port;
	ServerSocket serverSocket;
	volatile boolean running = false;
	final Set<ProxySession> sessions = ConcurrentHashMap.newKeySet();

	public ProxyServer(int port) {
		this.port = port;
	}

	/** 在端口上开始监听，每个连接一个线程 */
	public synchronized void start() throws IOException {
		if (running) {
			return;
		}
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(port));
		serverSocket = ss;
		running = true;
		new HasThread() {
			@Override
			public void run() {
				acceptLoop(ss);
			}
		}.setDaemon(true).setName("ProxyServer-" + port).start();
		new HasThread() {
			@Override
			public void run() {
				pingLoop();
			}
		}.setDaemon(true).setName("ProxyServer-ping-" + port).start();
		LogUtils.info("代理服务启动, 端口:" + port);
	}

	/** 停止监听并关闭所有连接(通知客户端 CLOSE)，结束正在执行的命令 */
	public synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			LogUtils.warn("关闭代理服务端口异常:" + e.getMessage());
		}
		serverSocket = null;
		for (ProxySession session : sessions.toArray(new ProxySession[0])) {
			session.close(true);
		}
		sessions.clear();
		LogUtils.info("代理服务已停止, 端口:" + port);
	}

	void acceptLoop(ServerSocket ss) {
		while (running && !ss.isClosed()) {
			Socket sc;
			try {
				sc = ss.accept();
			} catch (IOException e) {
				if (!running || ss.isClosed()) {
					break;
				}
				LogUtils.warn("代理服务接受连接异常:" + e.getMessage());
				sleep(100);
				continue;
			}
			try {
				ProxySession session = new ProxySession(sc);
				sessions.add(session);
				if (!running) {
					session.close(true);
					break;
				}
				session.setDaemon(true).setName("ProxyServer-" + sc.getRemoteSocketAddress()).start();
			} catch (Throwable e) {
				LogUtils.warn("代理服务建立连接异常:" + e.getMessage());
				closeQuietly(sc);
			}
		}
	}

	void pingLoop() {
		while (running) {
			sleep(PING_INTERVAL / 4);
			long now = System.currentTimeMillis();
			for (ProxySession session : sessions) {
				if (session.busy && now - session.lastWrite >= PING_INTERVAL) {
					session.sendPing();
				}
			}
		}
	}

	/**
	 * 一个客户端连接: 读取命令字并逐个处理
	 */
	class ProxySession extends HasThread {
		final Socket sc;
		final InputStream in;
		final OutputStream out;
		final ReentrantLock writeLock = new ReentrantLock();
		final String remote;
		volatile boolean closed = false;
		boolean shut = false;// close 已执行
		volatile boolean busy = false;// 处理请求中，需要保活
		volatile long lastWrite = System.currentTimeMillis();
		boolean logined = false;
		String user;
		File homeDir;
		// uploadFile 之后等待 DATA 的文件
		OutputStream uploadOut;
		File uploadFile;
		volatile Process process;

		ProxySession(Socket sc) throws IOException {
			this.sc = sc;
			this.remote = String.valueOf(sc.getRemoteSocketAddress());
			sc.setKeepAlive(true);
			sc.setTcpNoDelay(true);
			sc.setSoTimeout(LOGIN_TIMEOUT);
			this.in = new BufferedInputStream(sc.getInputStream(), BUF_SIZE);
			this.out = new BufferedOutputStream(sc.getOutputStream(), BUF_SIZE);
		}

		@Override
		public void run() {
			LogUtils.info("代理连接:" + remote);
			try {
				while (!closed) {
					int b = in.read();
					if (b < 0) {
						break;
					}
					ProxyOrder order = toProxyOrder((byte) b);
					if (order == null) {
						LogUtils.warn("代理连接[" + remote + "]不可识别的命令字:" + b);
						break;
					}
					if (order != ProxyOrder.PING && order != ProxyOrder.DATA) {
						discardUpload();
					}
					if (!process(order)) {
						break;
					}
				}
			} catch (EOFException | SocketException e) {
				if (!closed) {
					LogUtils.info("代理连接[" + remote + "]断开:" + e.getMessage());
				}
			} catch (Throwable e) {
				if (!closed) {
					LogUtils.warn("代理连接[" + remote + "]异常:" + e.getMessage(), e);
				}
			} finally {
				close(false);
			}
		}

		/** 处理一个命令，返回 false 时关闭连接 */
		boolean process(ProxyOrder order) throws IOException {
			switch (order) {
			case PING:
				return true;
			case CLOSE:
				LogUtils.info("代理连接[" + remote + "]客户端关闭");
				return false;
			case LOGIN:
				return doLogin();
			default:
				break;
			}
			if (!logined) {
				LogUtils.warn("代理连接[" + remote + "]未登录, 拒绝命令:" + order);
				sendMsg("未登录");
				sendRes(RES_FAIL);
				return false;
			}
			switch (order) {
			case EXEC:
				return doExec();
			case FTP:
				return doFtp();
			case DATA:
				doData();
				return true;
			default:
				return false;
			}
		}

		boolean doLogin() throws IOException {
			String u = readString();
			String p = readString();
			if (checkLogin(u, p)) {
				logined = true;
				user = u;
				homeDir = new File(System.getProperty("user.home"));
				sc.setSoTimeout(0);
				LogUtils.info("代理连接[" + remote + "]登录成功 user:" + u);
				sendRes(RES_OK);
				return true;
			}
			logined = false;
			LogUtils.warn("代理连接[" + remote + "]登录失败 user:" + u);
			sleep(LOGIN_FAIL_DELAY);
			sendMsg("用户名或密码错误");
			sendRes((byte) 1);
			return false;
		}

		boolean doExec() throws IOException {
			int n = readInt();
			if (n < 0 || n > 1024) {
				LogUtils.warn("代理连接[" + remote + "]命令个数错误:" + n);
				return false;
			}
			String[] commands = new String[n];
			for (int i = 0; i < n; i++) {
				commands[i] = readString();
			}
			busy = true;
			try {
				int res = 0;
				for (String command : commands) {
					res = execCommand(command);
					if (res != 0) {
						break;
					}
				}
				sendRes((byte) res);
			} finally {
				busy = false;
			}
			return true;
		}

		/** 用 sh -c 在登录用户的主目录执行命令，输出逐行发送，返回退出码 */
		int execCommand(String command) throws IOException {
			if (LogUtils.debugEnabled()) {
				LogUtils.debug("代理连接[" + remote + "] exec: " + command);
			}
			ProcessBuilder pb = new ProcessBuilder("sh", "-c", command);
			pb.redirectErrorStream(true);
			pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
			if (homeDir != null && homeDir.isDirectory()) {
				pb.directory(homeDir);
			}
			Process p;
			try {
				p = pb.start();
			} catch (IOException e) {
				LogUtils.warn("代理执行命令失败:" + e.getMessage());
				sendMsg("执行命令失败:" + e.getMessage());
				return 127;
			}
			process = p;
			OutputReader reader = new OutputReader(p.getInputStream());
			reader.setDaemon(true).setName(getName() + "-out").start();
			try {
				while (!p.waitFor(PING_INTERVAL / 10, TimeUnit.MILLISECONDS)) {
					checkInput();
					if (reader.error != null) {
						throw reader.error;
					}
				}
				// 进程已结束，读完剩余输出；后台子进程仍占用输出(空闲超过 OUTPUT_IDLE_WAIT)时不再等待
				long exitTime = System.currentTimeMillis();
				while (reader.isAlive()
						&& System.currentTimeMillis() - Math.max(reader.lastRead, exitTime) < OUTPUT_IDLE_WAIT) {
					reader.getThread().join(100);
				}
				if (reader.error != null) {
					throw reader.error;
				}
				return p.exitValue();
			} catch (InterruptedException e) {
				throw new IOException("执行命令被中断");
			} finally {
				reader.finish();
				if (p.isAlive()) {
					destroy(p);
				}
				process = null;
			}
		}

		/** 执行命令期间读取客户端的数据: 只会有PING回应或CLOSE */
		void checkInput() throws IOException {
			while (in.available() > 0) {
				int b = in.read();
				if (b < 0) {
					throw new EOFException("连接已关闭");
				}
				ProxyOrder order = toProxyOrder((byte) b);
				if (order == ProxyOrder.PING) {
					continue;
				}
				if (order == ProxyOrder.CLOSE) {
					closed = true;
					throw new EOFException("客户端关闭连接");
				}
				throw new IOException("执行命令期间收到非法命令字:" + b);
			}
		}

		/** 读取命令输出并按行发送 */
		class OutputReader extends HasThread {
			final InputStream pin;
			volatile long lastRead = System.currentTimeMillis();
			volatile IOException error;
			boolean finished = false;// 在 writeLock 内读写

			OutputReader(InputStream pin) {
				this.pin = pin;
			}

			@Override
			public void run() {
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				try {
					int len;
					while ((len = pin.read(buf)) >= 0) {
						lastRead = System.currentTimeMillis();
						for (int i = 0; i < len; i++) {
							byte c = buf[i];
							if (c == '\n') {
								sendLine(line);
							} else {
								line.write(c);
								if (line.size() >= MAX_LINE_LEN) {
									sendLine(line);
								}
							}
						}
					}
					if (line.size() > 0) {
						sendLine(line);
					}
				} catch (IOException e) {
					if (!isFinished()) {
						error = e;
					}
				} finally {
					lastRead = 0;
					try {
						pin.close();
					} catch (IOException e) {
					}
				}
			}

			void sendLine(ByteArrayOutputStream line) throws IOException {
				byte[] bs = line.toByteArray();
				line.reset();
				int len = bs.length;
				if (len > 0 && bs[len - 1] == '\r') {
					len--;
				}
				writeLock.lock();
				try {
					if (finished) {
						return;
					}
					writeMsg(bs, 0, len);
				} finally {
					writeLock.unlock();
				}
			}

			boolean isFinished() {
				writeLock.lock();
				try {
					return finished;
				} finally {
					writeLock.unlock();
				}
			}

			/** 之后的输出不再发送 */
			void finish() {
				writeLock.lock();
				try {
					finished = true;
				} finally {
					writeLock.unlock();
				}
			}
		}

		/**
		 * 文件操作，子命令及参数:
		 * exist path / isFile path / mkdir path / delete path / getSize path / attr path
		 * moveFile src target / renameTo src target / uploadFile path writeMode / downloadFile path pos
		 * list includeSubDir path
		 */
		boolean doFtp() throws IOException {
			String cmd = readString();
			busy = true;
			try {
				switch (cmd) {
				case "exist": {
					File f = toFile(readString());
					sendRes(f.exists() ? RES_OK : (byte) 1);
					break;
				}
				case "isFile": {
					String path = readString();
					File f = toFile(path);
					if (f.isFile()) {
						sendRes(RES_OK);
					} else if (f.exists()) {
						sendRes((byte) 1);
					} else {
						sendMsg("文件不存在:" + path);
						sendRes(RES_FAIL);
					}
					break;
				}
				case "mkdir": {
					String path = readString();
					File f = toFile(path);
					if (f.isDirectory() || f.mkdirs() || f.isDirectory()) {
						sendRes(RES_OK);
					} else {
						sendMsg("创建目录失败:" + path);
						sendRes(RES_FAIL);
					}
					break;
				}
				case "delete": {
					String path = readString();
					try {
						Files.delete(toFile(path).toPath());
						sendRes(RES_OK);
					} catch (IOException e) {
						sendMsg("删除失败:" + path + " " + e);
						sendRes(RES_FAIL);
					}
					break;
				}
				case "getSize": {
					File f = toFile(readString());
					if (f.exists()) {
						sendMsg(String.valueOf(f.length()));
						sendRes(RES_OK);
					} else {
						sendRes(RES_FAIL);
					}
					break;
				}
				case "attr": {
					String path = readString();
					File f = toFile(path);
					if (f.exists()) {
						sendFileAttr(new FileAttr(path, f));
						sendRes(RES_OK);
					} else {
						sendRes(RES_FAIL);
					}
					break;
				}
				case "list": {
					boolean includeSubDir = Convert.toBool(readString(), false);
					String path = readString();
					File f = toFile(path);
					if (!f.exists()) {
						sendRes(RES_FAIL);
					} else if (!f.isDirectory()) {
						sendFileAttr(new FileAttr(path, f));
						sendRes(RES_OK);
					} else {
						while (path.length() > 1 && path.endsWith("/")) {
							path = path.substring(0, path.length() - 1);
						}
						listDir(path, f, includeSubDir);
						sendRes(RES_OK);
					}
					break;
				}
				case "moveFile": {
					String src = readString();
					String target = readString();
					try {
						File tf = toFile(target);
						File parent = tf.getAbsoluteFile().getParentFile();
						if (parent != null && !parent.isDirectory()) {
							parent.mkdirs();
						}
						Files.move(toFile(src).toPath(), tf.toPath(), StandardCopyOption.REPLACE_EXISTING);
						sendRes(RES_OK);
					} catch (IOException e) {
						sendMsg("移动文件失败:" + src + " ===> " + target + " " + e);
						sendRes(RES_FAIL);
					}
					break;
				}
				case "renameTo": {
					String src = readString();
					String target = readString();
					if (toFile(src).renameTo(toFile(target))) {
						sendRes(RES_OK);
					} else {
						sendMsg("重命名失败:" + src + " ===> " + target);
						sendRes(RES_FAIL);
					}
					break;
				}
				case "uploadFile":
					beginUpload(readString(), readString());
					break;
				case "downloadFile": {
					String path = readString();
					long pos = Convert.toLong(readString(), 0L);
					download(path, pos);
					break;
				}
				default:
					// 不知道参数个数，无法继续解析后续命令
					LogUtils.warn("代理连接[" + remote + "]不可识别的文件操作:" + cmd);
					sendMsg("不可识别的文件操作:" + cmd);
					sendRes(RES_FAIL);
					return false;
				}
			} finally {
				busy = false;
			}
			return true;
		}

		void listDir(String path, File dir, boolean includeSubDir) throws IOException {
			String[] names = dir.list();
			if (names == null) {
				return;
			}
			Arrays.sort(names);
			for (String name : names) {
				File f = new File(dir, name);
				String p = path.equals("/") ? "/" + name : path + "/" + name;
				sendFileAttr(new FileAttr(p, f));
				if (includeSubDir && f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
					listDir(p, f, true);
				}
			}
		}

		void sendFileAttr(FileAttr attr) throws IOException {
			sendMsg(InstallConstant.objectMapper.writeValueAsString(attr.toMap()));
		}

		/** uploadFile: 打开目标文件，续传时先回 pos:已有长度，之后等待 DATA */
		void beginUpload(String path, String mode) throws IOException {
			WriteMode writeMode;
			try {
				writeMode = WriteMode.valueOf(mode);
			} catch (IllegalArgumentException e) {
				sendMsg("不可识别的写入方式:" + mode);
				sendRes(RES_FAIL);
				return;
			}
			File f = toFile(path);
			if (f.isDirectory()) {
				sendMsg("目标是目录:" + path);
				sendRes(RES_FAIL);
				return;
			}
			File parent = f.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
				sendMsg("创建目录失败:" + parent);
				sendRes(RES_FAIL);
				return;
			}
			try {
				if (writeMode == WriteMode.RESUME) {
					long pos = f.isFile() ? f.length() : 0L;
					uploadOut = new FileOutputStream(f, true);
					uploadFile = f;
					sendMsg("pos:" + pos);
				} else {
					uploadOut = new FileOutputStream(f, writeMode == WriteMode.APPEND);
					uploadFile = f;
				}
			} catch (IOException e) {
				sendMsg("打开文件失败:" + path + " " + e.getMessage());
				sendRes(RES_FAIL);
				return;
			}
			sendRes(RES_OK);
		}

		/** DATA: 接收上传数据写入 uploadFile 打开的文件 */
		void doData() throws IOException {
			long len = Bytes.toLong(readFully(8));
			OutputStream fout = uploadOut;
			File f = uploadFile;
			uploadOut = null;
			uploadFile = null;
			IOException err = null;
			if (fout == null) {
				err = new IOException("没有等待数据的上传文件");
			}
			byte[] buf = new byte[BUF_SIZE];
			long remain = len;
			while (remain > 0) {
				int size = in.read(buf, 0, (int) Math.min(buf.length, remain));
				if (size < 0) {
					closeQuietly(fout);
					throw new EOFException("上传数据未接收完:" + f);
				}
				remain -= size;
				if (err == null) {
					try {
						fout.write(buf, 0, size);
					} catch (IOException e) {
						err = e;
					}
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					if (err == null) {
						err = e;
					}
				}
			}
			if (err != null) {
				LogUtils.warn("代理连接[" + remote + "]上传文件失败:" + f + " " + err.getMessage());
				sendMsg("上传文件失败:" + f + " " + err.getMessage());
				sendRes(RES_FAIL);
			} else {
				if (LogUtils.debugEnabled()) {
					LogUtils.debug("代理连接[" + remote + "]上传文件:" + f + " " + len + " byte");
				}
				sendRes(RES_OK);
			}
		}

		void discardUpload() {
			if (uploadOut != null) {
				closeQuietly(uploadOut);
				uploadOut = null;
				uploadFile = null;
			}
		}

		/** downloadFile: RES 0 表示可下载，然后 DATA(从pos起的内容)，最后 RES */
		void download(String path, long pos) throws IOException {
			File f = toFile(path);
			if (!f.isFile()) {
				sendMsg("文件不存在:" + path);
				sendRes(RES_FAIL);
				return;
			}
			FileInputStream fin;
			try {
				fin = new FileInputStream(f);
			} catch (IOException e) {
				sendMsg("打开文件失败:" + path + " " + e.getMessage());
				sendRes(RES_FAIL);
				return;
			}
			boolean complete = true;
			try {
				long size = f.length();
				if (pos < 0) {
					pos = 0;
				}
				long len = Math.max(0L, size - pos);
				if (pos > 0 && len > 0) {
					fin.getChannel().position(pos);
				}
				sendRes(RES_OK);
				byte[] buf = new byte[BUF_SIZE];
				writeLock.lock();
				try {
					out.write((byte) ProxyResponse.DATA.ordinal());
					out.write(Bytes.toBytes(len));
					long remain = len;
					while (remain > 0) {
						int bufSize = (int) Math.min(buf.length, remain);
						int read = complete ? fin.read(buf, 0, bufSize) : -1;
						if (read < 0) {
							// 文件变短，补0保持长度
							complete = false;
							Arrays.fill(buf, 0, bufSize, (byte) 0);
							read = bufSize;
						}
						out.write(buf, 0, read);
						remain -= read;
						lastWrite = System.currentTimeMillis();
					}
					out.flush();
				} finally {
					writeLock.unlock();
				}
			} finally {
				closeQuietly(fin);
			}
			if (complete) {
				sendRes(RES_OK);
			} else {
				sendMsg("下载过程中文件被修改:" + path);
				sendRes(RES_FAIL);
			}
		}

		File toFile(String path) {
			File f = new File(path);
			if (!f.isAbsolute() && homeDir != null) {
				f = new File(homeDir, path);
			}
			return f;
		}

		// ------------------------------------------------ 读写

		byte[] readFully(int len) throws IOException {
			byte[] buf = new byte[len];
			int size = 0;
			while (size < len) {
				int n = in.read(buf, size, len - size);
				if (n < 0) {
					throw new EOFException("连接已关闭");
				}
				size += n;
			}
			return buf;
		}

		int readInt() throws IOException {
			return Convert.toInt(readFully(4));
		}

		String readString() throws IOException {
			int len = readInt();
			if (len < 0 || len > MAX_STRING_LEN) {
				throw new IOException("字符串长度错误:" + len);
			}
			return new String(readFully(len), StandardCharsets.UTF_8);
		}

		/** 在 writeLock 内调用 */
		void writeMsg(byte[] bs, int off, int len) throws IOException {
			out.write((byte) ProxyResponse.MSG.ordinal());
			out.write(Convert.toBytes(len));
			out.write(bs, off, len);
			out.flush();
			lastWrite = System.currentTimeMillis();
		}

		void sendMsg(String msg) throws IOException {
			byte[] bs = msg.getBytes(StandardCharsets.UTF_8);
			writeLock.lock();
			try {
				writeMsg(bs, 0, bs.length);
			} finally {
				writeLock.unlock();
			}
		}

		void sendRes(byte res) throws IOException {
			writeLock.lock();
			try {
				out.write((byte) ProxyResponse.RES.ordinal());
				out.write(res);
				out.flush();
				lastWrite = System.currentTimeMillis();
			} finally {
				writeLock.unlock();
			}
		}

		/** 保活: 正在写数据时跳过 */
		void sendPing() {
			if (closed || !writeLock.tryLock()) {
				return;
			}
			try {
				out.write((byte) ProxyResponse.PING.ordinal());
				out.flush();
				lastWrite = System.currentTimeMillis();
			} catch (IOException e) {
				LogUtils.warn("代理连接[" + remote + "]保活失败:" + e.getMessage());
				close(false);
			} finally {
				writeLock.unlock();
			}
		}

		/** 关闭连接，notify 时先通知客户端 CLOSE */
		void close(boolean notify) {
			synchronized (this) {
				if (shut) {
					return;
				}
				shut = true;
				closed = true;
			}
			sessions.remove(this);
			Process p = process;
			if (p != null && p.isAlive()) {
				destroy(p);
			}
			if (notify) {
				try {
					if (writeLock.tryLock(1, TimeUnit.SECONDS)) {
						try {
							out.write((byte) ProxyResponse.CLOSE.ordinal());
							out.flush();
						} finally {
							writeLock.unlock();
						}
					}
				} catch (Throwable e) {
				}
			}
			closeQuietly(sc);
			discardUpload();
		}
	}

	// ------------------------------------------------------------ 登录验证

	/**
	 * 验证登录: 只接受本服务运行用户(通常是root)，密码与本机 /etc/shadow(或 /etc/passwd)中该用户的密码一致；
	 * 账户锁定、无密码或无法读取密码文件时拒绝
	 */
	static boolean checkLogin(String user, String psw) {
		if (user == null || user.isEmpty() || psw == null) {
			return false;
		}
		String runUser = System.getProperty("user.name");
		if (!user.equals(runUser)) {
			LogUtils.warn("代理服务以用户 " + runUser + " 运行, 不接受用户 " + user + " 登录");
			return false;
		}
		String hash = getPasswordHash(user);
		if (hash == null || hash.isEmpty() || hash.startsWith("!") || hash.startsWith("*")) {
			LogUtils.warn("用户 " + user + " 没有可用的登录密码");
			return false;
		}
		String calc = crypt(psw, hash);
		if (calc == null) {
			return false;
		}
		return MessageDigest.isEqual(calc.getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
	}

	/** 用户的密码hash: /etc/shadow 第2列，/etc/passwd 中不是 x 时取 passwd 的 */
	static String getPasswordHash(String user) {
		String hash = readPasswordField("/etc/shadow", user);
		if (hash == null) {
			hash = readPasswordField("/etc/passwd", user);
			if ("x".equals(hash)) {
				LogUtils.warn("无法读取用户 " + user + " 的密码(/etc/shadow)");
				return null;
			}
		}
		return hash;
	}

	static String readPasswordField(String file, String user) {
		File f = new File(file);
		if (!f.canRead()) {
			return null;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] items = line.split(":", -1);
				if (items.length > 1 && items[0].equals(user)) {
					return items[1];
				}
			}
		} catch (IOException e) {
			LogUtils.warn("读取 " + file + " 失败:" + e.getMessage());
		}
		return null;
	}

	/** 按 hash 的方式(系统 crypt(3), 通过perl)计算密码的结果 */
	static String crypt(String psw, String setting) {
		return systemCrypt(psw.getBytes(StandardCharsets.UTF_8), setting);
	}

	/** 调用系统 crypt(3)(通过perl)，密码和salt经标准输入传入 */
	static String systemCrypt(byte[] key, String setting) {
		Process p = null;
		try {
			p = new ProcessBuilder("perl", "-e",
					"my $s = <STDIN>; chomp $s; local $/; my $p = <STDIN>; $p = '' unless defined $p; print crypt($p, $s);")
							.redirectErrorStream(true).start();
			OutputStream pout = p.getOutputStream();
			pout.write(setting.getBytes(StandardCharsets.UTF_8));
			pout.write('\n');
			pout.write(key);
			pout.close();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			try (InputStream pin = p.getInputStream()) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = pin.read(buf)) >= 0) {
					res.write(buf, 0, len);
				}
			}
			if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
				LogUtils.warn("不支持的密码加密方式, 无法验证密码");
				return null;
			}
			return res.toString(StandardCharsets.UTF_8.name()).trim();
		} catch (IOException | InterruptedException e) {
			LogUtils.warn("不支持的密码加密方式, 无法验证密码:" + e.getMessage());
			return null;
		} finally {
			if (p != null && p.isAlive()) {
				p.destroyForcibly();
			}
		}
	}

	// ------------------------------------------------------------ 工具

	static void destroy(Process p) {
		p.descendants().forEach(ProcessHandle::destroyForcibly);
		p.destroyForcibly();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
