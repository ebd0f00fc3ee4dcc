/*
 * Models a term with an id, a name and start and end dates, built either from a database cursor
 * row or from a JSON object, and written to the term table through EachDBManager. The cursor, JSON
 * and table use different key names for the same fields, and each of the three methods maps them
 * by hand.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import org.json.JSONObject;

public class Term {
    private String termId;
    private String termName;
    private long termStaDate;
    private long termEndDate;
    public Term(Cursor c){
        termId=c.getString(c.getColumnIndex("term_id"));
        termName=c.getString(c.getColumnIndex("term_name"));
        termStaDate=c.getLong(c.getColumnIndex("start_date"));
        termEndDate=c.getLong(c.getColumnIndex("end_date"));
    }
    /**
     * optString and optLong do not throw on missing keys; a missing termId gives an empty string
     * and a missing date gives 0.
     */
    public Term(JSONObject obj){
        termId=obj.optString("termId");
        termName=obj.optString("termName");
        termStaDate=obj.optLong("startDate");
        termEndDate=obj.optLong("endDate");
    }

    public long getTermEndDate() {
        return termEndDate;
    }

    public String getTermId() {
        return termId;
    }

    public String getTermName() {
        return termName;
    }

    public long getTermStaDate() {
        return termStaDate;
    }
    public void save(EachDBManager dbManager){
        ContentValues cv=new ContentValues();
        // Keys are the database column names, the same ones the cursor constructor reads, so a
        // saved term can be read back with it.
        cv.put("term_id",termId);
        cv.put("term_name",termName);
        cv.put("start_date",termStaDate);
        cv.put("end_date",termEndDate);
        dbManager.rawOnlyInsert("term",cv);
    }
}
