#!/usr/bin/env bash
# Builds the plugin, unpacks the Elasticsearch 7.10.2 distribution from Maven Central under target/,
# installs the plugin with the distribution's own bin/elasticsearch-plugin and starts one node in the
# foreground on the loopback addresses. HTTP_PORT sets the port (default 9200); ES_JAVA_OPTS is
# handed to the node; SKIP_BUILD=1 takes the plugin zip that a build already left in target/.
set -euo pipefail
cd "$(dirname "$0")/.."
ES_VERSION=7.10.2
ES_HOME=target/elasticsearch-$ES_VERSION
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}

if [ "${SKIP_BUILD:-0}" != 1 ]; then
    mvn -B -q -DskipTests package
fi
rm -rf "$(readlink -f "$ES_HOME")" "$ES_HOME"
unzip -q "target/elasticsearch-$ES_VERSION.zip" -d target
"$ES_HOME/bin/elasticsearch-plugin" install --batch "file://$PWD/target/flowcontrol-1.0.0.zip"

run_as=()
if [ "$(id -u)" = 0 ]; then
    # Elasticsearch refuses to run as root: the node runs as nobody, from a folder under /tmp that
    # target/ links to when nobody cannot reach this checkout.
    if ! runuser -u nobody -- test -x "$PWD/target"; then
        node_home=$(mktemp -d /tmp/flowcontrol-node.XXXXXX)
        chmod 755 "$node_home"
        mv "$ES_HOME"/* "$node_home"
        rmdir "$ES_HOME"
        ln -s "$node_home" "$ES_HOME"
    fi
    chown -R nobody "$ES_HOME/"
    run_as=(runuser -u nobody --)
fi
exec "${run_as[@]}" "$ES_HOME/bin/elasticsearch" -E http.type=flowcontrol-netty4 -E discovery.type=single-node \
    -E http.port="${HTTP_PORT:-9200}"
