/*
 * Stand-in for the PdfViewPager library's es.voghdev.pdfviewpager.library.PDFViewPager, written for
 * this project. The PDF renderer is not rebuilt: this is a plain ViewPager whose adapter
 * (BasePDFPagerAdapter) opens the file, counts its pages and shows one page per item as the text
 * "Página i de n".
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import es.voghdev.pdfviewpager.library.adapter.BasePDFPagerAdapter;

public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context, String pdfPath) {
        super(context);
        setAdapter(new BasePDFPagerAdapter(context, pdfPath));
    }
}
