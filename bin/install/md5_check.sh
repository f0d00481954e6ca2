#!/bin/bash
# 校验应用安装文件: md5_check.sh APP_HOME; 安装目录不存在或其中 md5sum.txt 所列文件校验失败时返回非0
[ -d "$1" ] || { echo "安装目录不存在: $1"; exit 1; }
cd "$1" || exit 1
[ ! -f md5sum.txt ] || md5sum -c --quiet md5sum.txt
