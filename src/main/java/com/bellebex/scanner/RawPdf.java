/*
 * Assembles a whole PDF in memory, then writes it in one go. Input files whose SOF header jpegSize
 * can parse are kept. Then come the catalog, the page tree, and for each page a page, image and
 * content object, with each object's byte offset recorded for the cross-reference table. write
 * encodes as ISO-8859-1, so byte offsets equal character counts. The output file is opened only
 * after all bytes exist, so an earlier exception creates no file.
 */
package com.bellebex.scanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a PDF by writing the raw bytes directly and embedding each page's
 * JPEG as-is as a DCTDecode image XObject, without any PDF library.
 *
 * One A4 page per image, image fitted (aspect kept) and centered. 72 user-units per
 * inch, A4 = 595 x 842.
 */
public final class RawPdf {

    public static final int A4_W = 595, A4_H = 842;
    /**
     * Margin in points on every side of the page.
     */
    private static final int MARGIN = 18;

    private RawPdf() {}

    /** Writes a PDF with one page per image. Returns the number of pages written. */
    public static int build(List<File> pages, File out) throws Exception {
        // --- gather usable pages with their bytes and decoded size ---
        List<byte[]> data = new ArrayList<byte[]>();
        // data and sizes are parallel: index i in both describes the same kept page.
        List<int[]> sizes = new ArrayList<int[]>();
        for (File f : pages) {
            byte[] b = readAll(f);
            int[] wh = jpegSize(b);
            if (wh == null) continue;      // not a valid JPEG — skip it
            data.add(b);
            sizes.add(wh);
        }
        if (data.isEmpty()) return 0;

        ByteArrayOutputStream o = new ByteArrayOutputStream();

        // object numbering:
        //   1 = Catalog, 2 = Pages
        //   page i (0-based): pageObj = 3+3i, imgObj = 4+3i, contentObj = 5+3i
        int n = data.size();
        // Two pages give 2 + 6 = 8 objects numbered 1..8, with the second page using objects 6, 7
        // and 8.
        int total = 2 + 3 * n;
        List<Integer> offsets = new ArrayList<Integer>();
        // One extra slot lets the list be indexed by object number; slot 0 stays unused, matching
        // the free xref entry.
        for (int k = 0; k < total + 1; k++) offsets.add(0);   // index by object number

        write(o, "%PDF-1.4\n");

        // 1: Catalog
        offsets.set(1, o.size());
        write(o, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");

        // 2: Pages
        StringBuilder kids = new StringBuilder();
        // For two pages, this gives "3 0 R 6 0 R".
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        offsets.set(2, o.size());
        write(o, "2 0 obj\n<< /Type /Pages /Kids [ " + kids.toString().trim() + " ] /Count " + n + " >>\nendobj\n");

        for (int i = 0; i < n; i++) {
            int pageObj = 3 + 3 * i, imgObj = 4 + 3 * i, contentObj = 5 + 3 * i;
            int[] wh = sizes.get(i);
            byte[] jpg = data.get(i);

            // Page
            offsets.set(pageObj, o.size());
            write(o, pageObj + " 0 obj\n<< /Type /Page /Parent 2 0 R"
                    + " /MediaBox [0 0 " + A4_W + " " + A4_H + "]"
                    + " /Resources << /XObject << /Im0 " + imgObj + " 0 R >> >>"
                    + " /Contents " + contentObj + " 0 R >>\nendobj\n");

            // Image XObject (DCTDecode = raw JPEG bytes, embedded as-is). The colour space follows
            // the JPEG's component count; CMYK JPEGs hold inverted values (Adobe's convention),
            // which the /Decode array turns back.
            offsets.set(imgObj, o.size());
            write(o, imgObj + " 0 obj\n<< /Type /XObject /Subtype /Image"
                    + " /Width " + wh[0] + " /Height " + wh[1]
                    + " /ColorSpace " + (wh[2] == 1 ? "/DeviceGray"
                            : wh[2] == 4 ? "/DeviceCMYK /Decode [1 0 1 0 1 0 1 0]" : "/DeviceRGB")
                    + " /BitsPerComponent 8"
                    + " /Filter /DCTDecode /Length " + jpg.length + " >>\nstream\n");
            // The JPEG bytes are copied unchanged, so /Length must be exactly jpg.length for
            // readers to find the stream end.
            o.write(jpg);
            write(o, "\nendstream\nendobj\n");

            // Content stream: fit image into the area (aspect kept), centered
            float areaW = A4_W - 2 * MARGIN, areaH = A4_H - 2 * MARGIN;
            // A 4000x3000 image gives s = min(559/4000, 806/3000) = 0.13975, so w = 559 and h =
            // 419.25. It sits at x = 18 and y = 211.375, with the PDF origin at the bottom left.
            float s = Math.min(areaW / wh[0], areaH / wh[1]);
            float w = wh[0] * s, h = wh[1] * s;
            float x = (A4_W - w) / 2f, y = (A4_H - h) / 2f;
            // The cm matrix stretches the image's unit square to w by h at (x, y). Locale.US keeps
            // '.' as the decimal separator, which the PDF number syntax needs.
            String content = String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q\n", w, h, x, y);
            offsets.set(contentObj, o.size());
            // The content is pure ASCII, so its character length equals its byte length.
            write(o, contentObj + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n"
                    + content + "endstream\nendobj\n");
        }

        // xref
        int xrefAt = o.size();
        // Each xref entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, the type
        // letter and the line end. Entry 0 is the head of the free list with generation 65535.
        write(o, "xref\n0 " + (total + 1) + "\n");
        write(o, "0000000000 65535 f \n");
        for (int k = 1; k <= total; k++) {
            write(o, String.format(Locale.US, "%010d 00000 n \n", offsets.get(k)));
        }
        write(o, "trailer\n<< /Size " + (total + 1) + " /Root 1 0 R >>\n");
        // startxref gives the byte offset where the "xref" keyword starts, so readers can find the
        // table from the file end.
        write(o, "startxref\n" + xrefAt + "\n%%EOF\n");

        FileOutputStream fos = new FileOutputStream(out);
        try {
            fos.write(o.toByteArray());
        } finally {
            fos.close();
        }
        return n;
    }

    private static void write(ByteArrayOutputStream o, String s) throws Exception {
        // ISO-8859-1 maps each char to one byte.
        o.write(s.getBytes("ISO-8859-1"));
    }

    private static byte[] readAll(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Reads the image size and component count (width, height, components) from a JPEG's SOF
     * marker by walking the segments. Returns null if there is no SOI or no SOF marker is found.
     * Format: FF D8 (SOI), then segments FF xx [len_hi len_lo ...]; SOF markers
     * FFC0..FFCF (excluding C4, C8 and CC) carry: precision, height_hi, height_lo,
     * width_hi, width_lo, components.
     */
    public static int[] jpegSize(byte[] b) {
        if (b == null || b.length < 4) return null;
        // A JPEG must start with FF D8.
        if ((b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) return null; // no SOI
        int i = 2;
        // The bound keeps indexes i through i+9 inside the array, covering every byte an SOF read
        // needs.
        while (i + 9 < b.length) {
            // A byte other than FF cannot start a marker, so the scan moves ahead one byte until
            // it finds one.
            if ((b[i] & 0xFF) != 0xFF) { i++; continue; }      // resync
            int marker = b[i + 1] & 0xFF;
            // standalone markers with no length (SOI / TEM / RSTn)
            if (marker == 0xD8 || marker == 0x01
                    || (marker >= 0xD0 && marker <= 0xD7)) { i += 2; continue; }
            // The big-endian segment length counts its own two bytes. An APP0 of length 16 at i =
            // 2 therefore puts the next marker at 2 + 2 + 16 = 20.
            int len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            boolean sof = marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (sof) {
                // After the two length bytes comes one precision byte, so height is at i+5..i+6
                // and width at i+7..i+8, then the component count at i+9. The result is ordered
                // {width, height, components}.
                int h = ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF);
                int w = ((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF);
                return new int[]{w, h, b[i + 9] & 0xFF};
            }
            i += 2 + len;
        }
        return null;
    }
}
