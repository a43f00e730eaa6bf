package com.bellebex.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    @Test
    public void pdfBuilderWritesOnePagePerDecodableImage() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File jpeg = MainActivityTest.jpeg(new File(dir, "a.jpg"));
        File broken = new File(dir, "b.jpg");
        Files.write(broken.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 0, 0});
        File png = new File(dir, "c.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            MainActivityTest.picture(300, 200).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File pdf = new File(dir, "out.pdf");
        assertEquals(2, PdfBuilder.build(Arrays.asList(jpeg, broken, png), pdf));
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(2, MainActivityTest.count(text, "/MediaBox [0 0 595 842]"));
    }

    @Test
    public void jpegSizeReadsTheFrameHeaderPastOtherSegments() {
        // SOI, APP0 (length 16), DHT (length 4, not a frame), SOF0 of 0x0456 x 0x0123.
        byte[] afterSegments = bytes(0xFF, 0xD8, 0xFF, 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
                0xFF, 0xC4, 0, 4, 0, 0, 0xFF, 0xC0, 0, 11, 8, 0x01, 0x23, 0x04, 0x56, 3, 0, 0, 0);
        assertArrayEquals(new int[]{0x456, 0x123, 3}, RawPdf.jpegSize(afterSegments));
        // Standalone TEM and RST0 markers carry no length; SOF2 follows them.
        byte[] afterStandalone = bytes(0xFF, 0xD8, 0xFF, 0x01, 0xFF, 0xD0, 0xFF, 0xC2, 0, 11, 8, 0, 40, 0, 30, 3, 0, 0, 0);
        assertArrayEquals(new int[]{30, 40, 3}, RawPdf.jpegSize(afterStandalone));

        assertNull(RawPdf.jpegSize(bytes(0x89, 'P', 'N', 'G', 0xFF, 0xC0, 0, 11, 8, 0, 40, 0, 30, 3, 0, 0, 0)));
        assertNull(RawPdf.jpegSize(bytes(0xFF, 0xD8, 0xFF, 0xE0, 0, 4, 0, 0, 0xFF, 0xD9, 0, 0, 0, 0, 0, 0)));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
