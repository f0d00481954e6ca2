/*
 * Cluster role whose two configuration writers delegate to the parent's shared ones with the
 * prefix "cluster".
 */
package com.ixnevex.jcg.sobeyhive.install.pkgpo;

import java.io.IOException;

public class UserClusterRolePO extends AppRolePO{

    public UserClusterRolePO(){
    }
    public String toUserConfig() throws IOException {
        return super.toUserConfig("cluster");
    }
    public String toInitConfig() throws IOException {
        return super.toInitConfig("cluster");
    }
}
