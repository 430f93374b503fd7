/*
 * Tracks one chunk of a shared, in-memory list of LogInfo records and persists that chunk to its
 * own file in the app's private files directory. The chunk is a contiguous, inclusive range of
 * global list indexes. Callers keep the range in step with list edits through addLog, removeLog
 * and setIndexes, each of which marks the chunk dirty. saveToFile writes only dirty chunks, first
 * to a temp file that is then renamed over the chunk file. loadFromFile appends a file's records
 * to the end of the list and points the range at them.
 */
package com.elvefen.calllog.data;

import android.content.Context;
import android.text.TextUtils;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public final class FileChunkInfo
{
    public static final int FILE_VERSION = 1;
    
    private static final String BASE_FILE_NAME = "logchunk_";
    private static final String TEMP_FILE_NAME = "tempchunk_";
    private static final String FILE_EXTENSION = ".data";

    /**
     * Set by every range change and cleared only after a successful save or a non-empty load;
     * saveToFile does no work while it is false.
     */
    private boolean mDirty;
    /**
     * Start and end are inclusive global indexes into the caller's list, so the chunk holds
     * mEndIndex - mStartIndex + 1 records.
     */
    private int mStartIndex;
    private int mEndIndex;
    private int mFileVersion;
    protected final int mChunkNo;
    
    /**
     * The range starts empty because end is start - 1: start 10 gives end 9 and getSize() 0. The
     * dirty flag starts true, so the first save always runs.
     */
    public FileChunkInfo(int chunkNo, int startIndex)
    {
        mFileVersion = 1;
        
        mChunkNo = chunkNo;
        
        mDirty = true;
        mStartIndex = startIndex;
        mEndIndex = startIndex - 1;
    }
    
    private String getFileName()
    {
        return BASE_FILE_NAME + String.valueOf(mChunkNo) + FILE_EXTENSION;
    }
    
    private String getTempFileName()
    {
        return TEMP_FILE_NAME + String.valueOf(mChunkNo) + FILE_EXTENSION;
    }
    
    /**
     * Parses the chunk number out of a chunk file name after lowercasing it, and returns -1 when
     * the name does not match. For example, "logchunk_12.data" gives 12 and "LOGCHUNK_3.DATA"
     * gives 3. Temp-file names give -1 because they do not start with the base name.
     * "logchunk_.data" gives -1 because the number part is empty. "logchunk_ab.data" also gives
     * -1, because the parse failure is caught and chunkNo keeps its initial value.
     */
    public static int getFileChunkNo(String fileName)
    {
        int chunkNo;
        
        chunkNo = -1;
        if (TextUtils.isEmpty(fileName) == false) {
            fileName = fileName.toLowerCase(Locale.US);
            int extensionPos = fileName.lastIndexOf(FILE_EXTENSION);
            if (fileName.startsWith(BASE_FILE_NAME) && fileName.endsWith(FILE_EXTENSION) && extensionPos != -1) {
                // The number part is the text between the base prefix and the last occurrence of
                // the extension.
                String chunkNoString = fileName.substring(BASE_FILE_NAME.length(), extensionPos);
                if (TextUtils.isEmpty(chunkNoString) == false) {
                    try {
                        chunkNo = Integer.parseInt(chunkNoString);
                    }
                    catch (Exception e) {
                        ExceptionHandling.handleException(e);
                    }
                }
            }
        }
        
        return chunkNo;
    }
    
    public final int getChunkNo()
    {
        return mChunkNo;
    }

    public final int getSize()
    {
        return mEndIndex - mStartIndex + 1;
    }
    
    public final boolean getIsDirty()
    {
        return mDirty;
    }
    
    public final void setIsDirty(boolean dirty)
    {
        mDirty = dirty;
    }

    /**
     * Assumes the new record was appended straight after this chunk's end in the shared list, so
     * only the end index grows.
     */
    public final void addLog()
    {
        mEndIndex++;
        setIsDirty(true);
    }

    /**
     * Shifts the range to follow the removal of the element at globalIndex from the shared list.
     * With a range of 10..19, removing 5 gives 9..18 and removing 12 gives 10..18. Removing 25
     * changes nothing and leaves the dirty flag as it was. Removing 10 keeps the start at 10 and
     * pulls the end down to 18.
     */
    public final void removeLog(int globalIndex)
    {
        if (mStartIndex > globalIndex) {
            mStartIndex--;
            setIsDirty(true);
        }
        
        if (mEndIndex >= globalIndex) {
            mEndIndex--;
            setIsDirty(true);
        }
    }
    
    /**
     * Flags the chunk for rewriting only when the changed record's index lies in its range. The
     * return value tells the caller which chunk owns the index.
     */
    public final boolean setDirtyLogInfo(int globalIndex)
    {
        boolean isDirty;
        
        isDirty = false;
        if (globalIndex >= mStartIndex && globalIndex <= mEndIndex) {
            isDirty = true;
            setIsDirty(true);
        }
        
        return isDirty;
    }
    
    public final void setIndexes(int startIndex, int endIndex)
    {
        mStartIndex = startIndex;
        mEndIndex = endIndex;
        setIsDirty(true);
    }

    /**
     * Returns true without writing when the chunk is clean. A null list returns false.
     */
    public final boolean saveToFile(ArrayList<LogInfo> dataSet)
    {
        boolean saved;
        FileOutputStream fileOutputStream;
        BufferedOutputStream bufferedOutputStream;
        DataOutputStream dataOutputStream;
        
        saved = false;
        fileOutputStream = null;
        bufferedOutputStream = null;
        dataOutputStream = null;
        
        do {
            if (dataSet == null) {
                saved = false;
                break;
            }
            
            if (mDirty == false) {
                saved = true;
                break;
            }
            
            try {
                // An empty chunk removes its file instead of writing one. The result is false when
                // no file existed, and the dirty flag is not cleared on this path.
                if (getSize() <= 0) {
                    saved = deleteFile(getFileName());
                    break;
                }
                
                // Rejects a range that no longer fits the list before any file is opened.
                if (mStartIndex < 0 || mEndIndex >= dataSet.size()) {
                    saved = false;
                    break;
                }
                
                // written to a temp file first, then renamed over the chunk file
                final String tempFileName = getTempFileName();
                final Context appContext = AppContext.getAppContext();
                fileOutputStream = appContext.openFileOutput(tempFileName, Context.MODE_PRIVATE);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                dataOutputStream = new DataOutputStream(bufferedOutputStream);

                int logSize;
                int i;

                // File layout: a version int, a record count int, then each record in index order,
                // serialized by LogInfo.writeToStream.
                dataOutputStream.writeInt(FILE_VERSION);
                logSize = getSize();
                dataOutputStream.writeInt(logSize);
                for (i = mStartIndex; i <= mEndIndex; i++) {
                    dataSet.get(i).writeToStream(dataOutputStream);
                }

                // The streams are closed before the rename so the buffered bytes reach the temp
                // file first. Each variable is nulled so the finally block is left only with
                // streams that an exception kept open.
                CloseableUtil.closeableClose(dataOutputStream);
                dataOutputStream = null;
                CloseableUtil.closeableClose(bufferedOutputStream);
                bufferedOutputStream = null;
                CloseableUtil.closeableClose(fileOutputStream);
                fileOutputStream = null;
                // A failed rename leaves the chunk dirty and the result false, so a later save
                // retries.
                if (renameFile(tempFileName, getFileName()) == true) {
                    setIsDirty(false);
                    saved = true;
                }
            }
            catch (Exception e) {
                ExceptionHandling.handleException(e);
            }
            finally {
                CloseableUtil.closeableClose(dataOutputStream);
                CloseableUtil.closeableClose(bufferedOutputStream);
                CloseableUtil.closeableClose(fileOutputStream);
            }
        } while (false);
        
        return saved;
    }

    /**
     * Reads the layout that saveToFile writes and appends the records to the end of dataSet. A
     * missing file or a read error is caught, and the method returns false.
     */
    public final boolean loadFromFile(ArrayList<LogInfo> dataSet)
    {
        boolean loaded;
        FileInputStream fileInputStream;
        BufferedInputStream bufferedInputStream;
        DataInputStream dataInputStream;
        
        loaded = false;
        fileInputStream = null;
        bufferedInputStream = null;
        dataInputStream = null;
        
        do {
            if (dataSet == null) {
                loaded = false;
                break;
            }
            
            try {
                Context appContext;
                
                appContext = AppContext.getAppContext();
                fileInputStream = appContext.openFileInput(getFileName());
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                dataInputStream = new DataInputStream(bufferedInputStream);
                
                mFileVersion = dataInputStream.readInt();
                int logSize = dataInputStream.readInt();
                // The range is set from the list's current size before any record is read. With 40
                // records already in the list and a count of 5 in the file, the range becomes
                // 40..44. If a read fails partway, the records already appended and this range
                // stay in place.
                mStartIndex = dataSet.size();
                mEndIndex = mStartIndex + logSize - 1;
                
                // An empty file counts as loaded, but the dirty flag keeps its earlier value.
                if (logSize == 0) {
                    loaded = true;
                    break;
                }

                for (int i = 0; i < logSize; i++) {
                    LogInfo logInfo;
                    
                    logInfo = LogInfo.readFromStream(dataInputStream);
                    dataSet.add(logInfo);
                }
                
                setIsDirty(false);
                loaded = true;
            }
            catch (Exception e) {
                ExceptionHandling.handleException(e);
            }
            finally {
                CloseableUtil.closeableClose(dataInputStream);
                CloseableUtil.closeableClose(bufferedInputStream);
                CloseableUtil.closeableClose(fileInputStream);
            }
        } while (false);
        
        return loaded;
    }
    
    /**
     * Returns false both when the file is missing and when deletion fails.
     */
    private boolean deleteFile(String fileName)
    {
        boolean deleted;
        
        deleted = false;
        
        do {
            final Context appContext = AppContext.getAppContext();
            final File filePath = appContext.getFilesDir();
            File file = new File(filePath, fileName);
            if (file.exists() == false) {
                break;
            }
            
            if (file.delete() == true) {
                deleted = true;
            }
            
        } while (false);
        
        return deleted;
    }
    
    /**
     * Any existing destination is deleted first, and the return value of that delete is ignored.
     * The outcome therefore shows only through the result of renameTo.
     */
    private boolean renameFile(String origFileName, String destFileName)
    {
        boolean renamed;
        
        renamed = false;
        
        do {
            final Context appContext = AppContext.getAppContext();
            final File filePath = appContext.getFilesDir();
            final File origFile = new File(filePath, origFileName);
            if (origFile.exists() == false) {
                break;
            }
            
            final File destFile = new File(filePath, destFileName);
            
            if (destFile.exists() == true) {
                destFile.delete();
            }
            
            if (origFile.renameTo(destFile) == true) {
                renamed = true;
            }
            
        } while (false);
        
        return renamed;
    }

    /**
     * Orders chunks by ascending chunk number using subtraction: chunks 2 and 7 compare as -5, so
     * chunk 2 sorts first.
     */
    public static class FileChunkComparator implements Comparator<FileChunkInfo> 
    {
        @Override
        public int compare(FileChunkInfo lhs, FileChunkInfo rhs) 
        {
            return lhs.mChunkNo - rhs.mChunkNo;
        }
    }

    
}
