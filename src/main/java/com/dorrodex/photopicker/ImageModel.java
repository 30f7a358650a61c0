package com.dorrodex.photopicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Image entries shown by the picker and the viewer, with loading of small grid bitmaps from the
 * MediaStore thumbnail or the file itself.
 */
public class ImageModel {

    /**
     * One image or video: a local path or an http(s) URL.
     */
    public static class ImageItem {
        public String path;
        /**
         * Path of the MediaStore mini thumbnail; null while not known.
         */
        public String thumbnail;
        public boolean isVideo;
        /**
         * Kept at preview size: never decoded again at full resolution.
         */
        public boolean noCache;
        /**
         * The source file is deleted once it has been decoded.
         */
        public boolean temporary;

        public ImageItem() {
        }
    }

    /**
     * A bitmap for one grid slot, whose shorter side is at least a quarter of the screen width
     * (about half a grid column): from the thumbnail when known and readable, else from the video
     * frame or the image file. Null when nothing can be decoded.
     */
    public static Bitmap loadBitmap(Context context, ImageItem item) {
        int size = context.getResources().getDisplayMetrics().widthPixels / 4;
        Bitmap bitmap = null;
        if (item.thumbnail != null) {
            bitmap = decodeSampled(item.thumbnail, size);
        }
        if (bitmap == null) {
            if (item.isVideo) {
                bitmap = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND);
            } else {
                bitmap = decodeSampled(item.path, size);
            }
        }
        return bitmap;
    }

    /**
     * Looks up the MediaStore mini thumbnail of item.path and stores its path in item.thumbnail;
     * leaves it null when the media store has none. Runs on a worker thread.
     */
    public static void queryThumbnail(Context context, ImageItem item) {
        ContentResolver resolver = context.getContentResolver();
        Uri mediaUri = item.isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(mediaUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{item.path}, null);
        if (cursor == null) {
            return;
        }
        long id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        if (id == -1) {
            return;
        }

        Uri thumbUri;
        String idColumn;
        if (item.isVideo) {
            thumbUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            idColumn = MediaStore.Video.Thumbnails.VIDEO_ID;
        } else {
            thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            idColumn = MediaStore.Images.Thumbnails.IMAGE_ID;
        }
        cursor = resolver.query(thumbUri, new String[]{MediaStore.MediaColumns.DATA},
                idColumn + "=? AND " + MediaStore.Images.Thumbnails.KIND + "=?",
                new String[]{String.valueOf(id), String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND)},
                null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            item.thumbnail = cursor.getString(0);
        }
        cursor.close();
    }

    /**
     * Decodes path with the largest power-of-two sample size that keeps the shorter side at least
     * size pixels.
     */
    private static Bitmap decodeSampled(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int shorter = Math.min(options.outWidth, options.outHeight);
        int sample = 1;
        while (shorter / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
