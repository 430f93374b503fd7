package com.elvefen.calllog.manager;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.data.FileChunkInfo;
import com.elvefen.calllog.data.LogInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Manage all the chunk files.
 *
 */
public final class FileChunkManager
{
    //
    // Config
    //
    private static final int CHUNK_SIZE = 500;
    /**
     * Static, so every FileChunkManager shares it. Calling clear or saveAll on any instance resets
     * it for all of them.
     */
    private static int mMaxChunkNo = 1; 

    //
    // Collection of chunk info
    //
    private final ArrayList<FileChunkInfo> mChunks;

    /**
     * Default Constructor.
     */
    public FileChunkManager()
    {
        // Init collection
        mChunks = new ArrayList<>();
    }

    /**
     * Save collection to every possible file.
     * 
     * @param data Collection of data to be saved
     * @return True if success
     */
    public final boolean saveAll(ArrayList<LogInfo> data)
    {
        // Save dirty items only
        for (int i = mChunks.size() - 1; i >= 0; --i)
        {
            // The loop walks backwards so that remove(i) does not shift an unvisited element into
            // slot i.
            FileChunkInfo info = mChunks.get(i);
            if (info.getIsDirty())
            {
                // Save chunk file
                info.saveToFile(data);
                
                // Check size
                if (0 == info.getSize())
                {
                    // Remove info
                    mChunks.remove(i);
                }
            }
        }
        
        // Adjust max
        final FileChunkInfo lastInfo = getLastChunkInfo();
        if (lastInfo != null)
        {
            // This relies on mChunks being sorted by chunk number, so the last entry has the
            // highest number.
            mMaxChunkNo = lastInfo.getChunkNo();
        }
        else
        {
            // With no chunks left, numbering restarts at 1.
            mMaxChunkNo = 1;
        }
        return true;
    }
    
    // ------------------------------------------------------------
    /**
     * Load data of every chunk file.
     * 
     * @param data Collection the loaded data is added to
     * @return True if success
     */
    public final boolean loadAll(ArrayList<LogInfo> data)
    {
        // Reset
        clear();
        
        // Get all chunk files ready
        loadAllChunkInfo();
        
        // Load data of each file
        for (FileChunkInfo info : mChunks)
        {
            // Chunks load in chunk-number order, so data is appended in that order.
            info.loadFromFile(data);
        }
        
        return true;
    }

    // ------------------------------------------------------------
    /**
     * @return True if any chunk is dirty
     */
    public final boolean getIsDirty()
    {
        for (FileChunkInfo info : mChunks)
        {
            if (info.getIsDirty())
            {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------
    /**
     * Clear chunks.
     */
    public final void clear()
    {
        // This also resets the shared static maximum.
        mMaxChunkNo = 1;
        mChunks.clear();
    }
    
    /********************************************************
     * 
     * Main Operations 
     *
     ********************************************************/
    // -------------------------------------------------------
    /**
     * Load all chunk files information into cache.
     * 
     * @return True if success
     */
    private boolean loadAllChunkInfo()
    {
        // Get all chunk files ready
        final String[] fileList = AppContext.getAppContext().fileList();
        // A null or empty file list leaves mChunks empty.
        if ((fileList != null) && (fileList.length != 0))
        {
            // Scan all files, and get their chunk number
            for (String chunkFile : fileList)
            {
                // Save chunk info
                int chunkNo = FileChunkInfo.getFileChunkNo(chunkFile);
                // Files whose chunk number is not positive are not chunk files and are ignored.
                if (chunkNo > 0)
                {
                    // Adjust max
                    mMaxChunkNo = Math.max(mMaxChunkNo, chunkNo);

                    // Generate chunk info
                    mChunks.add(new FileChunkInfo(chunkNo, 0));
                }
            }
            
            // Sort
            Collections.sort(mChunks, new FileChunkInfo.FileChunkComparator());
        }
        return true;
    }

    /********************************************************
     * 
     * Utils
     *
     ********************************************************/
    // -------------------------------------------------------------
    /**
     * Retrieve the max chunk info. Normally, it is always the last one.
     * 
     * @return The last chunk info object
     */
    private FileChunkInfo getLastChunkInfo()
    {
        // Returns null when there are no chunks.
        return (0 == mChunks.size()) ? null : mChunks.get(mChunks.size()-1);
    }

    // ----------------------------------------------------------
    /**
     * Add new chunk info with specified parameters.
     * 
     * @param nChunkNo Chunk number of the new chunk
     * @param startIndex Start index of the data
     * @return Chunk info generated
     */
    private FileChunkInfo addNewChunkInfo(int nChunkNo, int startIndex)
    {
        // Generate chunk info
        final FileChunkInfo chunkInfo = new FileChunkInfo(nChunkNo, startIndex);
        mChunks.add(chunkInfo);
        return chunkInfo;
    }
    
    /********************************************************
     * 
     * API 
     *
     ********************************************************/
    // -------------------------------------------------------------
    /**
     * Called when a new Log created.
     * 
     * @param nNewIndex The index of the new Log
     */
    public final void addLogInfo(int nNewIndex)
    {
        // Preparation
        FileChunkInfo chunkInfo = getLastChunkInfo();
        // The first log after clear goes to chunk mMaxChunkNo, which is 1 at that point.
        if (null == chunkInfo)
        {
            // Add a new chunk file
            chunkInfo = addNewChunkInfo(mMaxChunkNo, nNewIndex);
        }
        
        // Check chunk size
        if (chunkInfo.getSize() >= CHUNK_SIZE)
        {
            chunkInfo = addNewChunkInfo(mMaxChunkNo + 1, nNewIndex);
            
            // Adjust max no.
            ++mMaxChunkNo;
        }
        
        // Adjust info
        chunkInfo.addLog();
    }
    
    // ------------------------------------------------------------
    /**
     * Called when a Log removed.
     * 
     * @param nRemoveIndex The index of the removed Log
     */
    public final void removeLogInfo(int nRemoveIndex)
    {
        // Adjust index
        for (FileChunkInfo chunkInfo : mChunks)
        {
            // Update indexes
            chunkInfo.removeLog(nRemoveIndex);
        }
    }

    // -------------------------------------------------------------
    /**
     * Set data of specified Log dirty.
     * 
     * @param nIndex The index of the dirty Log
     */
    public final boolean setDirtyLogInfo(int nIndex)
    {
        // Set dirty flag of the chunk holding the Log
        for (FileChunkInfo chunkInfo : mChunks)
        {
            // Only the first chunk that accepts the index is marked.
            if (chunkInfo.setDirtyLogInfo(nIndex))
            {
                // Found it
                return true;
            }
        }
        return false;
    }
    
    // ------------------------------------------------------------
    /**
     * Retrieve chunk info of specified chunk no.
     * 
     * @param nChunkNo Chunk no required.
     * @return Chunk info generated
     */
    private FileChunkInfo getChunkInfo(int nChunkNo)
    {
        // Look for an existing one
        for (FileChunkInfo info : mChunks)
        {
            if (info.getChunkNo() == nChunkNo)
            {
                // Specified info found
                return info;
            }
        }
        
        // Not found, add.
        return addNewChunkInfo(nChunkNo, 0);
    }

    // ------------------------------------------------------------
    /**
     * Rebuild every file based on the data specified.
     * 
     * @param data Data to be saved back
     * @return True if success
     */
    public final boolean rebuild(ArrayList<LogInfo> data)
    {
        // Reset all
        for (FileChunkInfo info : mChunks)
        {
            // Chunks not reached by the loop below keep the range 0..-1.
            info.setIndexes(0, -1);
        }
        
        // Recalculate data range
        int nStartIndex = 0;
        final int dataSize = data.size();
        // With no data, no ranges are assigned and every chunk keeps 0..-1.
        if (dataSize > 0)
        {
            // Split data into chunks
            int chunkNo = 1;
            for (boolean looping = true; looping; chunkNo++)
            {
                // Get end index
                int endIndex = (nStartIndex + CHUNK_SIZE) - 1;
                if (endIndex >= dataSize)
                {
                    endIndex = dataSize - 1;
                    looping = false;
                }
                
                // Adjust indexes of target chunk info
                final FileChunkInfo chunkInfo = getChunkInfo(chunkNo);
                chunkInfo.setIndexes(nStartIndex, endIndex);
                
                // Prepare for next
                nStartIndex = endIndex + 1;
            }
        }
        
        // Sort
        Collections.sort(mChunks, new FileChunkInfo.FileChunkComparator());
        
        // Now, save all
        return saveAll(data);
    }
}
