#!/bin/bash
# 重置 haproxy 用户配置: /config/hareset 上传 /etc/haproxy/user_define.cfg 到 haproxy 主机后运行 haproxy_reset.sh true
# 把 user_define.cfg 合入 /etc/haproxy/haproxy.cfg (替换上次合入的部分) 并检查; 参数 true: 重启运行中的 haproxy
cfg=/etc/haproxy/haproxy.cfg
user=/etc/haproxy/user_define.cfg
[ -f $user ] || { echo "$user not found"; exit 1; }
touch $cfg
sed -i '/^# user_define.cfg begin$/,/^# user_define.cfg end$/d' $cfg
{ echo "# user_define.cfg begin"; cat $user; echo; echo "# user_define.cfg end"; } >> $cfg
haproxy -c -f $cfg || exit 1
if [ "$1" = true ] && pidof haproxy >/dev/null; then
  service haproxy restart
fi
