/*
 * Stand-in for the PdfViewPager library's es.voghdev.pdfviewpager.library.adapter.BasePDFPagerAdapter,
 * written for this project. The PDF renderer is not rebuilt: the adapter opens the file and keeps
 * it open until close(), counts the pages from the document's page objects (looking into
 * Flate-compressed streams too), and shows each page's place as a TextView "Página i de n". A file
 * that is missing or not a PDF is logged and gives no pages, as the library does.
 */
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class BasePDFPagerAdapter extends PagerAdapter {

    private static final String TAG = "BasePDFPagerAdapter";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern STREAM = Pattern.compile("(?<!end)stream\\r?\\n");

    protected final Context context;
    protected final String pdfPath;
    private RandomAccessFile file;
    private final int pageCount;

    public BasePDFPagerAdapter(Context context, String pdfPath) {
        this.context = context;
        this.pdfPath = pdfPath;
        int pages = 0;
        try {
            file = new RandomAccessFile(new File(pdfPath), "r");
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            pages = countPages(data);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + pdfPath, e);
            close();
        }
        this.pageCount = pages;
    }

    /**
     * Releases the file. The pages already shown stay in place.
     */
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close " + pdfPath, e);
            }
            file = null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        page.setText("Página " + (position + 1) + " de " + pageCount);
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Counts the page objects in the file and in its compressed streams (object streams).
     */
    private static int countPages(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF file");
        }
        int pages = count(text);
        Matcher m = STREAM.matcher(text);
        int from = 0;
        while (m.find(from)) {
            int start = m.end();
            int end = text.indexOf("endstream", start);
            if (end < 0) {
                break;
            }
            String inflated = inflate(data, start, end - start);
            if (inflated != null) {
                pages += count(inflated);
            }
            from = end + "endstream".length();
        }
        if (pages == 0) {
            throw new IOException("No pages found");
        }
        return pages;
    }

    private static int count(String text) {
        int n = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static String inflate(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            return out.size() == 0 ? null : new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (DataFormatException e) {
            // not a Flate stream (an image, or uncompressed): its page objects, if any, were
            // already counted in the plain text
            return null;
        } finally {
            inflater.end();
        }
    }
}
