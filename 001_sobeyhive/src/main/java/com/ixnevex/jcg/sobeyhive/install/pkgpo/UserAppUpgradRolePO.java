/*
 * Renders an application's upgrade settings as property lines under the upgrad.<appName> prefix,
 * using fields inherited from AppRolePO. toInitConfig writes the upgrade type and the upgrade,
 * start, check, rollback, parallel-upgrade and parallel-rollback rule commands. toUserConfig
 * writes only the version.
 */
package com.ixnevex.jcg.sobeyhive.install.pkgpo;

import java.io.IOException;

public class UserAppUpgradRolePO extends AppRolePO{
    public boolean parallel = true;//并发执行

    public String toInitConfig() throws IOException {
        String Prefix = "upgrad";
        //upgrad.获取云主机.upgradType=upgardType  java操作升级类型
        //upgrad.获取云主机.upgrad.rule=/apps/auto-install/.install.bin
        //upgrad.获取云主机.start.rule=cd /apps && ./upgrad.sh
        //upgrad.获取云主机.check.rule=echo nothing
        //upgrad.获取云主机.rollback.rule=echo nothing
        StringBuffer sb = new StringBuffer(65536);
        sb.append(Prefix+"."); sb.append(appName); sb.append(".upgradType=");
        // The upgrade type is appended as it is, without the continued-line rewrite that the rule
        // commands get.
        sb.append(upgradType);

        sb.append("\n" + Prefix+"."); sb.append(appName); sb.append(".upgrad.rule=");
        // Every rule field must be non-null. A two-character backslash-n in a command becomes a
        // backslash plus a real line break, so the command continues on the next physical line.
        sb.append(upgradRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName); sb.append(".start.rule=");
        sb.append(startRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".check.rule=");
        sb.append(checkRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".rollback.rule=");
        sb.append(rollbackRule.toString().replace("\\n","\\\n"));

        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".parallelUpgrad.rule=");
        sb.append(parallelUpgradRule.toString().replace("\\n","\\\n"));
        sb.append("\n" + Prefix+"."); sb.append(appName);  sb.append(".parallelRollback.rule=");
        sb.append(parallelRollbackRule.toString().replace("\\n","\\\n"));

        sb.append("\n");
        return sb.toString();
    }
    public String toUserConfig() throws IOException {
        String Prefix = "upgrad";
        //upgrad.获取云主机.version = 版本
        StringBuffer sb = new StringBuffer(65536);
        sb.append(Prefix+"."); sb.append(appName); sb.append(".version=");
        sb.append(version);
        sb.append("\n");
        return sb.toString();
    }
}
