/*
 * Wraps Android's BackupManager so callers can signal changed data for backup;
 * getWrapBackupManager returns null instead of throwing when construction fails.
 */
package com.service.common;

import android.app.backup.BackupManager;
import android.content.Context;

public class WrapBackupManager {
    private Context mContext;
    private BackupManager wBackupManager;

    public WrapBackupManager(Context context){
        this.mContext=context;
        wBackupManager=new BackupManager(context);
    }
    public static WrapBackupManager getWrapBackupManager(Context context){
        // Catches any Throwable, including errors, from building the BackupManager.
        try{
            return new WrapBackupManager(context);
        }catch (Throwable e){
            // BackupManager could not be created; fall through to null
        }
        return null;
    }
    public  static boolean IsAvailable(){
        return  true;
    }

    public void dataChanged(){
        if(wBackupManager!=null) {
            wBackupManager.dataChanged();

        }
    }
}
