#!/bin/bash
#desc: rollback template of swarm service apps (BuildInstallPackageSwarm writes it as rollback_<app>.sh, ASCII only)
# rollback_${APP_NAME}.sh LOCAL_IP LOCAL_HOST APP_VERSION FROM_VERSION: the swarm manager sets service ${APP_NAME} back to image FROM_VERSION
. ${APP_BASE}/install/swarm_manager.sh ""
managerNode=`getManagerNode`
[ -n "$managerNode" ] || { echo "swarm cluster not init,can not find a managerNode"; exit 1; }
echo "update service ${APP_NAME} to $REGISTRY_DOMAIN:5000/${IMAGE_TAG_NAME}:$4"
ssh $managerNode docker service update --image $REGISTRY_DOMAIN:5000/${IMAGE_TAG_NAME}:$4 ${APP_NAME}
