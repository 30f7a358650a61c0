/*
 * Renders text as QR code bitmaps with ZXing. Each encoder asks MultiFormatWriter for a square
 * BitMatrix with no margin and UTF-8 text, then paints dark modules opaque black on a transparent
 * ARGB_8888 bitmap. encodeQrWithLevel can also crop the result to the bounding box of its dark
 * modules and resize it. The logo variants draw a scaled logo into the center of the finished
 * code.
 */
package com.dorrodex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public final class QrCodeGenerator {
	private final static int DEFAULT_SIZE = 400;

    private static final int BLACK = 0xff000000;

	/**
	 * Fixed at 400 by 400 and error-correction level H; light pixels keep the int array's default
	 * value 0, which is fully transparent.
	 */
	public static Bitmap encodeQr(String content) throws WriterException {

        Hashtable hints = new Hashtable();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix bitMatrix = new MultiFormatWriter()
                .encode(content, BarcodeFormat.QR_CODE, DEFAULT_SIZE, DEFAULT_SIZE, hints);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;

            for (int x = 0; x < width; x++) {
                boolean dark = bitMatrix.get(x,y);
                if(dark == true){
                    pixels[offset + x] = BLACK;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

	/**
	 * Same as encodeQr but with a caller-chosen size, and light pixels set explicitly to
	 * Color.TRANSPARENT, which is the same 0 value.
	 */
	public static Bitmap encodeQrSized(String content, int size) throws WriterException
    {

        Hashtable hints = new Hashtable();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix bitMatrix = new MultiFormatWriter()
                .encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width*height];

        for (int y = 0; y < height; y++)
        {
            int offset = y * width;

            for (int x = 0; x < width; x++)
            {
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        BLACK : Color.TRANSPARENT;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

	/**
	 * While painting, left, top, right and bottom grow to the bounding box of the dark modules.
	 * With isHr false the bitmap is cut to that box, so left 3 and right 396 give a width of 394.
	 * The cut copy is then passed with size to AppUtils.resizeBitmap and recycled. With isHr true
	 * the full uncropped bitmap is returned.
	 */
	public static Bitmap encodeQrWithLevel(String content, ErrorCorrectionLevel level, int size, boolean isHr) throws WriterException {
		Hashtable hints = new Hashtable();
		hints.put(EncodeHintType.ERROR_CORRECTION, level);
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.MARGIN, 0);
		BitMatrix bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		int width = bitMatrix.getWidth();
		int height = bitMatrix.getHeight();
		int[] pixels = new int[width * height];
		
		// The bounds start inverted so that the first dark module sets all four.
		int left = width, right = 0, top = height, bottom = 0;
		
		for (int y = 0; y < height; y++) {
			int offset = y * width;

			for (int x = 0; x < width; x++) {
				boolean dark = bitMatrix.get(x,y);
				if(dark){
					if(x<left)
						left = x;
					if(y<top)
						top = y;
					if(x>right)
						right = x;
					if(y>bottom)
						bottom = y;
						
					pixels[offset + x] = BLACK;
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		if(!isHr){        
	        Bitmap hr = Bitmap.createBitmap(bitmap, left, top, right-left+1, bottom-top+1);
	        Bitmap q = AppUtils.resizeBitmap(hr, size);
	        hr.recycle();
	        return q;
	    }else{
	        return bitmap;
        }
	}
	
	/**
	 * Scales source to resizeTo by resizeTo with filtering, then draws it centered into qr, which
	 * is changed in place. Centering uses the scaled bitmap's actual size: size 400 and a 66 pixel
	 * logo give an offset of (400 - 66) / 2 = 167.
	 */
	private static void drawScaledCentered(Bitmap qr, Bitmap source, int size, int resizeTo)
	{
		int left,top;
	
		int w = source.getWidth();
		int h = source.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.setScale((float)resizeTo / (float)w, (float)resizeTo / (float)h);
			
		Bitmap thumbnail = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
		
		w = thumbnail.getWidth();
		h = thumbnail.getHeight();
		
		left = (size - w) / 2;
		top = (size - h) / 2;
		
		Rect src = new Rect(0,0,w,h);
		Rect dst = new Rect(0+left,0+top,w + left,h + top);
		
		Canvas c = new Canvas(qr);
		c.drawBitmap(thumbnail, src, dst, null);
	}
	
	
	/**
	 * The logo side is a sixth of size, so 400 gives 66, drawn over the cropped and resized level
	 * H code. Level H is the highest QR error-correction level and tolerates the most covered
	 * modules.
	 */
	public static Bitmap encodeQrWithLogo(String content, int size, Bitmap logo) throws WriterException {
		int logoSize = size/6;
		Bitmap qr = QrCodeGenerator.encodeQrCropped(content, size, false);
		drawScaledCentered(qr, logo, size, logoSize);
		return qr;
	}

	public static Bitmap encodeQrWithLogoSized(String content, int size, Bitmap logo, int logoSize) throws WriterException {
		Bitmap qr = QrCodeGenerator.encodeQrCropped(content, size, false);
		drawScaledCentered(qr, logo, size, logoSize);
		return qr;
	}

	/**
	 * Uses the encodeQrSized output, so unlike encodeQrWithLogo the bitmap is not cropped to its
	 * dark modules before the logo is drawn.
	 */
	public static Bitmap encodeQrWithLogoDefault(String content, Bitmap logo) throws WriterException {
		final int qrSize = 400;
		final int logoSize = 66;
		Bitmap qr = QrCodeGenerator.encodeQrSized(content, qrSize);
		drawScaledCentered(qr, logo, qrSize, logoSize);
		return qr;
	}

	/**
	 * Level H with optional cropping; isHr true skips the crop.
	 */
	public static Bitmap encodeQrCropped(String content, int size, boolean isHr) throws WriterException {
		return encodeQrWithLevel(content, ErrorCorrectionLevel.H, size, isHr);
	}
}
