#!/bin/bash
#desc: cluster rollback rule template of swarm apps (written as rollback_<app>_cluster.sh, ASCII only; the app's rollback rule
# runs it with LOCAL_IP LOCAL_HOST APP_VERSION FROM_VERSION): runs rollback_${APP_NAME}.sh here
exec $(dirname $0)/rollback_${APP_NAME}.sh "$@"
