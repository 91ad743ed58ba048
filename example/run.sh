#!/usr/bin/env bash
# Builds the jar, deploys example/ as the webapp "example" in Apache Tomcat 11.0.24 (from Maven Central) and runs
# Tomcat in the foreground; Ctrl-C ends it. Run it from the project's root, then open
# http://localhost:8080/example/log.jsp?msg=hello&level=WARNING and read target/apache-tomcat-11.0.24/logs/latest/example/serverout
set -eu
version=11.0.24
tomcat=target/apache-tomcat-$version

mvn -B -q package -DskipTests
if [ ! -d "$tomcat" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact=org.apache.tomcat:tomcat:$version:tar.gz -DoutputDirectory=target
    tar -xzf "target/tomcat-$version.tar.gz" -C target
fi

webapp=$tomcat/webapps/example
rm -rf "$webapp"
mkdir -p "$webapp"
cp -r example/WEB-INF example/log.jsp "$webapp/"
mkdir -p "$webapp/WEB-INF/lib"
cp target/zoho-logging-*.jar "$webapp/WEB-INF/lib/"

# as the container does at each start: the logs of the earlier run move aside, where FileHandler's retention finds them
if [ -d "$tomcat/logs/latest" ]; then
    mv "$tomcat/logs/latest" "$tomcat/logs/$(date +%Y-%m-%d-%H-%M-%S)"
fi

cd "$tomcat/bin"
exec ./catalina.sh run
