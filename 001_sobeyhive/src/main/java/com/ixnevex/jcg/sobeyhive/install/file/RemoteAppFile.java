/*
 * Turns an ftp or sftp URL into a remote file object: getRemote splits the URL into protocol,
 * credentials, host, port and path, fills in defaults, and builds the concrete subclass. The
 * constructor only stores those parts for subclasses to use.
 */
package com.ixnevex.jcg.sobeyhive.install.file;

import com.ixnevex.jcg.support.utils.Convert;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RemoteAppFile  extends SrcAppFile {
	
	public static String localCaheDir = null;
	public static Map<String,String> localCache = new HashMap<String,String>();

	
	String protocol;
	String host;
	int port;
	String user;
	String pass;
	String path;
	/**
	 * Groups read below: 1 protocol, 3 user, 4 password, 5 host, 7 port and 8 the path after the
	 * first slash after the host; the credentials block and the port are optional.
	 */
	protected static Pattern urlPattern =
			Pattern.compile("(ftp|sftp)://((\\w+.*?):(\\w+.*)@)?([\\w|\\.|\\d-]+?)(:(\\d+))?/(.*)");

	public static SrcAppFile getRemote(String path) throws IOException {
		Matcher m = urlPattern.matcher(path);
		if (m.find()) {
			String protocol = m.group(1);
			String user = m.group(3);
			String pass = m.group(4);
			String host = m.group(5);
			int port = Convert.toInt(m.group(7), 0);
			path = m.group(8);
			if(path!=null && !path.equals("")) {
				path = "/"+path;
			}else{
				path = "/";
			}
			if(user == null) {user="";}
			if(pass == null) {pass="";}
			if (protocol.equals("ftp")) {
				if (port==0) {port=21;}
				return new FtpAppFile(protocol, host, port, user, pass, path);
			} else if (protocol.equals("sftp")) {
				if (port==0) {port=22;}
				return new FtpAppFile(protocol, host, port,user, pass, path);
			}
		}
		return null;
	}
	
	public  RemoteAppFile(String protocol, String host, int port, String user,String pass, String path){
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
		this.path = path;;
	}

}
