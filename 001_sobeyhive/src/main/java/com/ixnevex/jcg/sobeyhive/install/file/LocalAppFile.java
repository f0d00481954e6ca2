package com.ixnevex.jcg.sobeyhive.install.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地文件操作对象
 * 安装源为本地目录时的文件对象
 *
 */
public class LocalAppFile extends SrcAppFile {
	final File file;

	public LocalAppFile(String path) {
		this(new File(path));
	}

	public LocalAppFile(File file) {
		this.file = file;
	}

	@Override
	public boolean exists() throws IOException {
		return file.exists();
	}

	@Override
	public List<SrcAppFile> listFiles(boolean isRecursive) throws IOException {
		List<SrcAppFile> res = new ArrayList<SrcAppFile>();
		listFiles(res, isRecursive);
		return res;
	}

	@Override
	public void listFiles(List<SrcAppFile> list, boolean isRecursive) throws IOException {
		File[] subFiles = file.listFiles();
		if (subFiles == null) {
			return;
		}
		Arrays.sort(subFiles);
		for (File sub : subFiles) {
			LocalAppFile f = new LocalAppFile(sub);
			list.add(f);
			if (isRecursive && sub.isDirectory()) {
				f.listFiles(list, isRecursive);
			}
		}
	}

	@Override
	public boolean isDirectory() throws IOException {
		return file.isDirectory();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getParent() {
		return file.getParent();
	}

	@Override
	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	@Override
	public String getCanonicalPath() throws IOException {
		return file.getCanonicalPath();
	}

	/**
	 * 本地文件直接使用，文件存在md5校验文件时进行校验
	 */
	@Override
	public File getLocalFile() throws IOException {
		if (file.isFile() && !checkMd5sum(file)) {
			throw new IOException("文件校验失败:" + file.getCanonicalPath());
		}
		return file;
	}
}
