#!/usr/bin/env bash
# Host settings for the stub servers (run by the build before the tests): a hosts file that points
# the host names the app names at this machine, and the stub API server's own certificate in a key
# store (server side) and a trust store (app side).
set -euo pipefail
dir=${1:-target/stub}
ip=${2:-127.0.0.1}
mkdir -p "$dir"
names="api.signage.example applog.signage.example bt.signage.example wx.signage.example poll.signage.example ntp.signage.example push.server.example www.app.example"
for n in $names; do echo "$ip $n"; done > "$dir/hosts"
if [ ! -f "$dir/trust.p12" ]; then
    san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$dir/key.p12" -storepass changeit -noprompt
    keytool -exportcert -alias stub -keystore "$dir/key.p12" -storepass changeit -file "$dir/stub.cer"
    keytool -importcert -alias stub -file "$dir/stub.cer" -storetype PKCS12 -keystore "$dir/trust.p12" \
        -storepass changeit -noprompt
fi
