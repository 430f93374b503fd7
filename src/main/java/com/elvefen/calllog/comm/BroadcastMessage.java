/*
 * Builds and sends in-process broadcasts through LocalBroadcastManager so parts of the app can
 * tell each other to refresh data, report task progress, or note contact and auto-delete changes.
 * Refresh, task and contact messages all share ACTION_MESSAGE and are told apart by the
 * MessageType code stored under ACTION_MESSAGE_EXTRA_TYPE. A refresh also carries a RefreshType
 * code in its own extra, and a task carries a TaskStatus code in its own extra. The auto-delete
 * notice uses a separate action with no extras. Each sender catches any exception and hands it to
 * ExceptionHandling, so callers never see a failure.
 */
package com.elvefen.calllog.comm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.util.ExceptionHandling;

public final class BroadcastMessage
{
    public final static String ACTION_MESSAGE = "calllog.message";
    public final static String ACTION_MESSAGE_EXTRA_TYPE = "calllog.message.type";
    public final static String ACTION_REFRESH_EXTRA_TYPE = "calllog.refresh.type";
    public final static String ACTION_TASK_EXTRA_STATUS = "calllog.task.status";
    public final static String ACTION_AUTODELETE_STATE_CHANGE = "elvefen.setting.rule.state.changed";

    public static final class MessageType
    {
        public final static int REFRESH = 0;
        public final static int TASK = 1;
        public final static int CONTACT_CHANGED = 2;
    }

    public static final class RefreshType
    {
        public final static int CONTACTS = 0;
        public final static int LOGS = 1;
        public final static int AUTODELETED_LOGS = 2;
        public final static int VERSION_PRO = 3;

        /**
         * Equals the number of refresh codes above (0 to 3), so it can size an array indexed by
         * them.
         */
        public final static int SIZE = 4;
    }

    public static final class TaskStatus
    {
        public final static int START = 0;
        public final static int PROGRESS = 1;
        public final static int FINISH = 2;
    }

    /**
     * A receiver should read ACTION_REFRESH_EXTRA_TYPE only after seeing MessageType.REFRESH. The
     * code is passed through unchecked, so values outside RefreshType are sent as they are.
     */
    public static void sendRefresh(int refreshType)
    {
        try
        {
            Intent intent = new Intent(ACTION_MESSAGE);
            intent.putExtra(ACTION_MESSAGE_EXTRA_TYPE, MessageType.REFRESH);
            intent.putExtra(ACTION_REFRESH_EXTRA_TYPE, refreshType);
            LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
        }
        catch (Exception e)
        {
            ExceptionHandling.handleException(e);
        }
    }

    public static void sendContactChanged()
    {
        try
        {
            Intent intent = new Intent(ACTION_MESSAGE);
            intent.putExtra(ACTION_MESSAGE_EXTRA_TYPE, MessageType.CONTACT_CHANGED);
            LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
        }
        catch (Exception e)
        {
            ExceptionHandling.handleException(e);
        }
    }

    public static void sendTaskStatus(int taskStatus)
    {
        try
        {
            Intent intent = new Intent(ACTION_MESSAGE);
            intent.putExtra(ACTION_MESSAGE_EXTRA_TYPE, MessageType.TASK);
            intent.putExtra(ACTION_TASK_EXTRA_STATUS, taskStatus);
            LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
        }
        catch (Exception e)
        {
            ExceptionHandling.handleException(e);
        }
    }

    public static void sendAutoDeleteStateChanged()
    {
        try
        {
            Intent intent = new Intent(ACTION_AUTODELETE_STATE_CHANGE);
            LocalBroadcastManager.getInstance(AppContext.getAppContext()).sendBroadcast(intent);
        }
        catch (Exception e)
        {
            ExceptionHandling.handleException(e);
        }
    }

}
