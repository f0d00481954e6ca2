/*
 * Moves and copies local files. A move renames in place when source and target share a parent
 * directory; otherwise it copies the bytes and then deletes the source. The String overloads only
 * wrap their arguments in File objects. Copy streams through a 64 KiB buffer and returns the byte
 * count.
 */
package com.ixnevex.jcg.sobeyhive.install.file;

import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

 /**
 * 文件操作工具类
   *
 */
public class FileAccess {
	  
	 public static boolean Move(String srcFile,String destFile){
		 return Move(new File(srcFile),new File(destFile));
	 }
	 public static boolean Move(File srcFile,String destFile){
		  File dir = new File(destFile);
		  return Move(srcFile, dir);
	 }
	 public static boolean Move(File srcFile,File destFile){
		   // When both files share a parent, the move is a plain rename and its boolean result is
		   // returned as is.
		   if(destFile.getParent().equals(srcFile.getParent())){
			   return srcFile.renameTo(destFile);
		   }
		   try {
			   Copy(srcFile, destFile);
			   // The source is deleted only after Copy returns without throwing.
			   srcFile.delete();
			   return true;
		   } catch (IOException e) {
		       LogUtils.error("Move "+srcFile+"=>> "+destFile,e);
			   return false;
		   }
	 }
	 public static long Copy(String oldfile,String newFile) throws IOException{
		    return Copy(new File(oldfile),new File(newFile));
	 }
	 
	 /**
	  * 复制底层文件，源文件不存在时返回-1
	  * @param oldfile
	  * @param newFile
	  * 目标文件已存在时直接覆盖
	  */
	 public static long Copy(File oldfile,File newFile) throws IOException { 
	     int byteread = 0; // 读取的字节数  
	     InputStream inStream = null; 
	     FileOutputStream fs = null;
	     try
	     {
	         // -1 marks a missing source and an empty file gives 0; a 100000-byte file is read as
	         // 65536 and then 34464 bytes, which returns 100000.
	         long bytesum = -1;
	         if (oldfile.exists()) { // 文件存在时 
	             bytesum = 0;
	             inStream = new FileInputStream(oldfile); // 读入原文件  
	             fs = new FileOutputStream(newFile);  
	             byte[] buffer = new byte[64 * 1024];  
	             while ( (byteread = inStream.read(buffer)) != -1) {  
		              bytesum += byteread; // 字节数 文件大小  
		              fs.write(buffer, 0, byteread);  
	             }
	           }
	           return bytesum; 
	    } finally {
	    	ToolUtil.close(inStream);
			ToolUtil.close(fs);
	    }
	} 
	 
}
