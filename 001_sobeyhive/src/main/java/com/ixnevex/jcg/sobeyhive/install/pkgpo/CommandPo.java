/*
 * Validates and holds a shell command string used as an install rule. A non-blank command must
 * begin with one of the prefixes in nomoCmd or run a .sh script, or construction fails with
 * ConfigException. Blank or null commands are stored unchecked and report isNull.
 */
package com.ixnevex.jcg.sobeyhive.install.pkgpo;

import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.sobeyhive.install.exception.ConfigException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommandPo {
    public String cmdStrs;//多条命令
    public boolean isMoreLineCmd = false;
    /**
     * Shared empty command built by the private constructor, so it skips validation; it serves as
     * the default value of rule fields.
     */
    public static CommandPo nullCmd = new CommandPo();
    public static List<String> nomoCmd= new ArrayList<>();
    static {
        nomoCmd.add("${APP_BASE}/");
        nomoCmd.add("${APP_HOME}/");
        nomoCmd.add("/");
        nomoCmd.add("\\");
        nomoCmd.add("cd ");
        nomoCmd.add("sh ");
        nomoCmd.add("service ");
        nomoCmd.add("bash ");
        nomoCmd.add("echo ");
        nomoCmd.add("systemctl ");
        nomoCmd.add("sysctl ");
        nomoCmd.add("mkdir ");
        nomoCmd.add("chmod ");
        nomoCmd.add("chown ");
        nomoCmd.add("tar ");
        nomoCmd.add("unzip ");
        nomoCmd.add("cat ");
        nomoCmd.add("perl ");
        nomoCmd.add("python ");
        nomoCmd.add("more ");

        nomoCmd.add("wget ");
        nomoCmd.add("curl ");
        nomoCmd.add("yum ");

        nomoCmd.add("nohup ");
        nomoCmd.add("docker ");
    }
    private CommandPo(){
        cmdStrs = "";
    }
    public CommandPo(String cmd) throws ConfigException {
        if( cmd != null && !cmd.trim().equals("") ){
            String cmdss = cmd.trim();
            boolean start = false;
            for(String c:nomoCmd){
                // The .sh test does not depend on the prefix, so "./run.sh start" passes through
                // its first word, while "ls -l" matches nothing and throws.
                if(cmdss.startsWith(c) || cmdss.split(" ")[0].endsWith(".sh")){
                    start = true;
                    break;
                }
            }
            if( !start )
                throw new ConfigException(LangConfig.getMsg("命令[",1)+cmd+ LangConfig.getMsg("]配置错误，请使用绝对路径或者切换目录",2) + " only " + nomoCmd + " started");
        }
        cmdStrs = cmd;
        if( cmdStrs != null )
            isMoreLineCmd = (cmdStrs.split("\n").length>1);
    }
    public String toString(){
        if( cmdStrs == null) return "";
        return cmdStrs;
    }
    public boolean isNull(){
        if( cmdStrs == null || cmdStrs.trim().isEmpty())
            return true;
        return false;
    }
}
