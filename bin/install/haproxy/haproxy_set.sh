#!/bin/bash
# 系统 haproxy: haproxy_set.sh RECONFIG ONLY_CONFIG (DeployInstall.restartHa 以 "true true|false" 调用)
#   RECONFIG=true: 由 haproxy_config.sh 重新生成 /etc/haproxy/haproxy.cfg (先经 haproxy -c 校验)
#   ONLY_CONFIG=true: 只写配置, 不重启 haproxy 服务
# 系统 haproxy 已转为动态负载均衡服务(systemLB, /etc/haproxy/useLbService 中 useLbService=true)时不做任何事
cfg=/etc/haproxy/haproxy.cfg
if grep -q "^useLbService=true" /etc/haproxy/useLbService 2>/dev/null; then
  echo "haproxy 已由动态负载均衡服务 systemLB 承载, 不再配置系统 haproxy"
  exit 0
fi
if [ "$1" = "true" ]; then
  mkdir -p /etc/haproxy
  $(dirname $0)/haproxy_config.sh > $cfg.new || exit 1
  haproxy -c -q -f $cfg.new || { echo "haproxy 配置错误: $cfg.new"; exit 1; }
  mv -f $cfg.new $cfg
fi
[ "$2" = "true" ] && exit 0
service haproxy restart
