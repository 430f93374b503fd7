/*
 * Holds the criteria for filtering logs by date range, direction and type, saves them in and
 * restores them from app preferences, and decides through isSkip whether a log is excluded. The
 * date bounds are epoch millis, and 0 means no bound on that side. setDateCriteria derives the
 * bounds for the preset month criteria from the current time. BETWEEN keeps whatever bounds are
 * already set, and refreshEmptyDateStartEnd demotes BETWEEN with no bounds to NONE.
 */
package com.elvefen.calllog.data;

import android.text.format.Time;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.DateTimeUtil;

public final class FilterData
{
    public int mDateCriteria;
    public long mDateStart;
    public long mDateEnd;
    public int mDirectionCriteria;
    public int mTypeCriteria;
    
    public FilterData()
    {
        mDateCriteria = DateCriteria.NONE;
        mDateStart = 0;
        mDateEnd = 0;
        
        mDirectionCriteria = DirectionCriteria.NONE;
        mTypeCriteria = TypeCriteria.NONE;
    }
    
    public final void reset()
    {
        mDateCriteria = DateCriteria.NONE;
        mDateStart = 0;
        mDateEnd = 0;
        
        mDirectionCriteria = DirectionCriteria.NONE;
        mTypeCriteria = TypeCriteria.NONE;
    }
    
    /**
     * Only the three criteria are checked; the bounds are not looked at on their own.
     */
    public final boolean isEmpty()
    {
        boolean empty;
        
        empty = mDateCriteria == DateCriteria.NONE 
                && mDirectionCriteria == DirectionCriteria.NONE 
                && mTypeCriteria == TypeCriteria.NONE;
        
        return empty;
    }
    
    /**
     * Returns true when the argument is null or any criterion differs. For presets the bounds are
     * ignored, because setDateCriteria derives them. Only BETWEEN also compares the start and end
     * values.
     */
    public final boolean isDifferent(FilterData filterData)
    {
        boolean different;
        
        different = true;
        do {
            if (filterData == null) {
                break;
            }
            
            if (filterData.mDirectionCriteria != this.mDirectionCriteria
                || filterData.mTypeCriteria != this.mTypeCriteria
                || filterData.mDateCriteria != this.mDateCriteria) {
                break;
            }
            
            if (filterData.mDateCriteria != DateCriteria.BETWEEN) {
                different = false;
                break;
            }
            if (filterData.mDateStart == this.mDateStart &&
                filterData.mDateEnd == this.mDateEnd) {
                different = false;
                break;
            }
        } while (false);
        
        return different;
    }
    
    @Override
    public final FilterData clone()
    {
        FilterData clone;
        
        // The bounds are copied before setDateCriteria runs, so BETWEEN keeps the copied range.
        // THIS_MONTH and LAST_MONTH are recomputed against the current time.
        clone = new FilterData();
        clone.mDateStart = this.mDateStart;
        clone.mDateEnd = this.mDateEnd;
        clone.setDateCriteria(this.mDateCriteria);
        clone.mDirectionCriteria = this.mDirectionCriteria;
        clone.mTypeCriteria = this.mTypeCriteria;
        
        clone.refreshEmptyDateStartEnd();
        
        return clone;
    }

    public final void saveToPref()
    {
        AppPrefereces.setIntPref("pref.view.filter.date_criteria", mDateCriteria);
        AppPrefereces.setLongPref("pref.view.filter.date_start", mDateStart);
        AppPrefereces.setLongPref("pref.view.filter.date_end", mDateEnd);
        AppPrefereces.setIntPref("pref.view.filter.direction_criteria", mDirectionCriteria);
        AppPrefereces.setIntPref("pref.view.filter.type_criteria", mTypeCriteria);
    }
    
    public final void loadFromPref()
    {
        // Resetting first makes NONE and 0 the defaults for any key that was never stored.
        reset();
        
        mDateCriteria = AppPrefereces.getIntPref("pref.view.filter.date_criteria", mDateCriteria);
        mDateStart = AppPrefereces.getLongPref("pref.view.filter.date_start", mDateStart);
        mDateEnd = AppPrefereces.getLongPref("pref.view.filter.date_end", mDateEnd);
        mDirectionCriteria = AppPrefereces.getIntPref("pref.view.filter.direction_criteria", mDirectionCriteria);
        mTypeCriteria = AppPrefereces.getIntPref("pref.view.filter.type_criteria", mTypeCriteria);
        
        // Reapplying the criterion replaces stored month bounds with ones computed now. For an
        // unknown stored value, the default branch leaves the stored criterion and bounds as they
        // are.
        this.setDateCriteria(mDateCriteria);
        this.refreshEmptyDateStartEnd();
    }
    
    public final void refreshEmptyDateStartEnd()
    {
        if (mDateCriteria == DateCriteria.BETWEEN &&
            (mDateStart == 0 && mDateEnd == 0)) {
            mDateCriteria = DateCriteria.NONE;
        }
    }
    
    /**
     * For BETWEEN, the caller sets mDateStart and mDateEnd directly. Values outside the four
     * constants are ignored.
     */
    public final void setDateCriteria(int dateCriteria)
    {
        switch (dateCriteria) {
        case DateCriteria.NONE:
            mDateCriteria = DateCriteria.NONE;
            mDateStart = 0;
            mDateEnd = 0;
            break;
        case DateCriteria.THIS_MONTH:
            mDateCriteria = DateCriteria.THIS_MONTH;
            mDateStart = DateTimeUtil.getStartThisMonth();
            mDateEnd = DateTimeUtil.getEndDay(System.currentTimeMillis());
            break;
        case DateCriteria.LAST_MONTH:
            mDateCriteria = DateCriteria.LAST_MONTH;
            mDateStart = DateTimeUtil.getStartLastMonth();
            mDateEnd = DateTimeUtil.getEndLastMonth();
            break;
        case DateCriteria.BETWEEN:
            mDateCriteria = DateCriteria.BETWEEN;
            break;
        default:
            break;
        }
    }
    
    /**
     * Falls back from the stored start, to the earliest date reported by LogManager, to the
     * current time, taking the first one that is non-zero.
     */
    public final Time getStartDate()
    {
        Time start;
        
        start = new Time();
        do {
            if (mDateStart != 0) {
                start.set(mDateStart);
                break;
            }
            
            long firstDate = LogManager.instance().getFirstDate();
            if (firstDate != 0) {
                start.set(firstDate);
                break;
            }
            
            start.set(System.currentTimeMillis());
        } while (false);
        
        return start;
    }
    
    /**
     * A zero end bound falls back to the current time.
     */
    public final Time getEndDate()
    {
        Time end;
        
        end = new Time();
        do {
            if (mDateEnd != 0) {
                end.set(mDateEnd);
                break;
            }
            
            end.set(System.currentTimeMillis());
        } while (false);
        
        return end;
    }
    
    /**
     * Returns true when the log must be excluded. A null log is always excluded.
     */
    public final boolean isSkip(LogInfo logInfo)
    {
        boolean skip;
        
        skip = true;
        
        do {
            if (logInfo == null) {
                break;
            }
            
            // Both date bounds are inclusive. With a start of 1000 and an end of 2000, a log dated
            // 2000 is kept and one dated 2001 is skipped.
            if (mDateStart != 0) {
                if (logInfo.mDate < mDateStart) {
                    break;
                }
            }
            
            if (mDateEnd != 0) {
                if (logInfo.mDate > mDateEnd) {
                    break;
                }
            }
            
            // The criteria constants are mapped onto the log's own direction codes. INCOMING keeps
            // direction 0, OUTGOING keeps 1, and MISSED keeps 2 or 3. Any other criterion value
            // filters nothing.
            if (mDirectionCriteria != DirectionCriteria.NONE) {
                boolean directionFiltered = false;
                if (mDirectionCriteria == DirectionCriteria.INCOMING 
                        && logInfo.mDirection != 0) {
                    directionFiltered = true;
                }
                else if ((mDirectionCriteria  == DirectionCriteria.OUTGOING) 
                        && logInfo.mDirection != 1) {
                    directionFiltered = true;
                }
                else if ((mDirectionCriteria  == DirectionCriteria.MISSED) 
                        && (logInfo.mDirection != 2
                                && logInfo.mDirection != 3)) {
                    directionFiltered = true;
                }
                if (directionFiltered == true) {
                    break;
                }
            }
            
            // PHONE and SMS delegate to the LogType predicates, and any other value filters
            // nothing.
            if (mTypeCriteria != TypeCriteria.NONE) {
                boolean typeFiltered = false;
                if (mTypeCriteria == TypeCriteria.PHONE && LogInfo.LogType.isPhoneType(logInfo.mType) == false) {
                    typeFiltered = true;
                }
                else if (mTypeCriteria == TypeCriteria.SMS && LogInfo.LogType.isMessageType(logInfo.mType) == false) {
                    typeFiltered = true;
                }
                
                if (typeFiltered == true) {
                    break;
                }
            }
            
            // Reached only when every active criterion has passed.
            skip = false;
        } while (false);
        
        return skip;
    }
    
    public static final class DateCriteria
    {
        public static final int NONE = 0;
        public static final int THIS_MONTH = 1;
        public static final int LAST_MONTH = 2;
        public static final int BETWEEN = 3;
    }
    
    public static final class DirectionCriteria
    {
        public static final int NONE = 0;
        public static final int INCOMING = 1;
        public static final int OUTGOING = 2;
        public static final int MISSED = 3;
    }
    
    public static final class TypeCriteria
    {
        public static final int NONE = 0;
        public static final int PHONE = 1;
        public static final int SMS = 2;
    }
}
