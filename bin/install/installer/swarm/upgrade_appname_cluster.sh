#!/bin/bash
#desc: cluster upgrade rule template of swarm apps (written as upgrade_<app>_cluster.sh, ASCII only; the app's upgrade rule
# runs it with LOCAL_IP LOCAL_HOST APP_VERSION FROM_VERSION): runs upgrade_${APP_NAME}.sh here
exec $(dirname $0)/upgrade_${APP_NAME}.sh "$@"
