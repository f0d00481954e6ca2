/*
 * Application role that flags its steps as parallel and renders both configurations through the
 * parent's shared writers with the prefix "app".
 */
package com.ixnevex.jcg.sobeyhive.install.pkgpo;

import java.io.IOException;

public class UserAppRolePO extends AppRolePO{
    public boolean parallel = true;//并发执行

    public String toUserConfig() throws IOException {
        return super.toUserConfig("app");
    }
    public String toInitConfig() throws IOException {
        return super.toInitConfig("app");
    }
}
