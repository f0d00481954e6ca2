#!/bin/bash
# 重置 haproxy 用户配置: /config/hareset 上传 /etc/haproxy/user_define.cfg 到 haproxy 主机后运行 haproxy_reset.sh true
# 把 user_define.cfg 合入 /etc/haproxy/haproxy.cfg 的副本(替换上次合入的部分), 检查通过才替换 haproxy.cfg; 参数 true: 重启运行中的 haproxy
cfg=/etc/haproxy/haproxy.cfg
user=/etc/haproxy/user_define.cfg
[ -f $user ] || { echo "$user not found"; exit 1; }
touch $cfg
sed '/^# user_define.cfg begin$/,/^# user_define.cfg end$/d' $cfg > $cfg.new
{ echo "# user_define.cfg begin"; cat $user; echo; echo "# user_define.cfg end"; } >> $cfg.new
haproxy -c -f $cfg.new || { rm -f $cfg.new; exit 1; }
mv -f $cfg.new $cfg
if [ "$1" = true ] && pidof haproxy >/dev/null; then
  service haproxy restart
fi
