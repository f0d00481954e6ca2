#!/bin/bash
# 卸载本机的集群安装内容: uninstall.sh [-y] one; 删除安装、数据、日志目录和集群环境变量、配置
[ -f /etc/profile.d/1sobeyhive.sh ] && . /etc/profile.d/1sobeyhive.sh
if [ "$1" != "-y" ]; then
  read -p "卸载本机 $INSTALL_ROOT ? [y/N] " a
  [ "$a" = y ] || exit 1
fi
[ -n "$APP_BASE" ] || { echo "未找到集群环境变量 /etc/profile.d/1sobeyhive.sh"; exit 1; }
rm -rf "$APP_BASE" "$DATA_BASE" "$LOGS_BASE" /etc/sobeyhive /etc/profile.d/1sobeyhive.sh /etc/profile.d/app_hosts.sh /bin/cmd.sh /bin/cp.sh
sed -i '/^# sobeyhive cluster hosts begin$/,/^# sobeyhive cluster hosts end$/d' /etc/hosts
echo "uninstall $(hostname) done"
