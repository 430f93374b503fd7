/*
 * Loads contact photos from the contacts provider by data row id, crops each to a circle and keeps
 * it in a memory-bounded LRU cache shared through a lazily created singleton. getContactImage
 * checks id 0, then the failed-id set, then the cache, and only then queries and decodes. Any id
 * that yields no image is added to the failed set, so later calls skip the query and return the
 * theme's unknown-contact drawable. getContactImageCached never queries. clearContactImage empties
 * both the cache and the failed set so every id is tried again.
 */
package com.elvefen.calllog.manager;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;

import java.util.HashSet;

public final class ContactImageManager {

    private LruCache<Integer, Drawable> mCacheImages = null;
    private HashSet<Integer> mFailedID = null;
    static ContactImageManager sInstance;

    protected ContactImageManager() {
        try {
            mFailedID = new HashSet<Integer>();
            // maxMemory is converted to KB and the cache gets one sixteenth of it, so a 256 MB
            // heap gives 262144 KB and a 16384 KB cache budget.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 16;
            mCacheImages = new LruCache<Integer, Drawable>(cacheSize) {
                @Override
                protected int sizeOf(Integer key, Drawable value) {
                    if (value instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
                        if (bitmap != null) {
                            // Sizes are in KB to match the cache budget, with a floor of 1 so tiny
                            // bitmaps still count against the limit.
                            return Math.max(1, bitmap.getByteCount() / 1024);
                        }
                    }
                    // Drawables that are not bitmap-backed are counted as 1 KB each.
                    return 1;
                }
            };
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    public Drawable getContactImage(final Context context, final int photoId) {
        return getContactImage(context, photoId, false);
    }

    public Drawable getContactImage(final Context context, final int photoId, boolean large) {
        try {
            if (photoId == 0) {
                return ThemeUtils.instance().getContactUnknown(context, large);
            }

            // Ids that failed before go straight to the placeholder until clearContactImage resets
            // the set.
            if (mFailedID.contains(photoId)) {
                return ThemeUtils.instance().getContactUnknown(context, large);
            }

            Drawable image = mCacheImages.get(Integer.valueOf(photoId));
            if (image != null) {
                if (large) {
                    // For large requests the caller gets a separate Drawable built from the cached
                    // one's constant state, rather than the cached instance itself.
                    image = image.getConstantState().newDrawable(context.getResources());
                }
                return image;
            }

            image = queryContactImage(context, photoId);
            if (image != null) {
                mCacheImages.put(Integer.valueOf(photoId), image);
                if (large) {
                    image = image.getConstantState().newDrawable(context.getResources());
                }
                return image;
            }

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }

        // Reached when the query produced no image or something threw, so this id is not queried
        // again until the next clear.
        mFailedID.add(photoId);
        return ThemeUtils.instance().getContactUnknown(context, large);
    }

    public Drawable getContactImageCached(final Context context, final int photoId) {
        Drawable image = null;
        if (photoId == 0) {
            image = ThemeUtils.instance().getContactUnknown(context, false);
        } else {
            // A cache miss returns the small placeholder and never starts a query.
            image = mCacheImages.get(Integer.valueOf(photoId));
            if (image == null) {
                image = ThemeUtils.instance().getContactUnknown(context, false);
            }
        }
        return image;
    }

    private Drawable queryContactImage(Context context, int photoId) {

        Cursor cursor = null;
        try {

            // photoId is treated as a row id in the Data table, and only its Photo.PHOTO blob
            // column is read.
            Uri personUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
            cursor = context.getContentResolver().query(personUri,
                    new String[] {
                        (ContactsContract.CommonDataKinds.Photo.PHOTO)
                    }, null, null, null);
            if (cursor == null) {
                return null;
            }

            byte[] data = null;
            if (cursor.moveToFirst()) {
                int indexPhoto = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                data = cursor.getBlob(indexPhoto);
            }
            if (data == null) {
                return null;
            }

            Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (photo == null) {
                return null;
            }

            photo = cropBitmapCircle(photo);
            if (photo == null) {
                return null;
            }

            return new BitmapDrawable(context.getResources(), photo);

        } catch (Exception ex) {
        } finally {
            CloseableUtil.cursorClose(cursor);
        }
        // Exceptions from the query or decode end here with null, which getContactImage records as
        // a failed id.
        return null;
    }

    public void clearContactImage() {
        mCacheImages.evictAll();
        mFailedID.clear();
    }

    public static Bitmap cropBitmapCircle(Bitmap bitmap) {
        Bitmap output = null;

        try {
            if (bitmap == null) {
                return null;
            }

            // The output side is the larger dimension, so a 120x90 photo gives a 120x120 square,
            // and the CLAMP shader repeats edge pixels into the extra area.
            int size = bitmap.getWidth();
            if (size < bitmap.getHeight()) {
                size = bitmap.getHeight();
            }

            if (size <= 0) {
                return null;
            }

            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            // The circle is centred with radius size/2, and pixels outside it stay transparent in
            // the new ARGB_8888 bitmap.
            canvas.drawCircle((float) size / 2, (float) size / 2, (float) size / 2, paint);

        } catch (Exception e) {
            return null;
        }

        return output;
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ContactImageManager instance() {
        if (sInstance == null) {
            sInstance = new ContactImageManager();
        }
        return sInstance;
    }

}
