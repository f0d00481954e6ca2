#!/bin/bash
# 主机脚本公共函数, 由 ". $APP_BASE/install/funs.sh ; 函数 参数" 调用 (InstallClusterApp、DeployInstall)
SOBEYHIVE_ENV_FILE=/etc/profile.d/1sobeyhive.sh
# docker run --user $USERID: 容器以执行脚本的用户运行 (BuildInstallPackageDocker/Swarm 的测试容器, LoadBalanceService 非root的LB)
USERID=$(id -u):$(id -g)

# addEnvApp APP: 应用加入本机环境变量 ALL_APP
addEnvApp() {
  [ -n "$1" ] && [ -f $SOBEYHIVE_ENV_FILE ] || return 0
  delEnvApp "$1"
  sed -i -e "s|^export ALL_APP=\"\"|export ALL_APP=\"$1\"|" -e t -e "s|^export ALL_APP=\"|export ALL_APP=\"$1,|" $SOBEYHIVE_ENV_FILE
}

# delEnvApp APP: 应用移出本机环境变量 ALL_APP
delEnvApp() {
  [ -n "$1" ] && [ -f $SOBEYHIVE_ENV_FILE ] || return 0
  sed -i -e "/^export ALL_APP=/{s|\([\",]\)$1,|\1|;s|,$1\"|\"|;s|\"$1\"|\"\"|}" $SOBEYHIVE_ENV_FILE
}

# checkRunUser APP: docker/swarm 应用的运行脚本(APP-VER-run.sh)先调用; 容器以执行脚本的用户(应用的安装用户)运行
checkRunUser() {
  RUNUSER=$(id -un)
  echo "run $1 as $RUNUSER ($USERID)"
}

# errorExit RC MSG: RC 不为 0 时输出 MSG 并以 RC 退出 (swarm 应用的安装脚本 start_install_APP.sh 调用)
errorExit() {
  [ "$1" = 0 ] && return 0
  echo "$2"
  exit $1
}

# setClusterHosts "h1 h2 ...": 写本机 /bin/cmd.sh (在各主机执行命令) 和 /bin/cp.sh (复制文件到各主机) 的主机列表
setClusterHosts() {
  local f
  for f in cmd cp; do
    cat > /bin/$f.sh <<SH
#!/bin/bash
# 集群主机列表由 host_expand.sh 维护, 删除主机时 DeployNodes 用 sed 去掉 "主机名 "
HOSTS="$(for h in $1; do printf '%s ' "$h"; done)"
rc=0
for h in \$HOSTS; do
SH
    if [ $f = cmd ]; then
      echo '  ssh -o StrictHostKeyChecking=no -o BatchMode=yes $h "$@" || rc=1' >> /bin/$f.sh
    else
      echo '  scp -o StrictHostKeyChecking=no -o BatchMode=yes -r "$1" $h:"${2:-$1}" || rc=1' >> /bin/$f.sh
    fi
    printf 'done\nexit $rc\n' >> /bin/$f.sh
    chmod +x /bin/$f.sh
  done
}
