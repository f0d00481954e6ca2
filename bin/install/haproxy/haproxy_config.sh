#!/bin/bash
# 系统 haproxy 配置: 输出 haproxy.cfg 的内容, haproxy_set.sh 写入 /etc/haproxy/haproxy.cfg;
# 部署器(HaproxyUtils、LoadBalanceService、DeployInstall)也读取本文件, 按其 echo 行解析系统负载规则(listen/bind/server...)
# 统计页端口 HA_STATUS_PORT(默认 10080); 应用的代理段由用户加在 /etc/haproxy/user_define.cfg
echo "global"
echo "    log 127.0.0.1 local0 notice"
echo "    maxconn 4096"
echo "    pidfile /var/run/haproxy.pid"
echo "    daemon"
echo "defaults"
echo "    mode http"
echo "    option httplog"
echo "    option dontlognull"
echo "    retries 3"
echo "    option redispatch"
echo "    timeout connect 10s"
echo "    timeout client 60s"
echo "    timeout server 60s"
echo "listen admin_status"
echo "    bind *:${HA_STATUS_PORT:-10080}"
echo "    stats uri /"
echo "    stats auth admin:admin"
echo "    stats refresh 30s"
