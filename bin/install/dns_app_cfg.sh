#!/bin/bash
# 应用域名: dns_app_cfg.sh add|del APP IP; 在本机(haproxy主机) /etc/hosts 登记 "IP APP.$PRODUCT_DOMAIN"
op=$1; app=$2; ip=$3
[ -n "$app" ] && [ -n "$ip" ] || { echo "usage: dns_app_cfg.sh add|del APP IP"; exit 1; }
name="$app.${PRODUCT_DOMAIN:-pf.cluster.example}"
sed -i "/^$ip $name # sobeyhive app dns\$/d" /etc/hosts
case $op in
  add) echo "$ip $name # sobeyhive app dns" >> /etc/hosts ;;
  del) ;;
  *) echo "unknown: $op"; exit 1 ;;
esac
