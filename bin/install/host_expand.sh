#!/bin/bash
# 扩容后更新主机: host_expand.sh "原主机,..." "新主机,..."; 在所有主机上重写 /bin/cmd.sh 与 /bin/cp.sh 的主机列表
. $(dirname "$0")/funs.sh
hosts="${1//,/ } ${2//,/ }"
rc=0
for h in $hosts; do
  ssh -o StrictHostKeyChecking=no -o BatchMode=yes $h ". $(dirname "$0")/funs.sh; setClusterHosts '$hosts'" || rc=1
done
exit $rc
