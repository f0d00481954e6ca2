package com.ixnevex.jcg.support.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/**
	 * 复制文件,目标文件存在时覆盖,目标目录不存在时自动创建
	 */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		if (!srcFile.isFile()) {
			throw new IOException("源文件不存在:" + srcFile.getAbsolutePath());
		}
		if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
			return;
		}
		File parent = destFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("无法创建目录:" + parent.getAbsolutePath());
		}
		Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}
}
