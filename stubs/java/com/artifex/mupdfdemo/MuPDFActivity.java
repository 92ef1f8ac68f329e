/*
 * Stand-in for the MuPDF viewer activity, which is not served as a library: a plain viewer that
 * receives the downloaded PDF as the intent's file URI, shows its name and draws its first page
 * with the platform's PdfRenderer.
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import java.io.File;

public class MuPDFActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.LansaZa.ufapp.R.layout.activity_pdf_viewer);
        setSupportActionBar((Toolbar) findViewById(com.LansaZa.ufapp.R.id.toolbar));
        File pdf = new File(getIntent().getData().getPath());
        getSupportActionBar().setTitle(pdf.getName());
        try {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
            // Only page 0 is drawn, whereas the MuPDF viewer pages through the whole document.
            PdfRenderer.Page page = renderer.openPage(0);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            renderer.close();
            ((ImageView) findViewById(com.LansaZa.ufapp.R.id.pdfPageImage)).setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
