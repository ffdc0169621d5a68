#!/usr/bin/env bash
# Stand-in for the home network: these machines have no site-local address, so this makes a test
# LAN inside the machine. Run as root. "up" creates the network namespace "airlan" joined to the
# host by a veth pair: the host side (the PC) is 192.168.77.1/24, the speakers' side 192.168.77.2
# plus one more address per speaker (192.168.77.11 …). "down" removes it. "exec CMD…" runs a
# command inside the namespace (where the speaker stand-ins run).
set -euo pipefail
NS=airlan
HOST_IF=airlan0
NS_IF=airlan1
SPEAKERS=${TESTLAN_SPEAKERS:-6}

up() {
    ip netns list | grep -qw "$NS" && return 0
    ip netns add "$NS"
    ip link add "$HOST_IF" type veth peer name "$NS_IF"
    ip link set "$NS_IF" netns "$NS"
    ip addr add 192.168.77.1/24 dev "$HOST_IF"
    ip link set "$HOST_IF" up
    ip link set "$HOST_IF" multicast on
    ip netns exec "$NS" ip link set lo up
    ip netns exec "$NS" ip addr add 192.168.77.2/24 dev "$NS_IF"
    for i in $(seq 1 "$SPEAKERS"); do
        ip netns exec "$NS" ip addr add "192.168.77.$((10 + i))/24" dev "$NS_IF"
    done
    ip netns exec "$NS" ip link set "$NS_IF" up
    ip netns exec "$NS" ip link set "$NS_IF" multicast on
    ip netns exec "$NS" ip route add 224.0.0.0/4 dev "$NS_IF" 2>/dev/null || true
    ip route add 224.0.0.0/4 dev "$HOST_IF" 2>/dev/null || true
}

down() {
    ip route del 224.0.0.0/4 dev "$HOST_IF" 2>/dev/null || true
    ip link del "$HOST_IF" 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
}

case "${1:-up}" in
    up) up ;;
    down) down ;;
    exec) shift; exec ip netns exec "$NS" "$@" ;;
    *) echo "usage: $0 up|down|exec CMD..." >&2; exit 2 ;;
esac
