#!/bin/bash
# 负载均衡中应用主机的状态: lbs_mgr.sh APP HOST health down|up|stopping / lbs_mgr.sh APP HOST state ready|drain|maint
# (DeployServlet setAppLbsHostState、setAppLbsHostDown 在 master 上调用)
# 在集群各主机($CLUSTER_HOST_LIST)的负载均衡配置 /etc/haproxy/*/haproxy.cfg 中找到服务器 APP_HOST, 经其统计页(stats admin)设置
app=$1; host=$2; cmd=$3; val=$4
case "$cmd $val" in
  "health down") action=hdown ;;
  "health stopping") action=hnolb ;;
  "health up") action=hrunn ;;
  "state ready") action=ready ;;
  "state drain") action=drain ;;
  "state maint") action=maint ;;
  *) echo "usage: lbs_mgr.sh APP HOST health down|up|stopping | state ready|drain|maint"; exit 1 ;;
esac
server=${app}_${host}
rc=1
hosts=${CLUSTER_HOST_LIST:-$(hostname)}
for h in ${hosts//,/ }; do
  out=$(ssh -o StrictHostKeyChecking=no -o BatchMode=yes $h bash -s "$server" "$action" <<'SH'
server=$1; action=$2; rc=1
for cfg in /etc/haproxy/*/haproxy.cfg; do
  [ -f "$cfg" ] || continue
  port=$(awk '/^listen .*-status:/{s=1} s&&/bind \*:/{sub(/.*:/,"");print;exit}' $cfg)
  auth=$(awk '/^listen .*-status:/{s=1} s&&/stats auth/{print $3;exit}' $cfg)
  [ -n "$port" ] || continue
  for b in $(awk -v s="$server" '/^(listen|backend) /{b=$2} $1=="server"&&$2==s{print b}' $cfg | sort -u); do
    # 统计页以 Location: /;st=DONE 应答已执行的操作
    st=$(curl -s -o /dev/null -D - -u "$auth" -d "s=$server&action=$action&b=$b" "http://127.0.0.1:$port/" | grep -o 'st=[A-Z]*')
    [ "$st" = st=DONE ] && rc=0
    echo "$cfg $b $server $action $st"
  done
done
exit $rc
SH
) && rc=0
  [ -n "$out" ] && echo "$h: $out"
done
exit $rc
