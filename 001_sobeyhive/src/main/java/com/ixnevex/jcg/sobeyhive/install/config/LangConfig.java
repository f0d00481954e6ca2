/*
 * Maps Chinese message text to localized variants, and also builds the per-class table it reads.
 * When the class loads, language_config.json is read from the classpath into clsLang, keyed by
 * class name, then code, giving {cn, en}. getMsg chooses an entry by SysConfig.getLangIndex(),
 * looking first in the lang map filled by pushMsg and pushLang, then in clsLang, and otherwise
 * returns the text it was given. main is a build step: it numbers each getMsg("text") call in
 * every source file, writes rewritten copies, and emits one LangInfo JSON per line, which is the
 * format readLangInfos reads back.
 */
package com.ixnevex.jcg.sobeyhive.install.config;

import com.ixnevex.jcg.sobeyhive.install.util.FileExpand;
import com.ixnevex.jcg.sobeyhive.install.util.ToolUtil;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LangConfig {

	/**
	 * Each array is stored whole under its first element, with one element per language index.
	 */
	public static Map<String, String[]> lang = new HashMap<String, String[]>();
	
	/**
	 * Only readLangInfos fills this map; the codes are the per-file numbers that parseJavaFiles
	 * assigns.
	 */
	public static Map<String,HashMap<Integer, String[]>> clsLang = new HashMap<String,HashMap<Integer, String[]>>();//key value
	static{ 
		readLangInfos();
	}
	
	public static String getMsg(String cnmsg){
		String[] msgs = lang.get(cnmsg);
		// Example: with a two-element array, index 1 returns the second element, while index 2 is
		// out of range and falls through to return cnmsg unchanged.
		if(msgs != null && msgs.length > 0){
			int lindex = SysConfig.getLangIndex();
		    if(msgs.length > lindex)
		       return msgs[lindex];
		}
		return cnmsg;
	}
	public static void readLangInfos(){
		clsLang.clear();
		BufferedReader in = null;
		try {
			String path = LangConfig.class.getPackage().getName().replaceAll("\\.", "/") + "/language_config.json";
			// The resource is opened twice: FileExpand.parseFileCode gets one stream, with "utf-8"
			// as its second argument, to choose the charset, and the other stream is read as text
			// with that charset.
			InputStream langStream = ClassLoader.getSystemResourceAsStream(path);
			InputStream codeStream = ClassLoader.getSystemResourceAsStream(path);
			in = new BufferedReader(new InputStreamReader(langStream,FileExpand.parseFileCode(codeStream, "utf-8")));
		 
			String line = null;
			 while((line = in.readLine()) != null){
				 if(line.trim().isEmpty())
					 continue;
				 // A line that does not start with '{' has exactly one leading character removed
				 // before it is parsed.
				 if(line.charAt(0) != '{'){
					 line = line.substring(1);
				 }
				 LangInfo info = LangInfo.parseFromJson(line.trim());
				 // A line that fails to parse is logged and skipped, so one bad line does not stop
				 // the rest from loading.
				 if(info == null)
				 {
					 LogUtils.warn("parse lang config error:"+line);
					 continue;
				 }
				 HashMap<Integer, String[]> clsang =  clsLang.get(info.clsName);
				 if(clsang == null){
					 clsang = new HashMap<Integer, String[]>();
					 clsLang.put(info.clsName, clsang);
				 }
				 // Only cn and en are kept, and a later line with the same class and code replaces
				 // the earlier one.
				 clsang.put(info.code, new String[]{info.cn,info.en});
			}
			in.close();
			in = null;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(in != null)
				   in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static String getMsg(String cnmsg,int code){
		String[] msgs = lang.get(cnmsg);
		int lindex = SysConfig.getLangIndex();
		if(msgs != null && msgs.length > 0){
		   if(msgs.length > lindex){
			  return msgs[lindex];
		   }
		}
		//先从本地国际化数据中查询
	
		String clsName = ToolUtil.getCallClassName(1);
		// A name such as "a.B$1" is cut to "a.B", so inner and anonymous classes share their outer
		// class's table, which parseJavaFiles names after the source file.
		if(clsName.indexOf("$") > 0){
			clsName = clsName.substring(0, clsName.indexOf("$"));
		}
		HashMap<Integer, String[]> clslang =clsLang.get(clsName);
		if(clslang != null){
			String[] msg = clslang.get(code);
			// The stored Chinese text must equal cnmsg; if the literal changed after numbering,
			// the entry is ignored and cnmsg is returned.
			if(msg != null && msg.length > 0 && msg[0].equals(cnmsg)){
				if(msg.length > lindex){
					return msg[lindex];
				}
			}
		}
		
		return cnmsg;	
	}
	
	/**
	 * A later push with the same first element replaces the earlier array.
	 */
	public static synchronized void pushMsg(String... langs){
		if(langs != null && langs.length > 0)
		   lang.put(langs[0], langs);
	}
	
	public static synchronized void pushLang(String clsName,String code,String... langs){
		if(langs != null && langs.length > 0)
		   lang.put(langs[0], langs);
	}
	
	public static void main(String[] args) throws Exception{
		String srcDir = "D:\\work\\Workspaces\\installer\\src\\main\\java";  
		String destDir = "D:\\work\\Workspaces\\installer\\src\\main\\java\\"+LangConfig.class.getPackage().getName().replaceAll("\\.", "\\"+File.separator);
		String destFile = destDir + File.separator+"language_config.json";
		System.out.println(destFile);
		List<File> listFiles = new ArrayList<File>();
		getDirJavaFiles(srcDir, listFiles);
		//解析ＪＡＶＡ文件，获取语言信息
	   List<LangInfo> langInfos = new ArrayList<LangInfo>();
	    for(File file:listFiles){
	    	System.out.println(file.getAbsolutePath());
	    	List<LangInfo> flang = parseJavaFiles(file);
	    	if(! flang.isEmpty()){
	    		langInfos.addAll(flang);;
	    		for(LangInfo langInfo:flang){
	    			System.out.println(langInfo.toString());
	    		}
	    	}
	    }
	    if(!langInfos.isEmpty()){
	    	writeLangFile(destFile,langInfos);
	    }
	}
	/**
	 * Writes one JSON object per line in UTF-8 and replaces any existing file; readLangInfos reads
	 * exactly this line-per-object layout.
	 */
	static void writeLangFile(String destFile,List<LangInfo> langInfos) throws IOException{
		if(langInfos == null || langInfos.isEmpty())
			return;
		BufferedWriter out = null;
		try {
			
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile),"utf-8"));
		
			for(LangInfo langInfo:langInfos){
				out.write(langInfo.toString());
				out.write("\n");
			}
			out.close();
			out = null;
		}finally{
			if(out != null)
			  out.close();
		}
	}
	
	private static  String getFileClsName(File file){
		String fileName = file.getAbsolutePath();
		fileName = fileName.substring(0, fileName.lastIndexOf(".java"));
		String srcDir = "D:\\work\\Workspaces\\installer\\src\\main\\java\\"; 
		// Removes the ".java" suffix and the source root, then turns separators into dots, so
		// root\com\x\Foo.java becomes com.x.Foo.
		fileName = fileName.replace(srcDir, "").replaceAll("\\"+File.separator, ".");
		return fileName;
	}
	/////////////////////正则表达式模式//////////////////////////
	
	static List<LangInfo> parseJavaFiles(File file) throws IOException{
		Pattern langPatt = Pattern.compile("LangConfig.getMsg\\(\\\"(.*?)\\\"\\)");
		// Each langPatt match is also tested against this pattern; a match that already carries a
		// ",digits" argument is skipped and left unnumbered.
		Pattern nolangPatt = Pattern.compile("LangConfig.getMsg\\(\\\"(.*?)\\\"(,\\d+)\\)");
		List<LangInfo> res = new ArrayList<LangInfo>();
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			String clsName = getFileClsName(file);
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
			String line = null;
			int lines = 0;
			
			// The rewritten copy goes into a mirror tree under the parent of the source root, with
			// directories created as needed, so the source file itself is not overwritten.
			String destFile = file.getAbsolutePath().replace("D:\\work\\Workspaces\\installer\\src\\main\\java\\", 
					"D:\\work\\Workspaces\\installer\\src\\main\\");
			File dfile = new File(destFile).getParentFile();
			if(!dfile.exists())
				dfile.mkdirs();
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile),"utf-8"));
			while((line = in.readLine()) != null){
				lines++;
				if(line.indexOf("LangConfig.getMsg") > 0){
					System.out.println(line);
				}
				String newLine = line;
				Matcher m = langPatt.matcher(line);
				while(m.find()){
					String fullMatch = m.group();
					Matcher m1 = nolangPatt.matcher(fullMatch);
					if(m1.find()){
						continue;
					}
					String cn = m.group(1);
					LangInfo info = new LangInfo();
					res.add(info);
					info.clsName = clsName;
					// The code is the running count for this file, so calls are numbered 1, 2, 3
					// in order of appearance, and the third becomes getMsg("text",3).
					info.code = res.size();
					info.cn = cn;
					info.line = lines;
					newLine = newLine.replace("LangConfig.getMsg(\""+cn+"\")", "LangConfig.getMsg(\""+cn+"\","+info.code+")");
				}
				out.write(newLine);
				out.write("\n");
			}
			in.close();
			in = null;
			out.close();
			out = null;
		} finally{
			if(in != null)
			   in.close();
		}
		return res;
	}
	
	static class LangInfo implements Serializable{
		private static final long serialVersionUID = 2981915089538070737L;
		public String clsName;//类名
		public int line;
		public int code;//key值
		public String cn="";//中文信息   
		public String en="";//英文信息
		
		/**
		 * On a parse failure the error is logged and null is returned, which readLangInfos skips.
		 */
		public static LangInfo parseFromJson(String json){
			try {
				return InstallConstant.objectMapper.readValue(json, LangInfo.class);
			} catch (IOException e) {
				LogUtils.error(e.getMessage());
			}
			return null;
		}
		@Override
		public String toString(){
			try {
				return InstallConstant.objectMapper.writeValueAsString(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
	}
	/**
	 * Recurses into subdirectories but leaves out LangConfig.java itself; a missing root adds
	 * nothing.
	 */
	static void getDirJavaFiles(String path, List<File> res){
		File rootDir = new File(path);
		if(rootDir.exists()){
			for(File file:rootDir.listFiles()){
				if(file.isDirectory()){
					getDirJavaFiles(file.getAbsolutePath(), res);
				}else if(file.getName().endsWith(".java") && !file.getName().equals("LangConfig.java")){
					res.add(file);
				}
			}
		}
	}
}
