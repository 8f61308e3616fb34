#!/usr/bin/env python3
"""Prints aapt2 stable ids that give each name of the R.java files kept as source in the tree the
number that R.java holds, so a lookup through either R finds the same resource.
Usage: pin-ids.py SRC_DIR APP_PACKAGE R_PACKAGE..."""
import re, sys
from pathlib import Path

SOURCE_R = [p.replace(".", "/") + "/R.java" for p in sys.argv[3:]]

pins = {}
for r in SOURCE_R:
    text = (Path(sys.argv[1]) / r).read_text()
    for m in re.finditer(r"static final class (\w+) \{(.*?)(?=static final class|\Z)", text, re.S):
        if m.group(1) == "styleable":
            continue
        for f in re.finditer(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", m.group(2)):
            key, v = (m.group(1), f.group(1)), int(f.group(2), 0)
            if pins.setdefault(key, v) != v:
                sys.exit(f"{key[0]}/{key[1]} has two numbers: {pins[key]:#x} and {v:#x}")
for (t, n), v in sorted(pins.items()):
    print(f"{sys.argv[2]}:{t}/{n} = {v:#010x}")
