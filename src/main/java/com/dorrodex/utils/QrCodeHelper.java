/*
 * Wraps each QrCodeGenerator encoder so that callers get a Bitmap without handling
 * WriterException; on failure the stack trace is printed and null is returned.
 */
package com.dorrodex.utils;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class QrCodeHelper {
    /**
     * Unlike createQrCropped, this uses error-correction level L, the lowest, which can fit the
     * same content in fewer modules than level H.
     */
    public static Bitmap createQr(String content, int size, boolean isHr) {
        Bitmap bitmap = null;
        try {
			bitmap = QrCodeGenerator.encodeQrWithLevel(content, ErrorCorrectionLevel.L, size, isHr);
		} catch (WriterException e) {
			e.printStackTrace();
		}
        return bitmap;
    }

	public static Bitmap createQrWithLogo(String content, int size, Bitmap logo) {
		Bitmap bitmap = null;
		try {
			bitmap = QrCodeGenerator.encodeQrWithLogo(content, size, logo);
		} catch (WriterException e) {
			e.printStackTrace();
		}
        return bitmap;
	}

	public static Bitmap createQrWithLogoSized(String content, int size, Bitmap logo, int logoSize) {
		Bitmap bitmap = null;
		try {
			bitmap = QrCodeGenerator.encodeQrWithLogoSized(content, size, logo, logoSize);
		} catch (WriterException e) {
			e.printStackTrace();
		}
        return bitmap;
	}

	/**
	 * The logo is drawn at 66 pixels on a 400 pixel code that is not cropped.
	 */
	public static Bitmap createQrWithLogoDefault(String content, Bitmap logo) {
		Bitmap bitmap = null;
		try {
			bitmap = QrCodeGenerator.encodeQrWithLogoDefault(content, logo);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Fixed 400 by 400 code at level H with transparent light pixels and no cropping.
	 */
	public static Bitmap createQrDefault(String content) {
		Bitmap bitmap = null;
		try {
			bitmap = QrCodeGenerator.encodeQr(content);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

    public static Bitmap createQrCropped(String content, int size, boolean isHr) {
		Bitmap bitmap = null;
		try {
			bitmap = QrCodeGenerator.encodeQrCropped(content, size, isHr);
		} catch (WriterException e) {
			e.printStackTrace();
		}
        return bitmap;
    }
}
