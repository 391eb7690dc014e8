#!/bin/sh
# Stand-in host (stubs/standin): makes its self-signed certificate (standin.p12, the server's key)
# and the trust store that the runs use (truststore.p12), for every name in ./hosts and 127.0.0.1.
# Run it again after adding a host name to ./hosts, and commit both files.
set -e
cd "$(dirname "$0")"
SAN="ip:127.0.0.1"
for n in $(grep -v '^#' hosts | sed 's/^[^ ]*//'); do SAN="$SAN,dns:$n"; done
rm -f standin.p12 truststore.p12 standin.crt
keytool -genkeypair -keystore standin.p12 -storetype PKCS12 -storepass standin -keypass standin \
  -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stand-in host" -ext "SAN=$SAN"
keytool -exportcert -keystore standin.p12 -storepass standin -alias standin -file standin.crt
keytool -importcert -noprompt -keystore truststore.p12 -storetype PKCS12 -storepass standin \
  -alias standin -file standin.crt
rm -f standin.crt
