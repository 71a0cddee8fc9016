#!/usr/bin/env bash
# Starts the Sample Uploader on this machine: builds it when the sources are newer than the jar,
# starts the web service stand-in (stubs/webservice) when nothing answers on https://localhost,
# and an X server (Xvfb :99) when there is no display. Arguments are passed to the program.
# "./start.sh test" starts the same services, then builds and runs the tests.
set -e
cd "$(dirname "$(readlink -f "$0")")"
data=stubs/webservice/data
up() { curl -fs -o /dev/null --cacert $data/cert.pem https://localhost/ 2>/dev/null; }
if ! up; then
  mkdir -p $data
  nohup java stubs/webservice/WebService.java $data >> $data/service.log 2>&1 &
  for i in $(seq 90); do up && break; sleep 1; done
fi
if [ -z "$DISPLAY" ]; then
  export DISPLAY=:99
  # a lock or socket left by an X server that is gone (its process id now free or another program's) does not count
  if [ "$(cat /proc/$(tr -d ' ' 2>/dev/null < /tmp/.X99-lock)/comm 2>/dev/null)" != Xvfb ]; then
    rm -f /tmp/.X99-lock /tmp/.X11-unix/X99
    nohup Xvfb :99 -screen 0 1280x1024x24 > /tmp/xvfb99.log 2>&1 &
    for i in $(seq 30); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 1; done
    [ -e /tmp/.X11-unix/X99 ] || { cat /tmp/xvfb99.log; exit 1; }
  fi
fi
trust="-Djavax.net.ssl.trustStore=$PWD/$data/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
if [ "$1" = test ]; then
  exec mvn -B test
fi
jar=target/uploader-5.2.2.jar
if [ ! -f $jar ] || [ -n "$(find pom.xml src stubs/xfiledialog -newer $jar -print -quit)" ]; then
  mvn -q -B package -DskipTests
fi
# the stand-in stands for a remote service: no exemption of localhost from a proxy set by -ip/-port or Options
exec java $trust -Dhttp.nonProxyHosts= -jar $jar "$@"
