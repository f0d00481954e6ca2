#!/bin/bash
# 主机环境变量模板(host.install.env.shell): 安装时替换 ${APP_BASE} 等写成 bin/install/1sobeyhive.sh, 上传到各主机
# $APP_BASE/install/1sobeyhive.sh, 新主机初始化时运行(host.install.init.shell), 生成 /etc/profile.d/1sobeyhive.sh;
# LOCAL_*、CLUSTER_*、ALL_APP、CLUSTER_APP 由部署器随集群变化更新
cat > /etc/profile.d/1sobeyhive.sh <<SH
export INSTALL_ROOT="${INSTALL_ROOT}"
export APP_BASE="${APP_BASE}"
export DATA_BASE="${DATA_BASE}"
export LOGS_BASE="${LOGS_BASE}"
export APP_SRC="${APP_SRC}"
export PRODUCT_DOMAIN="${PRODUCT_DOMAIN}"
export LOCAL_IP=$(hostname -i | awk '{print $1}')
export LOCAL_HOST=$(hostname)
export DOCKER_NETWORK_HOSTS=""
export CLUSTER_HOST_LIST=""
export CLUSTER_IP_LIST=""
export ALL_APP=""
export CLUSTER_APP=""
SH
chmod 644 /etc/profile.d/1sobeyhive.sh
