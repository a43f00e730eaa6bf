/*
 * Draws image files onto A4 pages with Android's PdfDocument, one page per image that decodes,
 * scaling each uniformly to fit inside an 18-point margin and centering it. Its decode method
 * downsamples large images and is also used by MainActivity for thumbnails.
 */
package com.bellebex.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public final class PdfBuilder {

    /**
     * A4 size in PDF points at 72 per inch.
     */
    public static final int A4_W = 595, A4_H = 842;
    private PdfBuilder() {}

    /** Builds a PDF with one page per decodable image in the given order. Returns pages written. */
    public static int build(List<File> pages, File out) throws Exception {
        PdfDocument doc = new PdfDocument();
        int pn = 0;
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        try {
            for (File f : pages) {
                Bitmap b = decode(f);
                if (b == null) continue;
                pn++;
                // Page numbers come from pn, which counts only decoded images, so pages stay
                // numbered 1..n with no gaps when files are skipped.
                PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(A4_W, A4_H, pn).create());
                Canvas c = page.getCanvas();
                c.drawColor(Color.WHITE);

                int margin = 18;
                RectF area = new RectF(margin, margin, A4_W - margin, A4_H - margin);
                // For a 1200x1600 image, the area is 559x806 and s = min(0.4658, 0.5038) = 0.4658.
                // That gives dw = 559 and dh ≈ 745.3, placed at left 18 and top ≈ 48.4.
                float s = Math.min(area.width() / b.getWidth(), area.height() / b.getHeight());
                float dw = b.getWidth() * s, dh = b.getHeight() * s;
                float left = area.left + (area.width() - dw) / 2f;
                float top = area.top + (area.height() - dh) / 2f;
                c.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                        new RectF(left, top, left + dw, top + dh), p);
                doc.finishPage(page);
                b.recycle();
            }
            FileOutputStream fos = new FileOutputStream(out);
            try {
                doc.writeTo(fos);
            } finally {
                fos.close();
            }
            return pn;
        } finally {
            // The document is closed even when decoding or writing throws.
            doc.close();
        }
    }

    /** Decodes a page, downsampled so its longer side stays at most 2400 pixels. */
    public static Bitmap decode(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        // When the bounds decode fails, the sizes are -1, sample stays 1, and the full decode then
        // returns null.
        int max = Math.max(o.outWidth, o.outHeight);
        int sample = 1;
        while (max / sample > 2400) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
    }
}
