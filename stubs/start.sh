#!/usr/bin/env bash
# Starts the plugin on the stand-in server in run/, and the AI APIs' stand-in on port 443.
set -e
cd "$(dirname "$0")/.."
mkdir -p run
PASS=standin
if [ ! -f run/truststore.p12 ]; then
  keytool -genkeypair -alias api -keyalg RSA -dname CN=api -validity 3650 -storetype PKCS12 \
    -ext SAN=dns:generativelanguage.googleapis.com,dns:api.anthropic.com,dns:api.openai.com \
    -keystore run/keystore.p12 -storepass $PASS -keypass $PASS
  keytool -exportcert -alias api -keystore run/keystore.p12 -storepass $PASS -file run/api.cer
  keytool -importcert -noprompt -alias api -file run/api.cer -keystore run/truststore.p12 -storepass $PASS
fi
mvn -q -f stubs org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=../run/classpath
CP=$PWD/stubs/target/classes:$(cat run/classpath)
java -cp "$CP" -Djavax.net.ssl.keyStore=run/keystore.p12 -Djavax.net.ssl.keyStorePassword=$PASS \
  standin.AiApiServer 443 &
trap "kill $! 2>/dev/null" EXIT
cd run
java -cp "$CP" -Djdk.net.hosts.file=../stubs/hosts \
  -Djavax.net.ssl.trustStore=truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS \
  org.bukkit.plugin.java.StandInServer ../target/ServerAssistantAI-1.0.0.jar
