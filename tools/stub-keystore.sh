#!/usr/bin/env bash
# Build step (antrun, generate-test-resources): a self-signed certificate for every host name in stubs/hosts,
# which the stand-in server uses for https and the test JVM trusts (javax.net.ssl.trustStore).
set -euo pipefail
cd "$(dirname "$0")/.."
ks=${1:-target/stub-keystore.jks}
[ -f "$ks" ] && [ "$ks" -nt stubs/hosts ] && exit 0
rm -f "$ks"; mkdir -p "$(dirname "$ks")"
san=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", (n++ ? "," : ""), $2 }' stubs/hosts)
keytool -genkeypair -keystore "$ks" -storepass changeit -keypass changeit -alias stub -keyalg RSA \
  -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$san" -noprompt
