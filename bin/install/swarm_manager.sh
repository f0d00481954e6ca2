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

# convertDockerRunToService: 把 docker run 的参数(如 $DOCKER_NETWORK_HOSTS $DOCKER_OTHER_PARAMS)输出为 docker service create
# 的参数, 规则同 BuildInstallPackage.convertDockerRunParamToSwarmService (--add-host -> --host, -v -> --mount, -e -> --env ...)
convertDockerRunToService() {
  local res="" src dst
  while [ $# -gt 0 ]; do
    case "$1" in
      -v|--volume|--volume=*)
        [ "${1#--volume=}" = "$1" ] && shift
        IFS=: read -r src dst _ <<<"${1#--volume=}"
        res+=" --mount type=bind,src=$src,dst=$dst" ;;
      --mount|--name|--limit-memory|--dns) res+=" $1 $2"; shift ;;
      -p|--port|--publish) res+=" --publish $2"; shift ;;
      -e|--env) res+=" --env $2"; shift ;;
      -m|--memory) res+=" --limit-memory $2"; shift ;;
      --memory=*) res+=" --limit-memory ${1#*=}" ;;
      --cpus|--cpus=*)
        [ "$1" = --cpus ] && shift
        src=${1#--cpus=}; src=${src%%.*}
        [ "${src:-0}" -gt 0 ] 2>/dev/null && res+=" --limit-cpu $src" ;;
      --net|--network) res+=" --network $2"; shift ;;
      --net=*|--network=*) res+=" --network ${1#*=}" ;;
      -u|--user) res+=" --user $2"; shift ;;
      -u=*|--user=*) res+=" --user ${1#*=}" ;;
      --add-host) res+=" --host $2"; shift ;;
      --add-host=*) res+=" --host ${1#*=}" ;;
      --dns=*) res+=" --dns ${1#*=}" ;;
      --constraint|--container-label|--dns-option|--dns-search|--endpoint-mode|--env-file|--group|--health-cmd|\
      --health-interval|--health-retries|--health-timeout|--host|--label|--limit-cpu|--log-driver|--log-opt|--mode|\
      --no-healthcheck|--replicas|--reserve-cpu|--reserve-memory|--restart-condition|--restart-delay|\
      --restart-max-attempts|--restart-window|--secret|--stop-grace-period|--update-delay|--update-failure-action|\
      --update-max-failure-ratio|--update-monitor|--update-parallelism|--with-registry-auth|--workdir) res+=" $1 $2"; shift ;;
    esac
    shift
  done
  echo "$res"
}

if [ -n "$1" ]; then
  "$@"
fi
