#!/bin/sh
# Stand-in for the USB token: makes a SoftHSM token (Debian's softhsm2, a real PKCS#11 token in
# software) in a folder of its own, and prints the SOFTHSM2_CONF line the program needs.
# Use: sh stubs/make-token.sh [folder, default target/softhsm] [user PIN, default 1234]
set -e
dir=$(realpath -m "${1:-target/softhsm}")
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
SOFTHSM2_CONF="$dir/softhsm2.conf" softhsm2-util --init-token --free --label "DSC Token" --so-pin 87654321 --pin "${2:-1234}" >/dev/null
echo "export SOFTHSM2_CONF=$dir/softhsm2.conf"
