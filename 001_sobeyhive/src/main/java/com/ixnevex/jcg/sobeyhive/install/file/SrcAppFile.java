/*
 * Picks a local or remote file object from a path string and declares the file operations the
 * subclasses provide. It also checks a local file against .md5 listings in the same directory.
 * Successful checks are remembered in a static map keyed by canonical path, so unchanged files are
 * not hashed again.
 */
package com.ixnevex.jcg.sobeyhive.install.file;

import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.util.MD5Hash;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SrcAppFile {
	
	/**
	 * Maps a canonical path to the lastModified value the file had when it last passed
	 * checkMd5sum; every instance shares it.
	 */
	static Map<String,Long> fileMd5Flag = new HashMap<String,Long>();
	
	SrcAppFile() {}
	
	public static SrcAppFile getSrcAppFile(String path) throws IOException{
		if(path == null) return null;
		if(path.startsWith("sftp://") || path.startsWith("ftp://")){
			return RemoteAppFile.getRemote(path);
		}
		
		// A path that neither starts with "/" nor contains ":" is taken relative to the installer
		// home and canonicalized, so "pkg/app.tgz" becomes "<installHome>/pkg/app.tgz". Paths with
		// ":" are kept as given.
		if (!path.startsWith("/") && path.indexOf(":")==-1) {
			path = SysConfig.getInstallHome() + File.separator + path;
			File file = new File(path);
			path = file.getCanonicalPath();
		}
		return new LocalAppFile(path);
	}

	public abstract boolean exists() throws IOException;
	public List<SrcAppFile> listFiles() throws IOException{
		return listFiles(false);
	}
	public abstract List<SrcAppFile> listFiles(boolean isRecursive) throws IOException;
	public abstract void listFiles(List<SrcAppFile> list,boolean isRecursive) throws IOException;
	public abstract boolean isDirectory()throws IOException;
	
	public abstract String getName();
	public abstract String getParent();
	public abstract String getAbsolutePath();
	public abstract String getCanonicalPath()throws IOException;
	
	public abstract File getLocalFile() throws IOException;

	public String toString() {
		try {
			return getCanonicalPath()+"\n";
		} catch (IOException e) {
			LogUtils.error("SrcAppFile.toString", e);
			e.printStackTrace();
		}
		return "";
	}
	
	public boolean checkMd5sum(File file)throws IOException {
		String caPath = file.getCanonicalPath();
		LogUtils.info("md5 check "+caPath);
		// A file whose modification time equals the one stored at its last successful check is not
		// hashed again; any later change forces a new check.
		if(fileMd5Flag.containsKey(caPath) && (Long)fileMd5Flag.get(caPath)==file.lastModified()){
			return true;
		}
		Map<String,String> md5s = new HashMap<String,String>();
		if(file.isFile() && file.getParentFile()!=null){
			File[] md5Files = file.getParentFile().listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					if(name.endsWith(".md5")){
						return true;
					}
					return false;}});
			if(md5Files!=null && md5Files.length>0){
				for(File cfile : md5Files){
					BufferedReader r = new BufferedReader(new FileReader(cfile));
					String line = null;
					while((line = r.readLine())!=null){
						// Lines must look like "<hash>  <name>" with two spaces. A bad line throws
						// only in a listing whose name begins with the checked file's name; in any
						// other listing the rest of that listing is skipped. Later listings
						// overwrite earlier entries for the same name.
						if(line.indexOf("  ")>=0){
							String tmp[] = line.split("  ",2);
							md5s.put(tmp[1], tmp[0]);
						}else{
							if(cfile.getName().startsWith(file.getName())){
								r.close();
								throw new IOException("md5 file:"+cfile.getCanonicalPath()+" format error");
							}else{
								LogUtils.warn("md5 file:"+cfile.getCanonicalPath()+" format error skip");
								break;
							}
						}
					}
					r.close();
				}
				
				// A file named in no listing passes, as do non-files and directories without
				// listings. A listed file passes when its hex digest matches the recorded one as
				// is, upper-cased or lower-cased.
				if(md5s.containsKey(file.getName())){
					String md5 = MD5Hash.md5Hex(new FileInputStream(file));
					boolean res = (md5.equals(md5s.get(file.getName())) ||
							md5.toUpperCase().equals(md5s.get(file.getName())) ||
							md5.toLowerCase().equals(md5s.get(file.getName())));
					if(res){
						fileMd5Flag.put(caPath, file.lastModified());
					}
					return res;
				}else{
					return true;
				}
			}
		}
		return true;
	}

}
