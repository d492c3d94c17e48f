#!/usr/bin/env bash
# 签名代理的替身 (stand-in): 用 stubs/proxy-private.pem 给 DATA 签名,
# 打印 base64(SHA256withRSA 签名)#base64(DATA), 即 AegisSignUtil 验签的格式。
# 用法: stubs/sign.sh DATA
set -euo pipefail
key="$(dirname "$0")/proxy-private.pem"
sign=$(printf '%s' "$1" | openssl dgst -sha256 -sign "$key" | base64 -w0)
echo "$sign#$(printf '%s' "$1" | base64 -w0)"
