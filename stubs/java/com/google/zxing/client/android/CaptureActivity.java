package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the zxing client's camera scanner: the camera's picture is the image file named by
 * the Java system property "mantun.scan.image". It is decoded with zxing core; the text comes back
 * RESULT_OK as the "url" extra. With no picture or no code in it, or on back, the result is
 * RESULT_CANCELED with no data.
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(System.getProperty("mantun.scan.image"));
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("url", text));
		}
		finish();
	}

	private static String decode(String path) {
		Bitmap bmp = null;
		// a plain stream: BitmapFactory.decodeFile's own close needs java.io opened to Robolectric
		if (path != null) {
			try (InputStream in = new FileInputStream(path)) {
				bmp = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				// no picture there
			}
		}
		if (bmp == null) {
			return null;
		}
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
