/*
 * Holds one classroom record (id, name and note), built from a cursor row or from a JSON object
 * and written back to the classroom table. The cursor uses snake_case column names and the JSON
 * uses camelCase keys for the same three fields.
 */
package cn.cyronex.iat.interaction.bean;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import org.json.JSONObject;

public class ClassRoom {
    private String classRoomId;
    private String classRoomName;
    private String note;

    public ClassRoom(Cursor cursor) {
        // The cursor must already sit on a row that has all three columns.
        classRoomId = cursor.getString(cursor.getColumnIndex("classroom_id"));
        classRoomName = cursor.getString(cursor.getColumnIndex("classroom_name"));
        note = cursor.getString(cursor.getColumnIndex("note"));
    }

    public ClassRoom(JSONObject object) {
        // Missing keys become empty strings rather than null.
        classRoomId = object.optString("classroomId");
        classRoomName = object.optString("classroomName");
        note = object.optString("note");
    }

    public String getClassRoomId() {
        return classRoomId;
    }

    public String getClassRoomName() {
        return classRoomName;
    }

    public String getNote() {
        return note;
    }

    public void save(EachDBManager dbManager) {
        ContentValues values = new ContentValues();
        values.put("classroom_id", classRoomId);
        values.put("classroom_name", classRoomName);
        values.put("note", note);
        dbManager.rawOnlyInsert("classroom", values);
    }
}
