/*
 * Holds one class period's number with start and end times cut to their first five characters, so
 * "08:00:00" becomes "08:00" whether read from a cursor or from JSON; save inserts these trimmed
 * values into the "period" table.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import org.json.JSONObject;

public class Period {
    private int periodId;
    private String startTime;
    private String endTime;

    public Period(Cursor cursor) {
        this.periodId = cursor.getInt(cursor.getColumnIndex("period_id"));
        // A stored or received time shorter than five characters makes substring throw.
        this.startTime = cursor.getString(cursor.getColumnIndex("start_time")).substring(0, 5);
        this.endTime = cursor.getString(cursor.getColumnIndex("end_time")).substring(0, 5);
    }

    public Period(JSONObject period) {
        this.periodId = period.optInt("periodId");
        this.startTime = period.optString("startTime").substring(0, 5);
        this.endTime = period.optString("endTime").substring(0, 5);
    }

    public String getEndTime() {
        return endTime;
    }

    public int getPeriodId() {
        return periodId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void save(EachDBManager dbManager) {
        ContentValues cv = new ContentValues();
        cv.put("period_id", periodId);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        dbManager.rawOnlyInsert("period", cv);
    }
}
