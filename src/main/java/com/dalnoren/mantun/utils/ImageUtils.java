/*
 * Reads, scales, rotates, saves and downloads pictures. Files on disk are decoded with
 * BitmapFactory, using a power-of-two sample size chosen from a bounds-only first pass. Gallery
 * Uris are resolved through the MediaStore to a path, or decoded straight from their content
 * stream. createImageThumbnail decodes coarsely through loadImgThumbnail and then scales exactly.
 * Both it and rotaingImageView write JPEG through saveBitmap, which creates the parent folders
 * first. Most failures print their stack trace and return 0, null or the given path; only
 * createImageThumbnail and saveBitmap throw IOException.
 */
package com.dalnoren.mantun.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * @类名称：ImageUtils
 * @类的功能说明：图片的读取、缩略图、旋转与下载
 */
public class ImageUtils {

	/** 照片 EXIF 中记录的旋转角度，读不到时为 0 */
	public static int getExifOrientation(String path) {
		try {
			// A missing tag reads as ORIENTATION_NORMAL, and it falls through to 0 like the flip
			// values and every other value not listed.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			// A file whose EXIF can't be read is also reported as 0 degrees.
			e.printStackTrace();
		}
		return 0;
	}

	/** 按不小于 w x h 的最大缩小倍数解码 */
	public static Bitmap loadImgThumbnail(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This pass only fills outWidth and outHeight; no pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		// The size doubles while the next halving still leaves both sides at least w and h. For a
		// 4000x3000 file and 800x600: 2 gives 2000x1500, 4 gives 1000x750, and 8 would give
		// 500x375, so inSampleSize stays 4.
		while (opts.outWidth / (opts.inSampleSize * 2) >= w && opts.outHeight / (opts.inSampleSize * 2) >= h) {
			opts.inSampleSize *= 2;
		}
		// Without this reset the second decode would again return no bitmap.
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 媒体库中名为 imageFileName 的图片的系统缩略图，kind 如 MediaStore.Images.Thumbnails.MICRO_KIND */
	public static Bitmap loadImgThumbnail(Activity context, String imageFileName, int kind) {
		ContentResolver cr = context.getContentResolver();
		// The match is by display name, so when several images share the name only the first row's
		// thumbnail is used.
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] { imageFileName }, null);
		if (cursor == null) {
			return null;
		}
		Bitmap bitmap = null;
		if (cursor.moveToFirst()) {
			// Column 0 is _ID, the only column asked for.
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, cursor.getLong(0), kind, null);
		}
		cursor.close();
		return bitmap;
	}

	/** 图片的文件路径，媒体库中没有时为 null */
	public static String getImagePath(Uri uri, Activity context) {
		// A file: Uri carries its path directly; any other scheme is looked up through the DATA
		// column.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		// An empty result gives null.
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	/** 直接从 uri 的内容解码（媒体库查不到路径时用） */
	public static Bitmap loadPicasaImageFromGalley(Uri uri, Activity context) {
		try {
			// Any exception while opening or decoding gives null.
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 把大图缩到长边不超过 squareSize，按 quality 存为 JPEG 到 thumbPath */
	public static void createImageThumbnail(Context context, String largePath, String thumbPath, int squareSize, int quality)
			throws IOException {
		// The sampled decode keeps both sides at least squareSize whenever the source is that
		// large, so the scale below only shrinks it further.
		Bitmap src = loadImgThumbnail(largePath, squareSize, squareSize);
		if (src == null) {
			throw new IOException("cannot decode " + largePath);
		}
		// The longer side is scaled to squareSize, capped at 1 so small pictures are never
		// enlarged. For example, 1000x750 with squareSize 200 gives 0.2 and a 200x150 thumbnail.
		float scale = Math.min(1f, (float) squareSize / Math.max(src.getWidth(), src.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scale), Math.round(src.getHeight() * scale), true);
		saveBitmap(thumb, thumbPath, quality);
	}

	/** 把 path 的图片旋转 degree 度后存回原处，返回其路径 */
	public static String rotaingImageView(Context context, int degree, String path) {
		// When the file can't be decoded, the path is returned with the file untouched.
		Bitmap src = BitmapFactory.decodeFile(path);
		if (src == null) {
			return path;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// The rotated bitmap overwrites the source file as JPEG at quality 100, whatever
			// format the file had before.
			saveBitmap(Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true), path, 100);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	private static void saveBitmap(Bitmap bitmap, String path, int quality) throws IOException {
		new File(path).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		// The format is JPEG whatever the path's extension says.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		out.close();
	}

	/** 下载 url 到 dirPath 目录下的 fileName，失败时不留下半个文件 */
	public static void downloadBitmap(Context context, String url, String dirPath, String fileName) {
		File file = new File(dirPath, fileName);
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			// The partly written file is removed. If the URL fails to open, no file was created,
			// so there is nothing to delete.
			file.delete();
		}
	}
}
