package com.bellebex.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.core.ShareProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final File pages = new File(files, "pages");

    @Test
    public void startShowsTheBaseScreen() throws Exception {
        Activity a = Launch.start();
        assertTrue(a instanceof MainActivity);
        assertEquals(Arrays.asList("ماسح المستندات", "0 صفحة · 0 كيلوبايت", "تصوير ورقة", "استيراد صور",
                "إنشاء PDF", "الصفحات", "مفيش صفحات. صوّر ورقة أو استورد صورة."), screen(a));
    }

    @Test
    public void captureMovesTheCameraPhotoIntoPages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity a = Launch.start();
        Intent camera = clickForResult(a, "تصوير ورقة");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.toString().matches("content://com\\.bellebex\\.scanner\\.share/scan_\\d+\\.jpg"));
        try (OutputStream o = a.getContentResolver().openOutputStream(out)) {
            picture(120, 160).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("اتضافت صفحة", ShadowToast.getTextOfLatestToast());
        assertTrue(pages.list()[0].matches("page_\\d+\\.jpg"));
        assertEquals(1, pages.list().length);
        assertEquals(0, files.listFiles((d, n) -> n.startsWith("scan_")).length);
        assertTrue(screen(a).contains("صفحة 1"));

        // The camera wrote nothing; a cancel does nothing at all.
        camera = clickForResult(a, "تصوير ورقة");
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("الصورة مجتش من الكاميرا", ShadowToast.getTextOfLatestToast());
        camera = clickForResult(a, "تصوير ورقة");
        shadowOf(a).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, pages.list().length);

        // The activity is recreated, as on rotation, while the camera is open.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        camera = clickForResult(c.get(), "تصوير ورقة");
        c.recreate();
        try (OutputStream o = a.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture(120, 160).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("اتضافت صفحة", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pages.list().length);
    }

    @Test
    public void captureAsksForTheCameraAndReportsWhatStopsIt() throws Exception {
        Activity a = Launch.start();
        click(a, "تصوير ورقة");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(77, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        a.onRequestPermissionsResult(77, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("التصوير محتاج إذن الكاميرا", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, "تصوير ورقة");
        assertEquals("مفيش كاميرا متاحة على الجهاز", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importCopiesEveryPickedImageThatOpens() throws Exception {
        File picked = new File(files, "picked");
        File one = jpeg(new File(picked, "one.jpg")), two = jpeg(new File(picked, "two.jpg"));
        Activity a = Launch.start();
        Intent picker = clickForResult(a, "استيراد صور");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        ClipData clip = ClipData.newRawUri("", ShareProvider.uriFor(a, one));
        clip.addItem(new ClipData.Item(ShareProvider.uriFor(a, two)));
        clip.addItem(new ClipData.Item(ShareProvider.uriFor(a, new File(picked, "gone.jpg"))));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, several);
        assertEquals("2 صورة اتضافت", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pages.list().length);
        for (File f : pages.listFiles()) assertEquals(one.length(), f.length());

        picker = clickForResult(a, "استيراد صور");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ShareProvider.uriFor(a, two)));
        assertEquals("1 صورة اتضافت", ShadowToast.getTextOfLatestToast());
        assertEquals(3, pages.list().length);
        assertTrue(screen(a).contains("صفحة 3"));
    }

    @Test
    public void pagesShowAsCardsAndDeletingOneUpdatesTheList() throws Exception {
        File first = jpeg(new File(pages, "page_1.jpg"));
        File second = new File(pages, "page_2.jpg");
        Files.write(second.toPath(), new byte[3000]);
        Activity a = Launch.start();
        List<String> shown = screen(a);
        assertTrue(shown.contains("2 صفحة · " + (first.length() + 3000) / 1024 + " كيلوبايت"));
        assertTrue(shown.containsAll(Arrays.asList("صفحة 1", first.length() / 1024 + " ك.ب", "صفحة 2", "2 ك.ب")));
        ImageView thumb = views(card(a, "صفحة 1"), ImageView.class);
        assertNotNull(thumb);
        int w = Math.round(90 * a.getResources().getDisplayMetrics().density);
        assertEquals(w, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        assertNull(views(card(a, "صفحة 2"), ImageView.class));

        click(card(a, "صفحة 1"), "حذف الصفحة");
        assertFalse(first.exists());
        assertEquals(1, pages.list().length);
        shown = screen(a);
        assertTrue(shown.containsAll(Arrays.asList("1 صفحة · 2 كيلوبايت", "صفحة 1", "2 ك.ب")));
        assertFalse(shown.contains("صفحة 2"));

        // A page already at the thumbnail's size keeps a thumbnail that can be drawn.
        try (FileOutputStream out = new FileOutputStream(new File(pages, "page_3.jpg"))) {
            picture(w, w).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        thumb = views(card(Launch.start(), "صفحة 2"), ImageView.class);
        assertFalse(((BitmapDrawable) thumb.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void buildPdfWritesOnePagePerJpegThroughTheDialog() throws Exception {
        jpeg(new File(pages, "page_1.jpg"));
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_BYTE_GRAY), "jpg", new File(pages, "page_2.jpg"));
        Files.write(new File(pages, "page_3.jpg").toPath(), "not a jpeg".getBytes(StandardCharsets.US_ASCII));
        Activity a = Launch.start();
        AlertDialog ask = clickForDialog(a, "إنشاء PDF");
        assertEquals("إنشاء PDF من 3 صفحة", shadowOf(ask).getTitle().toString());
        assertEquals("مستند", views(ask.getWindow().getDecorView(), EditText.class).getText().toString());
        press(ask, AlertDialog.BUTTON_POSITIVE);

        File pdf = new File(files, "مستند.pdf");
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertEquals(2, count(text, "/Type /Page "));
        assertEquals(2, count(text, "/Filter /DCTDecode"));
        assertEquals(1, count(text, "/ColorSpace /DeviceGray"));
        Matcher xref = Pattern.compile("xref\n0 (\\d+)\n").matcher(text);
        assertTrue(xref.find());
        assertEquals(9, Integer.parseInt(xref.group(1)));
        for (int k = 1; k < 9; k++) {
            int at = Integer.parseInt(text.substring(xref.end() + 20 * k, xref.end() + 20 * k + 10));
            assertTrue(text.startsWith(k + " 0 obj\n", at));
        }
        assertTrue(text.endsWith("startxref\n" + xref.start() + "\n%%EOF\n"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تم إنشاء PDF", shadowOf(done).getTitle().toString());
        assertTrue(Launch.texts(done.getWindow().getDecorView()).containsAll(Arrays.asList(
                "الملف جاهز: مستند.pdf", "2 صفحة · " + bytes.length / 1024 + " كيلوبايت")));
    }

    @Test
    public void buildPdfNeedsPagesAValidJpegAndFallsBackToTheDefaultName() throws Exception {
        Activity a = Launch.start();
        click(a, "إنشاء PDF");
        assertEquals("ضيف صفحة الأول", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Files.write(new File(pages, "page_1.jpg").toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        AlertDialog ask = clickForDialog(a, "إنشاء PDF");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("مفيش صور صالحة", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "مستند.pdf").exists());

        jpeg(new File(pages, "page_2.jpg"));
        ask = clickForDialog(a, "إنشاء PDF");
        views(ask.getWindow().getDecorView(), EditText.class).setText("   ");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(files, "مستند.pdf").exists());
    }

    @Test
    public void shareSendsThePdfThroughTheProvider() throws Exception {
        jpeg(new File(pages, "page_1.jpg"));
        Activity a = Launch.start();
        AlertDialog ask = clickForDialog(a, "إنشاء PDF");
        views(ask.getWindow().getDecorView(), EditText.class).setText("عقد الإيجار");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", a.getContentResolver().getType(stream));
        try (InputStream in = a.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(new File(files, "عقد الإيجار.pdf").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void selfCheckShowsThePdfEngineRowWithTheSavedPages() throws Exception {
        jpeg(new File(pages, "page_1.jpg"));
        jpeg(new File(pages, "page_2.jpg"));
        Activity a = Launch.start();
        find(a.getWindow().getDecorView(), "ماسح المستندات").performLongClick();
        List<String> rows = Launch.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(rows.containsAll(Arrays.asList("محرّك الـPDF", "✓ ناجح",
                "المولّد جاهز (A4/DCTDecode) · 2 صفحة محفوظة في التطبيق")));
    }

    // --- helpers ---

    static Bitmap picture(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 90, 200));
        return b;
    }

    static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture(120, 160).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static List<String> screen(Activity a) { return Launch.texts(a.getWindow().getDecorView()); }

    private static TextView find(View root, String text) {
        return (TextView) first(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static <T extends View> T views(View root, Class<T> type) {
        return type.cast(first(root, type::isInstance));
    }

    /** The first view under root, depth first, that matches. */
    private static View first(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = first(((ViewGroup) root).getChildAt(i), match);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The card whose label row holds the text. */
    private static LinearLayout card(Activity a, String label) {
        return (LinearLayout) find(a.getWindow().getDecorView(), label).getParent().getParent();
    }

    private static void click(Activity a, String text) { click(a.getWindow().getDecorView(), text); }

    private static void click(View root, String text) {
        assertTrue(find(root, text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent clickForResult(Activity a, String text) {
        click(a, text);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private static AlertDialog clickForDialog(Activity a, String text) {
        click(a, text);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }
}
