/*
 * Holds one sync-time record, read from the current row of a database cursor with data_id, term_id
 * and last_sync_time columns or filled through setters. Equality and hashing use only the data id
 * and term id, so two records for the same pair match even when their sync times differ.
 */
package cn.cyronex.iat.interaction.bean;

import android.database.Cursor;

public class SyncTime {
    private int dataId;
    private String termId;
    private long lastSyncTime;

    public SyncTime(){}
    public SyncTime(Cursor c){
        dataId=c.getInt(c.getColumnIndex("data_id"));
        termId=c.getString(c.getColumnIndex("term_id"));
        lastSyncTime=c.getLong(c.getColumnIndex("last_sync_time"));
    }
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SyncTime)) return false;
        SyncTime other = (SyncTime) o;
        // A null termId equals only another null termId.
        return dataId== other.getDataId()&&(termId == null ? other.getTermId() == null : termId.equals(other.getTermId()));
    }
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, with a null term id counting as 0, so
        // equal records always hash alike.
        return 31 * dataId + (termId == null ? 0 : termId.hashCode());
    }
    public int getDataId() {
        return dataId;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public String getTermId() {
        return termId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }
}
