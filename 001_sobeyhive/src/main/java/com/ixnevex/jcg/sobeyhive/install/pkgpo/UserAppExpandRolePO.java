/*
 * Renders an application's expansion settings as property lines under the expand.<appName> prefix,
 * using fields inherited from AppRolePO. toUserConfig writes the host list and the config map as
 * JSON. toInitConfig writes the init, install, start, config, check and old-host rule commands,
 * followed by the same JSON.
 */
package com.ixnevex.jcg.sobeyhive.install.pkgpo;

import com.ixnevex.jcg.sobeyhive.install.config.InstallConstant;
import com.ixnevex.jcg.sobeyhive.install.config.LangConfig;
import com.ixnevex.jcg.support.log4j.LogUtils;

import java.io.IOException;

public class UserAppExpandRolePO extends AppRolePO{
    public boolean parallel = true;//true 并发执行扩容  false 按主机静止扩容
    /**
     * Defaults to the shared empty command, so an unset value is written as an empty oldhost.rule.
     */
    public CommandPo oldHostRule = CommandPo.nullCmd;

    public String toUserConfig() throws IOException {
        String Prefix = "expand";
        //expand.获取云主机.expand.hosts=主机列表
        //expand.获取云主机.config={"conf1.xml":"""""", "conf2.xml":""}  config配置json  key=文件名
        StringBuffer sb = new StringBuffer(65536);
        sb.append(Prefix+"."); sb.append(appName); sb.append(".expand.hosts=");
        // Joins hosts with commas and puts no separator before the first: [h1, h2] gives "h1,h2",
        // and an empty list leaves the value empty.
        for( int i=0; i<hosts.size(); i++){
            if(i>0) sb.append(",");
            sb.append(hosts.get(i));
        }

        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".config=");
        // With a null config the .config= key is still written, with an empty value.
        if (config != null){
            try {
                String confFiles = InstallConstant.objectMapper.writeValueAsString(config);
                // Each two-character backslash-n escape in the JSON becomes a backslash followed
                // by a real line break. A value "a\nb" is emitted as "a\" ending one line and "b"
                // starting the next.
                confFiles = confFiles.replace("\\n","\\\n");//换行处加续行符
                sb.append(confFiles);
            } catch (IOException e) {
                String msg = LangConfig.getMsg("应用[",1)+appName+LangConfig.getMsg("] 扩容配置文件转json异常",2);
                LogUtils.error(msg, e);
                throw new IOException(msg, e);
            }
        }
        sb.append("\n");
        return sb.toString();
    }
    public String toInitConfig() throws IOException {
        String Prefix = "expand";
        //expand.获取云主机.init.rule=/apps/auto-install/.install.bin
        //expand.获取云主机.install.rule=echo this ok
        //expand.获取云主机.start.rule=cd /apps && ./../start.sh
        //expand.获取云主机.config.rule=echo nothing
        //expand.获取云主机.config={"conf1.xml":"""""", "conf2.xml":""}  config配置json  key=文件名
        StringBuffer sb = new StringBuffer(65536);
        sb.append(Prefix+"."); sb.append(appName); sb.append(".init.rule=");
        // Every rule field must be non-null because toString is called on it directly. Rule text
        // gets the same backslash-n to continued-line rewrite as the JSON.
        sb.append(initRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName); sb.append(".install.rule=");
        sb.append(installRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName); sb.append(".start.rule=");
        sb.append(startRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".config.rule=");
        sb.append(configRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".check.rule=");
        sb.append(checkRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".oldhost.rule=");
        sb.append(oldHostRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".config=");
        if (config != null){
            try {
                String confFiles = InstallConstant.objectMapper.writeValueAsString(config);
                confFiles=confFiles.replace("\\n","\\\n");
                sb.append(confFiles);
            } catch (IOException e) {
                String msg = LangConfig.getMsg("应用[",1)+appName+LangConfig.getMsg("] 扩容配置文件转json异常",2);
                LogUtils.error(msg, e);
                throw new IOException(msg, e);
            }
        }
        sb.append("\n");
        return sb.toString();
    }
}
