#!/usr/bin/env python3
"""Renumbers the resource types in an APK built by Debian's aapt so they match R.java.

aapt (v1) always reserves type id 1 for "attr", even when the app declares no attrs, and will not
give id 1 to any other type, so drawable, mipmap and string come out at 0x7f02.., 0x7f03..,
0x7f04... R.java has them at 0x7f01.., 0x7f02.., 0x7f03... With no attr entries, this moves the
empty attr type to the end of the type list and every other type down by one. The binary manifest
in the APK keeps aapt's ids; Robolectric reads the source manifest.
Usage: arsc_type_ids.py resources.apk
"""
import struct
import sys
import zipfile


def renumber(arsc):
    b = bytearray(arsc)
    pool_size = struct.unpack_from('<I', b, 12 + 4)[0]
    pkg = 12 + pool_size
    pkg_header, pkg_size = struct.unpack_from('<HI', b, pkg + 2)
    types = pkg + struct.unpack_from('<I', b, pkg + 268)[0]
    count = struct.unpack_from('<I', b, types + 8)[0]
    offsets = types + struct.unpack_from('<H', b, types + 2)[0]
    first = struct.unpack_from('<I', b, offsets)[0]
    names_at = types + struct.unpack_from('<I', b, types + 20)[0]
    # UTF-8 pool entry: char count, byte count, bytes.
    if bytes(b[names_at + first + 2:names_at + first + 6]) != b'attr':
        return None
    at = pkg + pkg_header
    while at < pkg + pkg_size:
        kind, _, size = struct.unpack_from('<HHI', b, at)
        if kind in (0x0201, 0x0202):  # type, type spec
            if b[at + 8] != 1:
                b[at + 8] -= 1
            elif kind == 0x0202 and struct.unpack_from('<I', b, at + 12)[0] == 0:
                b[at + 8] = count  # the empty attr spec goes last
            else:
                sys.exit('arsc_type_ids: the app declares attrs; R.java ids cannot be kept')
        at += size
    ids = list(struct.unpack_from('<%dI' % count, b, offsets))
    struct.pack_into('<%dI' % count, b, offsets, *(ids[1:] + ids[:1]))
    return bytes(b)


def main(apk):
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = renumber(data) or data
            z.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
