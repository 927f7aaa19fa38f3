#!/usr/bin/env python3
"""Builds the language pack src/main/resources/lng from the texts in src/main/lang.

Layout read by Main.loadLanguageSection: a table of 4-byte big-endian offsets (slot 0 holds
section 0, language L's section s is slot L*3+s), then each section: a short string count, a
short buffer length, one length per string (one byte, or two when the first has its top bit
set: low 7 bits, then the rest) and the Latin-1 bytes of the strings.
Texts are lines "index text" with the index into Main.strings; an index not listed is empty.
"""
import os
import struct

LANGS = ["en", "fr", "it", "de", "es", "pt", "br"]  # the order of Main.languageCodes
SECTIONS = [(0, 37), (37, 62), (62, 143), (143, 143)]  # section 3 (the play mode's) is empty
HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main")


def read_texts(name):
    texts = {}
    with open(os.path.join(HERE, "lang", name + ".txt"), encoding="utf-8") as f:
        for line in f:
            index, _, text = line.rstrip("\n").partition(" ")
            texts[int(index)] = text
    return texts


def section(texts, first, end):
    data = [texts.get(i, "").encode("latin-1") for i in range(first, end)]
    out = struct.pack(">hh", len(data), max([len(d) for d in data] + [0]))
    for d in data:
        assert len(d) < 1 << 14
        out += bytes([len(d)]) if len(d) < 128 else bytes([0x80 | len(d) & 0x7F, len(d) >> 7])
    return out + b"".join(data)


def main():
    sections = [section(read_texts("common"), *SECTIONS[0])]
    for lang in LANGS:
        texts = read_texts(lang)
        sections += [section(texts, *bounds) for bounds in SECTIONS[1:]]
    slots = len(LANGS) * 3 + 1
    offsets, pos = [], slots * 4
    for data in sections:
        offsets.append(pos)
        pos += len(data)
    with open(os.path.join(HERE, "resources", "lng"), "wb") as f:
        f.write(b"".join(struct.pack(">i", o) for o in offsets) + b"".join(sections))


main()
