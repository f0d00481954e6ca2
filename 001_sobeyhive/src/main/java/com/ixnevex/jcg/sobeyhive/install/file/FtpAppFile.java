/*
 * Represents a remote file reached over FTP or SFTP, where the protocol decides which client
 * FtpUtils.getFtpClient builds. Each public query opens its own client and closes it in finally,
 * ignoring close errors. The overloads that take an IFileTransfer reuse the caller's connection,
 * so a recursive listing, or a download together with its checksum files, runs over one session.
 * getLocalFile downloads into the temp directory, records the result in the inherited localCache
 * by canonical path, and keeps it only when checkMd5sum passes.
 */
package com.ixnevex.jcg.sobeyhive.install.file;

import com.enterprisedt.net.ftp.FTPException;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.config.SysConfig;
import com.ixnevex.jcg.sobeyhive.install.ssh.FtpUtils;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.IFileTransfer;
import org.apache.commons.lang.StringUtils;

 /**
 * ftp文件操作对象
   * 通过ftp或sftp获取的文件对象
   *
 */
public class FtpAppFile extends RemoteAppFile {
	   final String hostKey;
	  public FtpAppFile(String protocol,String host,int port,String user,String pass,String path) throws IOException{
		  super(protocol, host, port, user, pass, path);
		  hostKey = protocol+"://"+ 
		  ((user != null && pass != null && !user.equals("") && !pass.equals("")) ? 
		   ( user+":"+pass+"@" ) : "")+
	        host+":"+port;
	  }

	// 日志中使用的主机标识，不含用户名和密码
	private String logHost(){
		return protocol+"://"+host+":"+port;
	}

	@Override
	public boolean exists() throws IOException {
		  IFileTransfer ftp = null;
		  boolean exists=false;
		try {
			ftp = FtpUtils.getFtpClient(this.host, this.user, this.pass, this.port,protocol.equals("sftp"));
		     exists = ftp.exist(this.path);
		} catch(Exception e) {
			LogUtils.error(LangConfig.getMsg("目录:",1)+path+" exists "+LangConfig.getMsg("异常：",2)+logHost(),e); 
			// An IOException keeps its type, and anything else is wrapped, so callers only ever
			// see IOException.
			if(e instanceof IOException)
			   throw (IOException)e;
			else throw new IOException(e);
		}finally{
			try {
				if(ftp != null)
				    ftp.close();
			} catch (FTPException e) { 
			}
		}
		return exists;
	}

	@Override
	public List<SrcAppFile> listFiles(boolean subDir) throws IOException{
		List<SrcAppFile> res = null;
		IFileTransfer ftp  = null;
		try {
			ftp = FtpUtils.getFtpClient(host, user, pass, port,protocol.equals("sftp"));
			res =   listFiles(subDir,ftp);
		}  catch(Exception e) {
			LogUtils.error(LangConfig.getMsg("目录:",3)+path+" listFiles "+LangConfig.getMsg("异常：",4)+logHost(),e);
			if(e instanceof IOException)
				   throw (IOException)e;
		     throw new IOException(e);
		}  finally {
			try {
				if(ftp != null)
		      ftp.close();
			} catch (FTPException e) {
			}
		}
		return res;
	}

	@Override
	public void listFiles(List<SrcAppFile> resFiles,boolean subDir) throws IOException {
		 IFileTransfer ftp  = null; 
		try {
			ftp = FtpUtils.getFtpClient(host, user, pass, port,protocol.equals("sftp"));
			listFiles(resFiles,subDir,ftp);
		}  catch(Exception e){
			LogUtils.error(LangConfig.getMsg("目录:",5)+path+" listFiles "+LangConfig.getMsg("异常：",6)+logHost(),e);
		    // Unlike the other overloads, this one wraps every failure in a new IOException, even
		    // one that is already an IOException.
		    throw new IOException(e);
		}  finally {
			try {
				if(ftp != null)
				ftp.close();
			} catch (FTPException e) {
			}
		}
	}
	
	
	public List<SrcAppFile> listFiles(boolean subDir,IFileTransfer ftp) throws Exception {
		List<SrcAppFile> sfile = new ArrayList<SrcAppFile>();
		listFiles(sfile, subDir, ftp);
		return sfile;
	}
	public void listFiles(List<SrcAppFile> resFiles,boolean subDir,IFileTransfer ftp) throws Exception{
		// 获取当前目录下的所有文件
		String[] subFiles = ftp.directoryList(new String[] { path },false, true);
		System.out.println(StringUtils.join(subFiles, "\n"));
		for (int i = 0; i < subFiles.length; i++) {
		    // Each child is resolved from hostKey followed by the listed entry, and the result is
		    // cast to FtpAppFile.
		    FtpAppFile f = (FtpAppFile) RemoteAppFile.getRemote(hostKey + subFiles[i]);
			resFiles.add(f);
			// The recursion passes along the same client and result list, so the whole tree is
			// collected depth-first in one session.
			if(f.isDirectory(ftp) && subDir){
				f.listFiles(resFiles,subDir,ftp);
			}
		}
	}
	@Override
	public boolean isDirectory() throws IOException {
		  IFileTransfer ftp  = null; 
		  boolean isDir = false;
		 try {
			   ftp = FtpUtils.getFtpClient(host, user, pass, port,protocol.equals("sftp"));
			   // Any path the client does not report as a file is treated as a directory.
			   isDir = !ftp.isFile(path);
		}  catch(Exception e) {
			LogUtils.error(path+" isDirectory "+LangConfig.getMsg("异常：",7)+logHost(),e);	
			if(e instanceof IOException)
			   throw (IOException)e;
		     throw new IOException(e);
		}  finally{
			try {
				if(ftp != null)
			    ftp.close();
			} catch (FTPException e) { 
			}
		}
		return isDir;
	}
	
	public boolean isDirectory(IFileTransfer ftp) throws IOException{
		boolean isDir = false;
		try {
			   isDir = !ftp.isFile(path);
		}  catch(Exception e) {
			LogUtils.error(path+" isDirectory "+LangConfig.getMsg("异常：",8)+logHost(),e);	
			if(e instanceof IOException)
			   throw (IOException)e;
		     throw new IOException(e);
		}
		return isDir;
	}

	@Override
	public String getName() {
		 return new File(path).getName();
	}

	@Override
	public String getParent() {
		 // Separators from java.io.File are turned back into "/", so the parent stays a
		 // remote-style path.
		 return new File(path).getParent().replaceAll("\\"+File.separator, "/");
	}
    @Override
	public String getAbsolutePath() {
		return hostKey+path;
	}
    /**
     * 获取规范化的文件URI路径
     */
   @Override
   public String getCanonicalPath() throws IOException{
	   String lp = new File(path).getCanonicalPath();
	   // On Windows, canonicalizing adds a drive prefix and backslashes, so everything up to ':'
	   // is dropped and '\' becomes '/'. For example, "/a/../b" becomes "C:\b", then "/b", giving
	   // hostKey + "/b".
	   if(File.separator.equals("\\")){
		   lp = lp.substring(lp.indexOf(":") + 1).replaceAll("\\\\", "/");
	   }
	   
	   return hostKey + lp;
   }
    /**
     * 下载文件或目录到本地临时目录
     * @param ftp
     */
 	public File getLocalFile(IFileTransfer ftp) throws IOException {
 		 // localCaheDir is reset on every call, so downloads always go to the current
 		 // SysConfig.getTempDir(). checkMd5sum writes into this same directory, so this method
 		 // must run before it.
 		 localCaheDir = null;
		 if(localCaheDir == null){
			 localCaheDir = SysConfig.getTempDir();
		 }
		 String localFile = localCaheDir+File.separator+getName();
		 LogUtils.info("ftp downloading "+path+"==>"+localFile);
		 // A directory is downloaded whole; a single file uses downloadOverwriteFile, and a false
		 // result from it becomes an IOException.
		 if(isDirectory(ftp)){
			 ftp.downloadFolder(localFile, path,null);
		 }else{
			 Map<String, Object> param = new HashMap<String, Object>();
			 param.put("localfile", localFile);
			 param.put("remotefile", path);
			 boolean down = ftp.downloadOverwriteFile(param);
			 if(!down)
 			   throw new IOException(LangConfig.getMsg("下载文件失败： ",9)+path+"==>"+localFile); 
 		 }
		 // The entry is keyed by canonical path, which is the key getLocalFile() checks before it
		 // opens a connection.
		 localCache.put(getCanonicalPath(), localFile);
 		 return new File(localFile);
 	 }
 	@Override
 	public File getLocalFile() throws IOException {
 		 // Locking on localCache lets only one caller download at a time, and a cache hit returns
 		 // the recorded path without connecting.
 		 synchronized(localCache){
 			 if(localCache.containsKey(getCanonicalPath())){
 				 return new File(localCache.get(getCanonicalPath()));
 			 }
 			 IFileTransfer ftp  = null;
 			try {
 			 //获取ftp客户端对象
 			   ftp = FtpUtils.getFtpClient(host, user, pass, port,protocol.equals("sftp"));
 			   File file = this.getLocalFile(ftp);
 			   //校验md5sum
 			   if(!checkMd5sum(ftp, file))
 				   throw new IOException(LangConfig.getMsg("文件校验失败:",10)+file.getCanonicalPath());
 			   return file;
 			}  catch(Exception e) {
 				// The entry added by getLocalFile(ftp) is removed on any failure, including a
 				// checksum mismatch, so the next call downloads the file again.
 				localCache.remove(getCanonicalPath());
 				LogUtils.error(LangConfig.getMsg("目录:",11)+path+" exists "+LangConfig.getMsg("异常：",12)+logHost(),e); 
 				if(e instanceof IOException)
				   throw (IOException)e;
 				else throw new IOException(e);
 			}finally{
 				try {
 					if(ftp != null)
 				    ftp.close();
 				} catch (FTPException e) {
 					
 				}
 			}
 			
 		 }
 	}
 	
 	/**
 	 * 校验md5sum
 	 * @param ftp
 	 * @param localFile
 	 * @return
 	 */
 	public boolean checkMd5sum(IFileTransfer ftp,File localFile) throws Exception{
 	    // Lists the parent directory and downloads every entry ending in ".md5" into localCaheDir,
 	    // overwriting earlier copies; the inherited checkMd5sum(File) then does the comparison.
 	    String[] files =	ftp.directoryList(new String[]{this.getParent()}, false, false);
 	    for(String chFile:files){
 	    	//找出md5校验文件
 	    	if(chFile.endsWith(".md5")){
 	    		String _localFile = this.localCaheDir+File.separator+new File(chFile).getName();
 	    		  LogUtils.info("ftp downloading "+chFile+" ==>"+_localFile);
 	    		 //同步下载文件
 				 Map<String, Object> param = new HashMap<String, Object>();
 				 param.put("localfile", _localFile);
 				 param.put("remotefile", chFile);
 				 boolean down = ftp.downloadOverwriteFile(param);
 				 if(!down)
 	 			   throw new IOException(LangConfig.getMsg("下载文件失败： ",13)+chFile+"==>"+_localFile); 
 	 		 }
 	    	
 	    }
 	    return checkMd5sum(localFile);
 	}
 	  
}
