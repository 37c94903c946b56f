#!/usr/bin/env bash
# Makes the stand-in servers' self-signed certificate for every host name in stubs/hosts
# (target/stand-in-server.p12) and the trust store that holds it (target/stand-in-trust.p12).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -f "$T/stand-in-trust.p12" ] && [ "$T/stand-in-trust.p12" -nt stubs/hosts ] && exit 0
rm -f "$T/stand-in-server.p12" "$T/stand-in-trust.p12" "$T/stand-in.cer"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stand-in servers" -ext "SAN=${san}ip:127.0.0.1" \
    -keystore "$T/stand-in-server.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in
keytool -exportcert -alias stand-in -keystore "$T/stand-in-server.p12" -storepass stand-in -file "$T/stand-in.cer"
keytool -importcert -noprompt -alias stand-in -file "$T/stand-in.cer" \
    -keystore "$T/stand-in-trust.p12" -storetype PKCS12 -storepass stand-in
