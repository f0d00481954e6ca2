#!/bin/bash
#desc: upgrade template of docker apps (BuildInstallPackageDocker writes it as upgrade_<app>.sh, ASCII only)
# upgrade_${APP_NAME}.sh LOCAL_IP LOCAL_HOST APP_VERSION FROM_VERSION: stops the containers of the other versions here,
# starts this version (image ${IMAGE_TAG_NAME}:APP_VERSION) and checks it
APP_HOME=$(cd $(dirname $0); pwd)
for home in $(dirname $APP_HOME)/${APP_NAME}-*; do
  if [ "$home" != "$APP_HOME" ] && [ -x $home/sbin/stop_${APP_NAME}.sh ]; then
    echo "stop ${APP_NAME} in $home"
    $home/sbin/stop_${APP_NAME}.sh
  fi
done
echo "start ${APP_NAME} $3 (from $4)"
${START_SHELL} || exit 1
${CHECK_SHELL}
