/*
 * Callback receiving a finished request together with its filled response.
 */
package com.elvefen.calllog.backup;

public interface IBackupRestoreResponseListener {
	public void onOperationFinish(RequestOpBackup request, ResponseOpBackup responseBase);
}
