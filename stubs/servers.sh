#!/bin/bash
# Local servers for the app's tests: PostgreSQL + parse-server (:1337), firebase-server (:5000)
# and the back end stand-in (:8080). Usage: stubs/servers.sh install|start|stop|run COMMAND...
# (run: start, run COMMAND in the project folder, stop, exit with COMMAND's status)
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
LOGS=$(dirname "$STUBS")/target/servers
RUN=/tmp/evnetro-servers
BIN=$STUBS/node_modules/.bin
PARSE=http://localhost:1337/parse
DB=postgres://parse:parse@localhost:5432/parse

as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi; }

wait_port() { # port
    for i in $(seq 1 120); do
        (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0
        sleep 0.5
    done
    echo "port $1 does not answer; see $LOGS" >&2; return 1
}

launch() { # name port command...
    local name=$1 port=$2; shift 2
    if [ -f "$RUN/$name.pid" ] && kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null; then return 0; fi
    (cd "$STUBS" && exec setsid "$@" >"$LOGS/$name.log" 2>&1 </dev/null) &
    echo $! >"$RUN/$name.pid"
    wait_port "$port"
}

schema() { # class json-fields
    local out
    out=$(curl -s -X POST "$PARSE/schemas/$1" -H 'X-Parse-Application-Id: evnetro' \
        -H 'X-Parse-Master-Key: evnetro-master' -H 'Content-Type: application/json' \
        -d "{\"className\":\"$1\",\"fields\":$2}")
    case $out in *'"className"'*|*'already exists'*) ;; *) echo "schema $1: $out" >&2; return 1;; esac
}

start() {
    mkdir -p "$LOGS" "$RUN"
    if ! pg_lsclusters -h | grep -q '^15 *main .* online'; then
        pg_ctlcluster 15 main start
        touch "$RUN/postgres.started"
    fi
    as_postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname='parse'" | grep -q 1 ||
        as_postgres psql -qc "CREATE ROLE parse LOGIN PASSWORD 'parse'"
    as_postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 ||
        as_postgres createdb -O parse parse
    launch parse-server 1337 env PARSE_SERVER_LOGS_FOLDER="$LOGS/parse-logs" \
        "$BIN/parse-server" --appId evnetro --masterKey evnetro-master --clientKey evnetro-client \
        --databaseURI "$DB" --serverURL "$PARSE" --masterKeyIps 127.0.0.1,::1 --host 127.0.0.1 --port 1337
    for i in $(seq 1 60); do
        curl -sf "$PARSE/health" >/dev/null && break
        sleep 0.5
    done
    curl -sf "$PARSE/health" >/dev/null || { echo "parse-server not healthy" >&2; return 1; }
    # Clients may not create classes: the classes they read or write are made here.
    schema Notifications '{"e164":{"type":"String"},"message":{"type":"String"},"type":{"type":"String"}}'
    schema Messages '{"e164":{"type":"String"},"message":{"type":"String"}}'
    launch firebase-server 5000 "$BIN/firebase-server" -p 5000 -a 127.0.0.1 -n localhost:5000
    launch backend 8080 node "$STUBS/backend/server.js"
    echo "servers up (parse :1337, firebase :5000, back end :8080); logs in $LOGS"
}

stop() {
    for f in "$RUN"/*.pid; do
        [ -f "$f" ] || continue
        pid=$(cat "$f")
        kill -- -"$pid" 2>/dev/null || true
        for i in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
        rm -f "$f"
    done
    if [ -f "$RUN/postgres.started" ]; then
        pg_ctlcluster 15 main stop || true
        rm -f "$RUN/postgres.started"
    fi
}

install() {
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res postgresql curl unzip
    (cd "$STUBS" && npm ci --no-audit --no-fund)
}

run() {
    trap stop EXIT
    start
    local status=0
    (cd "$(dirname "$STUBS")" && "$@") || status=$?
    return $status
}

case $1 in
    start) start ;;
    run) shift; run "$@" ;;
    stop) stop ;;
    install) install ;;
    *) echo "usage: $0 install|start|stop|run COMMAND..." >&2; exit 2 ;;
esac
