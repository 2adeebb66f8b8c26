package com.sytenia.ishare.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class ImageUtil {
	public static final int MAX_SIDE = 1280;
	public static int afterCompressedWidth;
	public static int afterCompressedHeight;

	/**
	 * Decodes the picture at no more than MAX_SIDE on its longer side, turns it by degree and
	 * returns it as JPEG; afterCompressedWidth and afterCompressedHeight get its final size. width
	 * and height are the size after turning. Null when the file does not decode.
	 */
	public static byte[] compressPicByPathAfterRotate(String path, int width, int height, int degree) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(width, height) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		afterCompressedWidth = bitmap.getWidth();
		afterCompressedHeight = bitmap.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
