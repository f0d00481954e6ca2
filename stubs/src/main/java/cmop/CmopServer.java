package cmop;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the CMOP IaaS HTTP API that CmopImpl (elastic.iaas.class) calls: a loopback HTTP server answering
 * POST .../WorkStation/{GetToken, GetWorkstationLists, AddWorkStation, GetTaskStatus, GetStatus, OperateWorkStation}
 * with JSON, echoing each request's requestId. Its workstations (VMs) are kept in memory; the machines it hands out
 * as new VMs are the hosts given on the command line (test hosts: loopback address and root password).
 * AddWorkStation takes a free host, OperateWorkStation start/stop turns a workstation running/stopped (a stopped one
 * stays the tenant's and is started again by the next apply); tasks end at once.
 *
 * Usage: CmopServer PORT LOGINNAME:PASSWORD IP:ROOTPASS...
 */
public class CmopServer {
	static final ObjectMapper json = new ObjectMapper();

	final String loginname, password;
	/** 还没分出去的主机 ip:rootPass */
	final LinkedList<String[]> freeHosts = new LinkedList<String[]>();
	final Map<String, String> tokens = new HashMap<String, String>();
	/** ecsCode -> 虚拟机 */
	final Map<String, Map<String, Object>> workstations = new LinkedHashMap<String, Map<String, Object>>();
	/** taskId -> 任务信息 */
	final Map<String, Map<String, Object>> tasks = new HashMap<String, Map<String, Object>>();
	HttpServer server;

	public CmopServer(String loginname, String password, List<String> hosts) {
		this.loginname = loginname;
		this.password = password;
		for (String h : hosts) {
			int i = h.indexOf(':');
			freeHosts.add(new String[] { h.substring(0, i), h.substring(i + 1) });
		}
	}

	public CmopServer start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(buf);
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> req = buf.size() == 0 ? new HashMap<String, Object>() : json.readValue(buf.toByteArray(), Map.class);
			res.put("requestId", req.get("requestId"));
			String path = ex.getRequestURI().getPath();
			String op = path.substring(path.lastIndexOf('/') + 1);
			if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("WorkStation/" + op)) {
				answer(ex, 404, res, "1", "not found: " + ex.getRequestMethod() + " " + path);
				return;
			}
			synchronized (this) {
				if (op.equals("GetToken")) {
					if (!loginname.equals(req.get("loginname")) || !password.equals(req.get("password"))) {
						answer(ex, 200, res, "1", "wrong loginname or password");
						return;
					}
					String token = UUID.randomUUID().toString();
					tokens.put(token, loginname);
					res.put("token", token);
				} else if (!tokens.containsKey("" + req.get("token"))) {
					answer(ex, 200, res, "1", "token invalid");
					return;
				} else if (op.equals("GetWorkstationLists")) {
					List<Object> list = new ArrayList<Object>();
					for (Map<String, Object> ws : workstations.values()) {
						if (("" + req.get("vendorCode")).equals(ws.get("vendorCode"))) {
							list.add(ws);
						}
					}
					res.put("workstationLists", list);
				} else if (op.equals("AddWorkStation")) {
					Map<String, Object> task = newTask(req);
					if (freeHosts.isEmpty()) {
						task.put("status", "1");
						task.put("exception", "no free host for a new workstation");
					} else {
						String[] host = freeHosts.removeFirst();
						Map<String, Object> ws = new LinkedHashMap<String, Object>();
						String ecsCode = "ecs-" + UUID.randomUUID().toString().substring(0, 8);
						ws.put("ecsCode", ecsCode);
						ws.put("vendorCode", req.get("vendorCode"));
						ws.put("imageCode", req.get("imageCode"));
						ws.put("instanceTypeCode", req.get("instanceTypeCode"));
						ws.put("deviceStatus", "running");
						ws.put("username", "root");
						ws.put("password", host[1]);
						Map<String, Object> nic = new LinkedHashMap<String, Object>();
						nic.put("ip", host[0]);
						nic.put("isdefault", "1");
						List<Object> nics = new ArrayList<Object>();
						nics.add(nic);
						ws.put("netCardInfo", nics);
						workstations.put(ecsCode, ws);
						task.putAll(ws);
						task.put("status", "0");
						System.out.println("CMOP: new workstation " + ecsCode + " on " + host[0]);
					}
					res.put("taskId", task.get("taskId"));
				} else if (op.equals("GetTaskStatus")) {
					Map<String, Object> task = tasks.get("" + req.get("taskId"));
					if (task == null) {
						answer(ex, 200, res, "1", "no task " + req.get("taskId"));
						return;
					}
					res.put("taskInfo", task);
				} else if (op.equals("GetStatus")) {
					Map<String, Object> ws = workstations.get("" + req.get("ecsCode"));
					if (ws == null) {
						answer(ex, 200, res, "1", "no workstation " + req.get("ecsCode"));
						return;
					}
					res.put("deviceStatus", ws.get("deviceStatus"));
				} else if (op.equals("OperateWorkStation")) {
					Map<String, Object> ws = workstations.get("" + req.get("ecsCode"));
					String action = "" + req.get("action");
					if (ws == null || !action.equals("start") && !action.equals("stop")) {
						answer(ex, 200, res, "1", "no workstation " + req.get("ecsCode") + " or action " + action);
						return;
					}
					ws.put("deviceStatus", action.equals("start") ? "running" : "stopped");
					Map<String, Object> task = newTask(req);
					task.put("ecsCode", ws.get("ecsCode"));
					task.put("status", "0");
					res.put("taskId", task.get("taskId"));
					System.out.println("CMOP: " + action + " " + ws.get("ecsCode"));
				} else {
					answer(ex, 404, res, "1", "unknown operation " + op);
					return;
				}
			}
			answer(ex, 200, res, "0", "success");
		} catch (Throwable e) {
			try {
				answer(ex, 500, res, "1", "" + e);
			} catch (Throwable e1) {
			}
		}
	}

	Map<String, Object> newTask(Map<String, Object> req) {
		Map<String, Object> task = new LinkedHashMap<String, Object>();
		task.put("taskId", UUID.randomUUID().toString());
		task.put("requestId", req.get("requestId"));
		tasks.put("" + task.get("taskId"), task);
		return task;
	}

	static void answer(HttpExchange ex, int status, Map<String, Object> res, String code, String msg) throws Exception {
		res.put("code", code);
		res.put("msg", msg);
		byte[] body = json.writeValueAsBytes(res);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || args[1].indexOf(':') < 0) {
			System.err.println("usage: CmopServer PORT LOGINNAME:PASSWORD IP:ROOTPASS...");
			System.exit(2);
		}
		List<String> hosts = new ArrayList<String>();
		for (int i = 2; i < args.length; i++) {
			hosts.add(args[i]);
		}
		int i = args[1].indexOf(':');
		new CmopServer(args[1].substring(0, i), args[1].substring(i + 1), hosts).start(Integer.parseInt(args[0]));
		System.out.println("CMOP stand-in on 127.0.0.1:" + args[0] + ", free hosts " + hosts.size());
	}
}
