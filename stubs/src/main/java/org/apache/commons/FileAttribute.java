// Stand-in for the private file-transfer library's FileAttribute (not served by any registry):
// path, size and last-modified time of a remote file; equal when all three are equal.
package org.apache.commons;

public class FileAttribute {
	private String path;
	private long size;
	private long lastModifyTime;

	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	@Override
	public int hashCode() {
		int h = path == null ? 0 : path.hashCode();
		h = 31 * h + Long.hashCode(size);
		return 31 * h + Long.hashCode(lastModifyTime);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FileAttribute)) {
			return false;
		}
		FileAttribute o = (FileAttribute) obj;
		return size == o.size && lastModifyTime == o.lastModifyTime
				&& (path == null ? o.path == null : path.equals(o.path));
	}
}
