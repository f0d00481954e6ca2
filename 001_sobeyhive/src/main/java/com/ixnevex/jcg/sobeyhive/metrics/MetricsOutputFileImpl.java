/*
 * Appends metric records as one JSON line each to per-key log files, one file per key and day
 * under outputPath/<key>/<key>.log.<dayno>. init() makes sure the output directory exists. write()
 * takes a cached writer from getOutput(), which opens the file, reopens it after errors and rolls
 * it over on a day change, and then serializes each record. Writers are flushed every flushSize
 * records per key, on the interval flush() and on close().
 */
package com.ixnevex.jcg.sobeyhive.metrics;

import com.ixnevex.jcg.sobeyhive.install.DaemonMaster;
import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.sobeyhive.install.zk.JsonZkSerializer;
import com.ixnevex.jcg.support.log4j.LogUtils;
import com.ixnevex.jcg.support.utils.Convert;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.I0Itec.zkclient.exception.ZkMarshallingError;

public class MetricsOutputFileImpl extends MetricsOutputImpl {

	MetricsOutputFileImpl(String name) {
		super(name);
	}

	String outputPath = MetricsConfig.getOutputUrl("file");

	@Override
	public void init() throws IOException {
		createDestDir();
	}

	void createDestDir() throws IOException {
		if (outputPath == null || outputPath.isEmpty())
			outputPath = DaemonMaster.master.deployExec.clusterConfig.appInstallLogsPath + "/installer/";
		File destDir = new File(outputPath);
		if (!destDir.exists()) {
			if (!destDir.mkdirs()) {
				throw new IOException("输出目录不存在，并且创建失败:" + outputPath);
			}
		} else if (!destDir.isDirectory()) {
			if (destDir.mkdirs()) {
				throw new IOException("输出目标不存在，但不是目录:" + outputPath);
			}
		}
	}

	Map<String, AtomicLong> fileMetrics = new HashMap<>();
	Map<String, BufferedWriter> fileOut = new HashMap<>();
	Map<String, Integer> fileDays = new HashMap<>();

	/**
	 * With force set, the cached writer is closed and dropped so that a fresh one is opened. Up to
	 * three open attempts are made, recreating the directory after each failure, and null is
	 * returned if all of them fail.
	 */
	BufferedWriter getOutput(String fileName, boolean force) {
		BufferedWriter out = fileOut.get(fileName);
		int retry = 0;
		int dayno = Convert.toInt(InstallConstant.getDayNo());
		String outputFile = outputPath + File.separator + fileName + File.separator + fileName + ".log." + dayno;
		if (force) {
			ToolUtil.close(out);
			fileOut.remove(fileName);
			fileDays.remove(fileName);
			out = null;
		}
		while (out == null && retry++ < 3) {
			try {
				out = SysConfig.openFile(outputFile, "utf8", true);
				fileOut.put(fileName, out);
				fileDays.put(fileName, dayno);
			} catch (IOException e) {
				LogUtils.error("打开输出文件失败：" + outputFile, e);
				try {
					createDestDir();
				} catch (IOException e1) {
				}
			}
		}
		// day changed: close the current file, purge files older than ten days, reopen
		if (out != null && dayno > fileDays.get(fileName)) {
			flush(out);
			ToolUtil.close(out);
			out = null;
			fileOut.remove(fileName);
			fileDays.remove(fileName);
			File dir = new File(outputFile).getParentFile();
			if (dir.exists()) {
				File[] children = dir.listFiles();
				long nowTime = System.currentTimeMillis();
				for (File file : children) {
					if (file.isFile()) {
						long modTime = file.lastModified();
						// 86400000 * 10 is ten days in milliseconds (864,000,000), which still
						// fits in an int.
						if (nowTime - modTime > 86400000 * 10) {
							file.delete();
						}
					}
				}
			}
			// The day entry was removed, so this call opens the new day's file and records the new
			// dayno, which ends the recursion.
			return getOutput(fileName, force);
		}
		return out;
	}

	@Override
	public void write(Map<String, List<Map<String, Object>>> records) {
		for (String fileName : records.keySet()) {
			BufferedWriter out = getOutput(fileName, false);
			if (out == null)
				continue;
			AtomicLong fcl = fileMetrics.get(fileName);
			if (fcl == null) {
				fcl = new AtomicLong(0);
				fileMetrics.put(fileName, fcl);
			}
			for (Map<String, Object> record : records.get(fileName)) {
				write(fileName, out, fcl, record);
			}
		}
	}

	/**
	 * Each record is counted in its key's counter; with flushSize 100, the writer is flushed after
	 * the 100th, 200th and later multiples.
	 */
	void write(String fileName, BufferedWriter out, AtomicLong fcl, Map<String, Object> record) {
		String cnt = null;
		try {
			cnt = JsonZkSerializer.serializes(record);
			if (cnt.indexOf("\n") > 0)
				cnt = cnt.replaceAll("\\n", "\\n");
			out.write(cnt);
			out.write("\n");
			fcl.incrementAndGet();
			if (fcl.get() % flushSize == 0) {
				flush(out);
			}
		} catch (ZkMarshallingError e) {
			LogUtils.error("输出" + fileName + "到文件失败：" + record, e);
		} catch (IOException e) {
			// On a write error the file is reopened by force and the record is written once more;
			// a second failure is only logged.
			out = getOutput(fileName, true);
			LogUtils.error("输出" + fileName + "到文件失败：" + record, e);
			if (out != null) {
				try {
					out.write(cnt);
					out.write("\n");
					fcl.incrementAndGet();
				} catch (IOException e1) {
					LogUtils.error("输出" + fileName + "到文件失败：" + record, e1);
				}
			}
		}
	}

	public void flush(BufferedWriter out) {
		try {
			out.flush();
		} catch (IOException e) {
			LogUtils.error("flush to file error:", e);
		}
	}

	@Override
	public void flush() {
		for (String fileName : fileOut.keySet()) {
			flush(fileOut.get(fileName));
		}
		flushTime = System.currentTimeMillis();
	}

	@Override
	public void close() {
		for (String fileName : fileOut.keySet()) {
			flush(fileOut.get(fileName));
			ToolUtil.close(fileOut.get(fileName));
		}
	}
}
