#!/usr/bin/env bash
# Runs "$@" with an Android-like view of the file system: in a private mount namespace, an overlay
# on /usr/bin (and so /bin) whose upper layer holds a whiteout for su hides the host's util-linux
# su, as no su exists on an unrooted device. The host outside the namespace keeps it. Needs root.
set -euo pipefail
dir=$(cd "$(dirname "$0")/.." && pwd)/target/fsview
rm -rf "$dir"
mkdir -p "$dir/upper" "$dir/work"
mknod "$dir/upper/su" c 0 0
exec unshare -m --propagation private sh -c \
  'mount -t overlay overlay -o "lowerdir=/usr/bin,upperdir=$0/upper,workdir=$0/work" /usr/bin && exec "$@"' "$dir" "$@"
