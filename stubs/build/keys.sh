#!/usr/bin/env bash
# Build step, not a replacement: a self-signed certificate for the geocoding replacement's HTTPS
# host names, and a trust store holding it, made once per build folder.
set -euo pipefail
K=$1/stubs
[ -f "$K/trust.p12" ] && exit 0
mkdir -p "$K"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=maps.google.com \
  -ext SAN=dns:maps.google.com,dns:maps.googleapis.com -keystore "$K/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore "$K/server.p12" -storepass changeit -file "$K/stubs.cer"
keytool -importcert -noprompt -alias stubs -file "$K/stubs.cer" -keystore "$K/trust.p12" -storetype PKCS12 -storepass changeit
