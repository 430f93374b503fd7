/*
 * Holds decoded bitmaps for drawable resources and contact photos in two memory-bounded LRU caches
 * behind one lazily created shared instance. Contact lookups go through getContactImage, which
 * checks the photo-ID cache, then the contacts provider via queryContactImage, and falls back to
 * the unknown-contact drawable. IDs that fail to load are remembered so later calls skip the
 * decode or query. clearContactImage resets the contact side, so the next getContactImage call
 * queries the provider again.
 */
package com.elvefen.calllog.core;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.HashSet;

public final class ImageCache
{
    static ImageCache sInstance;

    /**
     * Creates the instance on first call; synchronized so concurrent first calls still produce one
     * instance.
     */
    public static synchronized ImageCache instance()
    {
        if (sInstance == null)
            sInstance = new ImageCache();

        return sInstance;
    }

    /**
     * Keys are drawable resource IDs for the first cache and contact photo data-row IDs for the
     * second.
     */
    LruCache<Integer, Bitmap> mResourceToImage;
    LruCache<Integer, Bitmap> mIDToImage;

    /**
     * Negative caches: an ID here is not decoded or queried again until clearContactImage empties
     * mFailedID; nothing shown clears mFailedRes.
     */
    final HashSet<Integer> mFailedID = new HashSet<Integer>();
    final HashSet<Integer> mFailedRes = new HashSet<Integer>();

    final int sMemoryDivider = 16;


    protected ImageCache()
    {
        initialize();
    }

    /** initialize the cache for use - called in the constructor */
    protected void initialize()
    {
        try
        {
            // Guards against building the caches twice if initialize is called again.
            if (mResourceToImage == null)
            {
                ActivityManager am = (ActivityManager) CallLogApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                int memClass = am.getMemoryClass();
                // getMemoryClass is in megabytes, so this is 1/32 of the app heap in bytes, e.g.
                // memClass 64 gives 1024*1024*64/32 = 2,097,152 bytes.
                int cacheSize = 1024 * 1024 * memClass / 32;

                mResourceToImage = new LruCache<Integer, Bitmap>(cacheSize)
                {
                    @Override
                    protected int sizeOf(Integer key, Bitmap value)
                    {
                        // Measures entries in bytes (row stride times rows) so the size matches
                        // the byte budget given to the constructor.
                        return value.getRowBytes() * value.getHeight();
                    }
                };

                // Gets its own budget of the same size, so both caches together can hold up to
                // twice cacheSize.
                mIDToImage = new LruCache<Integer, Bitmap>(cacheSize)
                {
                    @Override
                    protected int sizeOf(Integer key, Bitmap value)
                    {
                        return value.getRowBytes() * value.getHeight();
                    }
                };
            }
        } catch (Exception ex)
        {
            ExceptionHandling.handleException(ex);
        }
    }


    /** 
     * Get an image from Resource ID. If it hasn't been resolved or doesnt exist the return value will be null.
     **/
    public Bitmap getResourceImage(int nResourceID)
    {
        Bitmap image = null;

        // A resource that once failed to decode returns null at once instead of decoding again.
        if (!mFailedRes.contains(nResourceID))
        {
            Context context = CallLogApplication.getAppContext();

            // resolve
            image = mResourceToImage.get(nResourceID);
            if (image == null)
            {
                // Decodes on a cache miss; a null result means the resource is not a decodable
                // bitmap.
                image = BitmapFactory.decodeResource(context.getResources(), nResourceID);
                if (image == null)
                {
                    image = null;
                    mFailedRes.add(nResourceID);
                } else
                {
                    mResourceToImage.put(nResourceID, image);
                }
            }
        }

        return image;
    }

    /** 
     * Get an image from contact ID. If it hasn't been resolved or doesnt exist the return value will the default photo.
     **/
    public Bitmap getContactImage(int nPhotoID)
    {
        Bitmap image = null;

        // Photo ID 0 means the contact has no photo and maps straight to the default drawable.
        if (nPhotoID == 0)
        {
            // 0 = default photo
            image = getResourceImage(R.drawable.ic_contact_unknown);
        } else if (mFailedID.contains(nPhotoID))
        {
            // load previously failed -> default photo
            image = getResourceImage(R.drawable.ic_contact_unknown);
        } else
        {
            // A cache hit skips the provider query; the failed set was checked first, so failed
            // IDs are never queried twice.
            image = mIDToImage.get(nPhotoID);
            if (image == null)
            {
                // not found in cache -> query resolver
                image = queryContactImage(nPhotoID);
                if (image != null)
                {
                    mIDToImage.put(nPhotoID, image);
                } else
                {
                    // Records the failure so the next call for this ID returns the default
                    // drawable without a query.
                    mFailedID.add(nPhotoID);
                    image = getResourceImage(R.drawable.ic_contact_unknown);
                }
            }
        }

        return image;
    }

    /** only returns cached versions - otherwise default is returned - does not make a query to the system */
    public Bitmap getContactImageCached(int nPhotoID)
    {
        Bitmap image = null;

        if (nPhotoID == 0)
        {
            // 0 = default photo
            image = getResourceImage(R.drawable.ic_contact_unknown);
        } else
        {
            // Failed IDs are never put in mIDToImage, so they also miss here and get the default
            // without an mFailedID check.
            image = mIDToImage.get(nPhotoID);
            if (image == null)
            {
                // not found in cache -> return default
                image = getResourceImage(R.drawable.ic_contact_unknown);
            }
        }

        return image;
    }

    /** 
     * query resolver for details ...
     * Returns null on exception
     **/
    private Bitmap queryContactImage(int photoID)
    {
        Cursor cursor = null;
        byte[] photoBytes = null;
        Context context = CallLogApplication.getAppContext();
        Bitmap bitmap = null;

        try
        {
            // Looks up the single Data row whose ID is photoID and projects only the DATA15
            // column.
            cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoID), new String[] { ContactsContract.Contacts.Data.DATA15 }, null, null, null);

            // extract photo information
            if (cursor != null)
            {
                // Photo.PHOTO names the same DATA15 column as the projection, so getColumnIndex
                // finds it; an empty cursor leaves photoBytes null.
                if (cursor.moveToFirst())
                    photoBytes = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));

                if (photoBytes != null)
                    bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            }
        } catch (Exception ex)
        {
            // photo could not be loaded -> null is returned
        } finally
        {
            // Closes the cursor on success and on exception alike.
            if (cursor != null)
                cursor.close();
        }

        return bitmap;
    }

    public void clearContactImage()
    {
        // Removes cached photos and forgets failures, so every later lookup queries the provider
        // again.
        mIDToImage.evictAll();
        mFailedID.clear();
    }
}
