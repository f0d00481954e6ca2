#!/bin/bash
#desc: upgrade template of swarm service apps (BuildInstallPackageSwarm writes it as upgrade_<app>.sh, ASCII only)
# upgrade_${APP_NAME}.sh LOCAL_IP LOCAL_HOST APP_VERSION FROM_VERSION: the swarm manager updates service ${APP_NAME} to image APP_VERSION
. ${APP_BASE}/install/swarm_manager.sh ""
managerNode=`getManagerNode`
[ -n "$managerNode" ] || { echo "swarm cluster not init,can not find a managerNode"; exit 1; }
echo "update service ${APP_NAME} to $REGISTRY_DOMAIN:5000/${IMAGE_TAG_NAME}:$3 (from $4)"
ssh $managerNode docker service update --image $REGISTRY_DOMAIN:5000/${IMAGE_TAG_NAME}:$3 ${APP_NAME} || exit 1
${CHECK_SHELL}
