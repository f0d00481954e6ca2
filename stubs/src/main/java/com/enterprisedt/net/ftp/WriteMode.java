// Stand-in for edtFTPj's WriteMode (added in edtFTPj 2.x, absent from the 1.5.3 jar this project uses):
// how an upload or download treats an existing target file.
package com.enterprisedt.net.ftp;

public enum WriteMode {
	/** 覆盖已有文件 */
	OVERWRITE,
	/** 追加到已有文件末尾 */
	APPEND,
	/** 从已有文件长度处续传 */
	RESUME
}
