#!/bin/bash
# docker swarm 管理节点: 由 swarm 应用的运行脚本 ". $APP_BASE/install/swarm_manager.sh" 引入, 或 swarm_manager.sh 函数 参数...
# getManagerNode: 输出集群主机($CLUSTER_HOST_LIST)中第一个 docker swarm 管理节点(docker info 的 Is Manager: true)
getManagerNode() {
  local h hosts=${CLUSTER_HOST_LIST:-$(hostname)}
  for h in ${hosts//,/ }; do
    if ssh -o StrictHostKeyChecking=no -o BatchMode=yes $h docker info 2>/dev/null | grep -q " Is Manager: true"; then
      echo $h
      return 0
    fi
  done
  return 1
}

# registryLogin: 登录镜像仓库 $REGISTRY_DOMAIN:5000 (配置了 REGISTRY_USER 时)
registryLogin() {
  [ -n "$REGISTRY_USER" ] || return 0
  docker login -u "$REGISTRY_USER" -p "$REGISTRY_PASSWORD" $REGISTRY_DOMAIN:5000
}

if [ -n "$1" ]; then
  "$@"
fi
