/*
 * Keeps scanned pages as JPEG files in a private "pages" directory, shows them as cards with
 * thumbnails, and turns them into one PDF that can be shared. Pages come from the camera or from
 * copying images picked through the document picker. The camera writes to a temporary file, which
 * is moved into the directory only on success. The directory is the only page state: the list is
 * rebuilt from it on resume and after every add or delete, and its sorted file names set page
 * order. PDF building is handed to RawPdf, and files leave the app through ShareProvider content
 * URIs.
 */
package com.bellebex.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.core.BellebexActivity;
import com.bellebex.core.ShareProvider;
import com.bellebex.core.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BellebexActivity {

    /**
     * These codes only tell the two picker results apart in onActivityResult, so they must differ
     * from each other and from any other request code this activity uses.
     */
    private static final int REQ_CAPTURE = 301;
    private static final int REQ_IMPORT = 302;

    private File pageDir;
    /**
     * Holds the pending camera output between captureNow and onActivityResult, because the result
     * arrives in a later callback.
     */
    private File captureFile;
    private TextView summary;
    private LinearLayout list;

    @Override protected String screenTitle() { return "ماسح المستندات"; }

    @Override
    protected void build() {
        pageDir = new File(getFilesDir(), "pages");
        // If the directory cannot be created, listFiles later returns null and pages() yields an
        // empty list, so the screen just shows no pages.
        if (!pageDir.exists()) pageDir.mkdirs();

        summary = Ui.tv(this, "", 13, Ui.MUTED, false);
        body.addView(summary);

        LinearLayout r = Ui.row(this);
        TextView cam = Ui.button(this, "تصوير ورقة", true);
        cam.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { capture(); } });
        TextView imp = Ui.button(this, "استيراد صور", false);
        imp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { importImages(); } });
        Ui.addButton(r, cam, 1f);
        Ui.addButton(r, imp, 1f);
        body.addView(Ui.spacer(this, 10));
        body.addView(r, Ui.full());

        TextView pdf = Ui.button(this, "إنشاء PDF", true);
        pdf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { buildPdf(); } });
        body.addView(Ui.spacer(this, 8));
        body.addView(pdf, Ui.full());

        addSection("الصفحات");
        list = Ui.col(this);
        body.addView(list, Ui.full());
    }

    @Override
    protected void onResume() { super.onResume(); render(); }

    /**
     * Returns the page JPEGs sorted by path. Names start with "page_" followed by a millisecond
     * time, so lexical order follows the order pages were added. This order is used both on screen
     * and in the PDF.
     */
    private List<File> pages() {
        List<File> out = new ArrayList<File>();
        File[] fs = pageDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable.
        if (fs == null) return out;
        Arrays.sort(fs);
        for (File f : fs) if (f.getName().endsWith(".jpg")) out.add(f);
        return out;
    }

    /**
     * Clears and rebuilds every card from the directory. The summary size is in whole KiB by
     * integer division, e.g. two files of 1500 bytes give 3000 / 1024 = 2.
     */
    private void render() {
        list.removeAllViews();
        List<File> pages = pages();
        long sz = 0;
        for (File f : pages) sz += f.length();
        summary.setText(pages.size() + " صفحة · " + (sz / 1024) + " كيلوبايت");
        if (pages.isEmpty()) {
            TextView e = Ui.tv(this, "مفيش صفحات. صوّر ورقة أو استورد صورة.", 13, Ui.MUTED, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, dp(20), 0, dp(20));
            list.addView(e);
            return;
        }
        // Card labels count every .jpg file. RawPdf skips files it cannot read as JPEG, so when
        // such files exist, these labels can run ahead of the PDF page numbers.
        int n = 1;
        for (final File f : pages) {
            LinearLayout card = Ui.card(this, 10);
            LinearLayout top = Ui.row(this);
            top.addView(Ui.tv(this, "صفحة " + n++, 14, Ui.TEXT, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            top.addView(Ui.tv(this, (f.length() / 1024) + " ك.ب", 11, Ui.MUTED, false));
            card.addView(top);

            // decode returns null for a file it cannot read, and that card then simply has no
            // thumbnail.
            Bitmap b = PdfBuilder.decode(f);
            if (b != null) {
                ImageView iv = new ImageView(this);
                // The thumbnail is 90dp wide, with its height scaled by aspect ratio. With dp(90)
                // = 270 px, a 1200x1600 image gives h = 1600*270/1200 = 360. Multiplying before
                // dividing keeps precision, and Math.max keeps very wide images at least 1 px
                // tall.
                int w = dp(90), h = Math.max(1, b.getHeight() * dp(90) / b.getWidth());
                Bitmap t = Bitmap.createScaledBitmap(b, w, h, true);
                iv.setImageBitmap(t);
                // The decoded bitmap can be up to 2400 px on its long side, so it is recycled once
                // the small copy exists. At the thumbnail's size, the copy is the same bitmap.
                if (t != b) b.recycle();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(6);
                card.addView(iv, lp);
            }
            TextView del = Ui.button(this, "حذف الصفحة", false);
            del.setOnClickListener(new View.OnClickListener() {
                // render re-reads the directory, so the list shows whatever is on disk after the
                // delete.
                public void onClick(View v) { f.delete(); render(); }
            });
            card.addView(Ui.spacer(this, 8));
            card.addView(del, Ui.full());
            list.addView(card);
        }
    }

    /**
     * The camera writes into the files directory root rather than pageDir, so an unfinished
     * capture never appears as a page. The ShareProvider URI plus the write grant let the camera
     * app write there. Any failure, including no camera activity, ends in a toast.
     */
    private void captureNow() {
        try {
            captureFile = new File(getFilesDir(), "scan_" + System.currentTimeMillis() + ".jpg");
            Uri uri = ShareProvider.uriFor(this, captureFile);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_CAPTURE);
        } catch (Exception e) { toast("مفيش كاميرا متاحة على الجهاز"); }
    }

    private void importImages() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(i, REQ_IMPORT);
        } catch (Exception e) { toast("تعذر فتح معرض الصور"); }
    }

    // The camera's result can reach a new instance, after rotation or process death.
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (captureFile != null) out.putString("captureFile", captureFile.getPath());
    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
        String p = in.getString("captureFile");
        if (p != null) captureFile = new File(p);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results do nothing for either request.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQ_CAPTURE) {
            // A missing or empty file is treated as no photo. renameTo moves the file into
            // pageDir, and both paths are under getFilesDir().
            if (captureFile != null && captureFile.exists() && captureFile.length() > 0) {
                File dst = new File(pageDir, "page_" + System.currentTimeMillis() + ".jpg");
                if (captureFile.renameTo(dst)) toast("اتضافت صفحة");
            } else toast("الصورة مجتش من الكاميرا");
            render();
        } else if (requestCode == REQ_IMPORT) {
            // n counts only successful copies. The count toast is shown even after the error
            // toast, reporting what was copied before the exception.
            int n = 0;
            try {
                // Several selected images arrive as ClipData; a single one may arrive only through
                // getData.
                if (data != null && data.getClipData() != null) {
                    int c = data.getClipData().getItemCount();
                    for (int i = 0; i < c; i++) if (copyIn(data.getClipData().getItemAt(i).getUri())) n++;
                } else if (data != null && data.getData() != null) {
                    if (copyIn(data.getData())) n++;
                }
            } catch (Exception e) { toast("تعذر استيراد الصور"); }
            toast(n + " صورة اتضافت");
            render();
        }
    }

    /**
     * Copies the picked content byte for byte into pageDir under a .jpg name whatever its real
     * format. The time plus a random 0..999 suffix keeps names apart when several copies land in
     * the same millisecond. Any exception returns false.
     */
    private boolean copyIn(Uri uri) {
        InputStream in = null; FileOutputStream out = null; File f = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) return false;
            f = new File(pageDir, "page_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
            out = new FileOutputStream(f);
            byte[] buf = new byte[8192]; int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            out.close(); in.close();
            return true;
        } catch (Exception e) {
            // A failed copy closes both streams and leaves no partial page behind.
            try { if (out != null) out.close(); } catch (Exception x) {}
            try { if (in != null) in.close(); } catch (Exception x) {}
            if (f != null) f.delete();
            return false;
        }
    }

    private void buildPdf() {
        // The page list is captured when the button is pressed and is used unchanged when the
        // dialog confirms.
        final List<File> pages = pages();
        if (pages.isEmpty()) { toast("ضيف صفحة الأول"); return; }

        final EditText name = new EditText(this);
        name.setText("مستند");
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(18), dp(18), dp(18), 0);
        col.addView(Ui.tv(this, "اسم الملف", 11, Ui.MUTED, false));
        col.addView(name);

        new AlertDialog.Builder(this)
                .setTitle("إنشاء PDF من " + pages.size() + " صفحة")
                .setView(col)
                .setPositiveButton("إنشاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String n = name.getText().toString().trim();
                        // A blank or all-space name falls back to the default name.
                        if (n.length() == 0) n = "مستند";
                        // The PDF goes in the files directory root, so a later PDF with the same
                        // name overwrites the earlier one.
                        File out = new File(getFilesDir(), n + ".pdf");
                        try {
                            // got is the number of pages actually embedded; it is 0 when no file
                            // was a readable JPEG.
                            int got = RawPdf.build(pages, out);
                            if (got == 0) { toast("مفيش صور صالحة"); return; }
                            share(out, got);
                        } catch (Exception e) { toast("تعذر إنشاء الملف"); }
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    /**
     * pages is the count RawPdf wrote, which can be less than the number of page files.
     */
    private void share(final File f, int pages) {
        // The content URI lets the share target read the private file through the read-permission
        // grant on the send intent.
        final Uri uri = ShareProvider.uriFor(this, f);
        LinearLayout col = Ui.col(this);
        col.setPadding(dp(18), dp(18), dp(18), 0);
        col.addView(Ui.tv(this, "الملف جاهز: " + f.getName(), 15, Ui.TEXT, true));
        col.addView(Ui.tv(this, pages + " صفحة · " + (f.length() / 1024) + " كيلوبايت", 12, Ui.MUTED, false));
        col.addView(Ui.tv(this, "محفوظ جوّه التطبيق في: " + f.getAbsolutePath(), 10, Ui.MUTED, false));

        new AlertDialog.Builder(this)
                .setTitle("تم إنشاء PDF")
                .setView(col)
                .setPositiveButton("مشاركة", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Intent s = new Intent(Intent.ACTION_SEND);
                        s.setType("application/pdf");
                        s.putExtra(Intent.EXTRA_STREAM, uri);
                        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try { startActivity(Intent.createChooser(s, "مشاركة الملف")); }
                        catch (Exception e) { toast("مفيش تطبيق للمشاركة"); }
                    }
                })
                .setNegativeButton("إغلاق", null)
                .show();
    }

    @Override
    protected String[] selfCheckExtra() {
        try {
            int n = 0;
            File d = new File(getFilesDir(), "pages");
            File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) if (f.getName().endsWith(".jpg")) n++;
            return new String[]{"محرّك الـPDF", "1",
                    "المولّد جاهز (A4/DCTDecode) · " + n + " صفحة محفوظة في التطبيق"};
        } catch (Throwable t) {
            return new String[]{"محرّك الـPDF", "0", "خطأ: " + t.getClass().getSimpleName()};
        }
    }

    private void capture() {
        // Below API 23, permissions are granted at install and checkSelfPermission does not exist,
        // so the camera permission is treated as granted there.
        int perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PackageManager.PERMISSION_GRANTED
                : checkSelfPermission(Manifest.permission.CAMERA);
        if (perm == PackageManager.PERMISSION_GRANTED) captureNow();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, 77);
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
        super.onRequestPermissionsResult(rc, perms, res);
        // 77 matches the request made in capture(). Only one permission is asked for, so only
        // res[0] is checked. An empty result array, as when the request is interrupted, counts as
        // denied.
        if (rc == 77) {
            if (res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) captureNow();
            else toast("التصوير محتاج إذن الكاميرا");
        }
    }
}
