#!/bin/bash
#desc: rollback template of docker apps (BuildInstallPackageDocker writes it as rollback_<app>.sh, ASCII only)
# rollback_${APP_NAME}.sh LOCAL_IP LOCAL_HOST APP_VERSION FROM_VERSION: stops this version's container, starts version FROM_VERSION here
APP_HOME=$(cd $(dirname $0); pwd)
echo "stop ${APP_NAME} $3"
${STOP_SHELL}
FROM_HOME=$(dirname $APP_HOME)/${APP_NAME}-$4
[ -x $FROM_HOME/sbin/start_${APP_NAME}.sh ] || { echo "no ${APP_NAME} $4 in $FROM_HOME"; exit 1; }
echo "start ${APP_NAME} $4"
$FROM_HOME/sbin/start_${APP_NAME}.sh
