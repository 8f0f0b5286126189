#!/bin/sh
# Part of the stand-in for the app's chat server (and no more): makes, once per build folder, the self-signed
# certificate of chat-server.example that the stand-in serves, and the trust store that the app's JVM is given.
set -e
d="$1"
[ -f "$d/trust.p12" ] && exit 0
mkdir -p "$d"
keytool -genkeypair -alias chat-server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=chat-server.example \
    -ext SAN=dns:chat-server.example -storetype PKCS12 -keystore "$d/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias chat-server -keystore "$d/server.p12" -storepass changeit -file "$d/server.cer"
keytool -importcert -noprompt -alias chat-server -file "$d/server.cer" -storetype PKCS12 -keystore "$d/trust.p12" \
    -storepass changeit
