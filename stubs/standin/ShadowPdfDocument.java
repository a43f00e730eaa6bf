/*
 * Stand-in for the native side of Android's PdfDocument (on a phone, Skia's PDF backend), which
 * Robolectric's native runtime does not have; robolectric.properties registers it for the tests
 * and the start. Each page is drawn on a real bitmap of the page's size, one pixel a point, and
 * writeTo writes a PDF whose pages show those bitmaps as JPEG images.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final Map<Long, List<Bitmap>> DOCUMENTS = new HashMap<>();
    private static long lastHandle;

    @Implementation
    protected long nativeCreateDocument() {
        DOCUMENTS.put(++lastHandle, new ArrayList<Bitmap>());
        return lastHandle;
    }

    /** Returns a native raster canvas on a new page bitmap; PdfDocument's PdfCanvas wraps and frees it. */
    @Implementation
    protected static long nativeStartPage(long doc, int width, int height,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        DOCUMENTS.get(doc).add(page);
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, page.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long doc) {}

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> pages = DOCUMENTS.get(doc);
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(null);
        for (Bitmap page : pages) {
            int first = objects.size() + 1, w = page.getWidth(), h = page.getHeight();
            kids.append(first).append(" 0 R ");
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            image.write(ascii("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            image.write(ascii(jpeg.size() + " >>\nstream\n"));
            jpeg.writeTo(image);
            image.write(ascii("\nendstream"));
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "]"
                    + " /Resources << /XObject << /Im0 " + (first + 1) + " 0 R >> >> /Contents " + (first + 2) + " 0 R >>"));
            objects.add(image.toByteArray());
            objects.add(ascii("<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream"));
        }
        objects.set(1, ascii("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>"));

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n"));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.size()));
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        int xrefAt = pdf.size();
        pdf.write(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefAt + "\n%%EOF\n"));
        pdf.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long doc) {
        for (Bitmap page : DOCUMENTS.remove(doc)) page.recycle();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }
}
