package com.LansaZa.ufapp.utils;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decodes EAN barcodes from camera preview frames on its own Looper thread; start() must run
 * before decode() or interrupt(), because handler is only set in run().
 */
public class DecodeThread extends Thread {
    final private int DECODE = 0;
    final private int QUIT = 1;

    final private String IMG_BYTE_ARRAY = "imgToOCR";
    final private String IMG_WIDTH = "img_width";
    final private String IMG_HEIGHT = "img_height";

    private double changeCoefX;
    private double changeCoefY;

    private int originalBorderX, originalBorderY;
    private int resizedBorderX, resizedBorderY;
    private int resizedBorderWidth, resizedBorderHeight;

    public interface DecodeThreadListener {
        /**
         * Callback для особых точек, которые получим во время распознавания. По идее их
         * можно показать на превью камеры
         *
         * @param resultPoint точка в координатах превью
         */
        void possibleResultPoint(Point resultPoint);

        /**
         * Callback для обработки результатов графического сканирования. Здесь можно
         * для аналитики передать результаты во вьюху
         *
         * @param decodeRes распознанный текст или null
         */
        void scanned(String decodeRes);
    }

    private DecodeThreadListener decodeThreadListener;

    private MultiFormatReader multiFormatReader;
    private Map<DecodeHintType, Object> hints;
    private Handler handler;

    public DecodeThread(DecodeThreadListener decodeThreadListener) {
        super();
        this.decodeThreadListener = decodeThreadListener;
        multiFormatReader = new MultiFormatReader();
        hints = new EnumMap<>(DecodeHintType.class);

        // указываем тип распознаваемого штрих-кода
        Set<BarcodeFormat> supportedFormats = new HashSet<>();
        supportedFormats.add(BarcodeFormat.EAN_13);
        supportedFormats.add(BarcodeFormat.EAN_8);
        supportedFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);

        hints.put(DecodeHintType.POSSIBLE_FORMATS, supportedFormats);
        hints.put(DecodeHintType.PURE_BARCODE, false);
        hints.put(DecodeHintType.TRY_HARDER, true);

        // Points come in crop-region coordinates; adding the enlarged crop origin and dividing by
        // the scale factor maps them back to the preview.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint resultPoint) {
                if (DecodeThread.this.decodeThreadListener != null) {
                    Point point = new Point((int) resultPoint.getX(), (int) resultPoint.getY());
                    point.x = (int) ((point.x + resizedBorderX) / changeCoefX);
                    point.y = (int) ((point.y + resizedBorderY) / changeCoefY);

                    DecodeThread.this.decodeThreadListener.possibleResultPoint(point);
                }
            }
        });

        multiFormatReader.setHints(hints);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Frames are handled one by one in arrival order, so queued frames can lag behind
                // the live preview.
                super.handleMessage(msg);
                switch (msg.what) {
                    case DECODE:
                        Bundle imgBundle = msg.getData();
                        runDecoding(imgBundle.getByteArray(IMG_BYTE_ARRAY),
                                imgBundle.getInt(IMG_WIDTH),
                                imgBundle.getInt(IMG_HEIGHT));
                        break;
                    case QUIT:
                        Looper.myLooper().quit();
                        break;
                }
            }
        };
        Looper.loop();
    }

    /**
     * Основной блок обработки распознавания иображения
     *
     * @param imgToDecode - массив байт изображения для распознавания
     * @param imgWidth    - ширина изображения
     * @param imgHeight   - высота изображения
     */
    public void runDecoding(final byte[] imgToDecode, int imgWidth, int imgHeight) {
        if (imgToDecode != null) {
            String ocrResult = null;
            // начинаем колдовать с изображением. Для начала следует повернуть его на 90 градусов
            byte[] rotated = new byte[imgToDecode.length];
            for (int y = 0; y < imgHeight; y++) {
                for (int x = 0; x < imgWidth; x++)
                    rotated[x * imgHeight + imgHeight - y - 1] = imgToDecode[x + y * imgWidth];
            }

            // далее формируем исходник для сканирования исходя из изображения с камеры, рамки позиционирования и тд
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, imgHeight, imgWidth, resizedBorderX, resizedBorderY,
                    resizedBorderWidth, resizedBorderHeight, false);

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                Result result = multiFormatReader.decodeWithState(binaryBitmap);
                ocrResult = result.getText();
            } catch (NotFoundException e) {
                /*
                 если не нашли, пробуем найти на кадре, который не был повернут
                 часто случается, что на повернутом кадре не распознается ШК, а на неповернутом - да
                 */
                try {
                    // Uses the same crop with X/Y and width/height swapped; the first try's errors
                    // other than NotFoundException are not caught here.
                    source = new PlanarYUVLuminanceSource(imgToDecode, imgWidth, imgHeight, resizedBorderY, resizedBorderX,
                            resizedBorderHeight, resizedBorderWidth, false);
                    binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    Result result = multiFormatReader.decodeWithState(binaryBitmap);
                    ocrResult = result.getText();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } finally {
                // reset() clears the reader's state between frames; scanned() is called on every
                // frame, with null if nothing was found, unless the thread was interrupted.
                multiFormatReader.reset();
                // вот тут получился результат
                if (decodeThreadListener != null && !isInterrupted())
                    decodeThreadListener.scanned(ocrResult);
            }
        }
    }


    /**
     * Метод для передачи уголков квадрата для распознавания
     *
     * @param cSize        размеры кадра с камеры
     * @param uiCanvasSize размер кадра на андроиде
     * @param cropX        координата Х квадрата визирования
     * @param cropY        координата Y квадрата визирования
     * @param cropWidth    ширина квадрата визирования
     * @param cropHeight   высота квадрата визирования
     */
    public void setCropCords(Camera.Size cSize, Point uiCanvasSize, int cropX, int cropY, int cropWidth, int cropHeight) {
        originalBorderX = cropX;
        originalBorderY = cropY;

//        находим, во сколько раз нужно увеличить ROI, чтобы передать его на сканирование
        double cameraWidth = cSize.height;
        double cameraHeight = cSize.width;
        double canvasWidth = uiCanvasSize.x;
        double canvasHeight = uiCanvasSize.y;

        changeCoefX = (cameraWidth / canvasWidth);
        changeCoefY = (cameraHeight / canvasHeight);

        double croppedWidthD = cropWidth * changeCoefX;
        double croppedHeightD = cropHeight * changeCoefY;
        double croppedXD = cropX * changeCoefX;
        double croppedYD = cropY * changeCoefY;

        int croppedX = (int) croppedXD;
        int croppedY = (int) croppedYD;
        int croppedWidth = (int) croppedWidthD;
        int croppedHeight = (int) croppedHeightD;

        // на основании рассчитанных переменных Х,У, ширина и высота задаем новые - с целью увеличения рамки срабатывания
        resizedBorderWidth = croppedWidth + (int) (croppedWidth * .1);
        resizedBorderHeight = croppedHeight + (int) (croppedHeight * .1);
        resizedBorderX = croppedX - (int) ((resizedBorderWidth - croppedWidth) / 2f);
        resizedBorderY = croppedY - (int) ((resizedBorderHeight - croppedHeight) / 2f);

        /*
         если размеры увеличенной рамки больше кадра камеры, возвращаем задание на сканирование по прежним координатам расчета
         */
        if (resizedBorderWidth > cameraWidth) {
            resizedBorderWidth = croppedWidth;
            resizedBorderX = croppedX;
        }

        if (resizedBorderHeight > cameraHeight) {
            resizedBorderHeight = croppedHeight;
            resizedBorderY = croppedY;
        }

        // A frame near an edge of the canvas is shifted back inside the camera frame.
        resizedBorderX = Math.max(0, Math.min(resizedBorderX, (int) cameraWidth - resizedBorderWidth));
        resizedBorderY = Math.max(0, Math.min(resizedBorderY, (int) cameraHeight - resizedBorderHeight));
    }

    public void decode(byte[] imgToDecode, int imgWidth, int imgHeight) {
        Message msg = new Message();
        Bundle imgMsgBundle = new Bundle();

        imgMsgBundle.putByteArray(IMG_BYTE_ARRAY, imgToDecode);
        imgMsgBundle.putInt(IMG_HEIGHT, imgHeight);
        imgMsgBundle.putInt(IMG_WIDTH, imgWidth);

        msg.what = DECODE;
        msg.setData(imgMsgBundle);
        // Throws NullPointerException if the thread has not yet run far enough to create handler.
        handler.sendMessage(msg);
    }

    @Override
    public void interrupt() {
        // The interrupt flag blocks any later scanned() callbacks; QUIT is queued behind pending
        // frames, so those are still decoded before the loop ends. QUIT is queued before the flag
        // is set: a looper whose wait is interrupted queues to itself, and two threads queueing
        // at once can lock each other out where the wait is interruptible (Robolectric).
        handler.sendEmptyMessage(QUIT);
        super.interrupt();
    }
}
