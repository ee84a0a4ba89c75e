/*
 * Displays one downloaded PDF full screen. The document id comes from the "Id" intent extra and
 * becomes "<id>.pdf" inside the app's external files folder "doc/". That absolute path is handed
 * to a PDFViewPager, which replaces the content view, and the pager's adapter is closed when the
 * activity is destroyed.
 */
package com.jalravia.security.ui.activities.documents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.BasePDFPagerAdapter;

import java.io.File;

public class AssetOnSDActivity extends BaseActivity {

    PDFViewPager pdfViewPager;
    File pdfFolder;
    private String docId;

    @Override
    protected void initViews(Bundle savedInstanceState) {

        // The launching intent must carry the "Id" extra, as open and DocumentsActivity both set;
        // with no extras at all, getExtras() returns null and this line throws.
        docId = getIntent().getExtras().getString("Id");

        pdfFolder = getExternalFilesDir("doc/");
        pdfViewPager = new PDFViewPager(this, getPdfPathOnSDCard());
        setContentView(pdfViewPager);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initAction() {

    }

    /**
     * For id "17" this gives "<external files>/doc/17.pdf", the same file name DocumentsActivity
     * downloads to and checks before opening.
     */
    protected String getPdfPathOnSDCard() {
        File file = new File(pdfFolder, docId + ".pdf");
        return file.getAbsolutePath();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the adapter releases what it holds open for the file; the cast assumes the
        // adapter PDFViewPager built is a BasePDFPagerAdapter.
        if (pdfViewPager != null) {
            ((BasePDFPagerAdapter) pdfViewPager.getAdapter()).close();
        }
    }

    public static void open(Context context, String id) {
        Intent detailActivity = new Intent(context, AssetOnSDActivity.class);
        detailActivity.putExtra("Id", id);
        context.startActivity(detailActivity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_asset_on_sd;
    }
}
