/*
 * Renders each page of a PDF to a JPEG with Android's PdfRenderer and writes tmp0.html, which
 * shows the pages in order as full-width images. The constructor empties the output directory,
 * then renders and saves one page at a time. Its finally block closes the page, renderer, file
 * descriptor and page stream. convert deletes tmp0.html if the constructor throws.
 */
package cn.cyronex.iat.poi;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

//pdf转换为html
public class Pdf {

    /**
     * Turns off lint's API-level check; PdfRenderer is available from API level 21.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    public Pdf(String inputPAth, String outputPAth, Handler handler) throws IOException {
        // 如果目录存在先删除目录
        File out = new File(outputPAth);
        if (out.exists()) {
            Utils.deleteDir(out);
        }
        out.mkdirs();
        File htmlFile = new File(outputPAth + "/tmp" + 0 + ".html");
        htmlFile.createNewFile();
        FileOutputStream htmlStream = new FileOutputStream(htmlFile);
        ParcelFileDescriptor parcelFileDescriptor = null;
        PdfRenderer pdfRenderer = null;
        PdfRenderer.Page page = null;
        try {

        // The style makes each page image fill the page width, with a border and a gap below it.
        htmlStream.write("<html><head><meta charset=\"utf-8\"><style>img{width:100%;border:1px solid black;margin-bottom:10px;}</style></head><body>".getBytes());

        parcelFileDescriptor = ParcelFileDescriptor.open(new File(inputPAth), ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer = new PdfRenderer(parcelFileDescriptor);

        for (int pageNumber = 0; pageNumber < pdfRenderer.getPageCount(); pageNumber++) {
            page = pdfRenderer.openPage(pageNumber);
            // One bitmap pixel per PDF point, since PdfRenderer gives page sizes in points.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bitmap is filled light gray first, so any area the page leaves uncovered keeps
            // that gray.
            canvas.drawARGB(255, 230, 230, 230);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Files are numbered from 0; for example, the third page becomes img_2.jpg.
            String imagePath = String.format(Locale.getDefault() , "%s/img_%d.jpg", outputPAth, pageNumber);
            FileOutputStream mFileOutputStream = new FileOutputStream(imagePath);
            try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, mFileOutputStream);
            mFileOutputStream.flush();
            } finally {
            mFileOutputStream.close();
            }
            // 继续写
            htmlStream.write(String.format(Locale.getDefault(), "<div><img src=\"file://%s\" /></div>", imagePath).getBytes());
            page.close();
            // Cleared so the finally block does not close the same page a second time.
            page = null;
        }

        htmlStream.write("</body></html>".getBytes());
        htmlStream.flush();
        } finally {
            if (page != null) {
                page.close();
            }
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
            // Closed last, after the rendering resources, on both success and failure.
            htmlStream.close();
        }

    }


    /**
     * Any exception is printed and tmp0.html removed, so the caller finds no HTML for a failed
     * conversion.
     */
    public static void convert(String inputPAth, String outputPAth, Handler handler) {
        try {
            new Pdf(inputPAth, outputPAth, handler);
        } catch (Exception e) {
            System.out.println("readAndWrite Exception:" + e.getMessage());
            e.printStackTrace();
            // Page images that were already saved stay in the directory.
            new File(outputPAth + "/tmp0.html").delete();
        }
    }

}
