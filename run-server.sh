#!/usr/bin/env bash
# Builds the plugin and runs it in a Spigot 1.8.8 server in server/, with the stand-in for Mojang's
# profile services from stubs/. The server console reads stdin (op NAME, stop).
set -e
cd "$(dirname "$0")"
SERVER_PORT=${SERVER_PORT:-25565}
API_PORT=${API_PORT:-8765}
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/server.classpath
mkdir -p server/plugins
cp target/Nick.jar server/plugins/
printf '%s\n' online-mode=false server-ip=127.0.0.1 server-port=$SERVER_PORT use-native-transport=false \
	level-type=FLAT allow-nether=false > server/server.properties
java stubs/MojangApi.java $API_PORT &
trap "kill $!" EXIT
cd server
java -Dcom.mojang.eula.agree=true -Dnick.api=http://127.0.0.1:$API_PORT -Dnick.sessionserver=http://127.0.0.1:$API_PORT \
	-cp "$(cat ../target/server.classpath)" org.bukkit.craftbukkit.Main --nojline nogui
