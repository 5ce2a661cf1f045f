#!/bin/sh
# Stand-in for the content servers' real certificates: makes a self-signed certificate with a SAN
# entry for every name in stubs/hosts, in a PKCS12 file that is both ContentServer's key store and
# the trust store of the JVM that runs the app (-Djavax.net.ssl.trustStore=<out.p12>
# -Djavax.net.ssl.trustStorePassword=<password>).
# Uso: stubs/server/make-cert.sh target/stub-cert.p12 changeit
set -e
out="$1"
pass="$2"
dir=$(dirname "$0")
san=$(awk '!/^#/ && NF >= 2 { printf "%sdns:%s", sep, $2; sep = "," }' "$dir/../hosts")
mkdir -p "$(dirname "$out")"
rm -f "$out"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=content-stub" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$out" -storepass "$pass" -keypass "$pass"
# O mesmo certificado também como entrada confiável, para quem só lê essas entradas.
keytool -exportcert -alias stub -keystore "$out" -storepass "$pass" \
    | keytool -importcert -noprompt -alias stub-trust -keystore "$out" -storepass "$pass"
