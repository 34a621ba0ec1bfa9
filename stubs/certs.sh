#!/bin/sh
# Makes the self-signed certificate of the stand-in services (key store standin.p12) and a trust store
# holding it (truststore.p12), both PKCS12 with password changeit, in the folder given (default target/certs).
set -e
dir=${1:-$(dirname "$0")/target/certs}
mkdir -p "$dir"
rm -f "$dir/standin.p12" "$dir/standin.crt" "$dir/truststore.p12"
san=dns:oauth2.googleapis.com,dns:www.googleapis.com,dns:bigquery.googleapis.com,dns:admin.googleapis.com
san=$san,dns:logging.googleapis.com,dns:login.microsoftonline.com,dns:manage.office.com,dns:management.azure.com
san=$san,dns:*.okta.com,dns:api.greynoise.io,dns:threatfox.abuse.ch,dns:urlhaus.abuse.ch,dns:localhost,ip:127.0.0.1
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "san=$san" \
    -storetype PKCS12 -keystore "$dir/standin.p12" -storepass changeit
keytool -exportcert -rfc -alias standin -keystore "$dir/standin.p12" -storepass changeit -file "$dir/standin.crt"
keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
