/*
 * Downloads a URL on its own thread into a private app file, then passes that file to a listener.
 * Both listener callbacks run on this loader thread, not the UI thread. Interrupting the thread
 * stops the copy and deletes the partial file, and in that case neither callback is called.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;

public class PDFLoader extends Thread {

    private Context context;
    private String urlString;
    private LoadListener loadListener;

    public PDFLoader(Context ctx, LoadListener loadListener, String url) {
        this.context = ctx;
        this.loadListener = loadListener;
        this.urlString = url;
    }

    /**
     * Exactly one method is called per run, unless the thread is interrupted after a successful
     * copy.
     */
    public interface LoadListener {
        void loadFinished(File pdfDoc);
        void loadFailed();
    }

    @Override
    public void run() {
        // Any earlier download with the same name is deleted before the new one starts.
        try {
            //определяем имя для сохранения файла
            String fileName = this.formatLinkToName(this.urlString);
            //удаляем существующий файл
            context.deleteFile(fileName);

            // определение URL-адреса, с которого будем загружать файл
            URL url = new URL(urlString);

            // создаеем соединение и все потоки
            URLConnection urlConnection = url.openConnection();
            BufferedInputStream loadStream = new BufferedInputStream((urlConnection.getInputStream()));
            BufferedOutputStream saveStream = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));

            //запуск процесса загрузки файла
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            while (true) {
                int savedBytesCount = loadStream.read(buffer);
                // Interruption is checked after each read of at most 1024 bytes, so a cancel takes
                // effect between chunks.
                if (savedBytesCount == -1 || this.isInterrupted()) {
                    break;
                }
                saveStream.write(buffer, 0, savedBytesCount);
            }

            //закрываем потоки
            loadStream.close();
            saveStream.flush();
            saveStream.close();

            //передаём файл слушателю или удаляем его при прерывании
            File pdfDoc = new File(context.getFilesDir(), fileName);

            // The interrupt check is repeated here because the loop may also have ended at end of
            // stream.
            if (!this.isInterrupted()) {
                loadListener.loadFinished(pdfDoc);
            } else {
                pdfDoc.delete();
            }
        } catch (Exception ex) {
            // A network or file error also reports failure. Any partially written file is not
            // removed in this path.
            ex.printStackTrace();
            loadListener.loadFailed();
        }
    }

    /**
     * Every link maps to the same name, so each download replaces the previous PDF.
     */
    private String formatLinkToName(String link) {
        return "file.pdf";
    }

}
