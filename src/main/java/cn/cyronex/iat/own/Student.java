/*
 * Holds one student's profile, filled either from a database cursor row or from a JSON object, and
 * written back to the student table by save.
 */
package cn.cyronex.iat.own;

import android.content.ContentValues;
import android.database.Cursor;

import cn.cyronex.iat.utils.EachDBManager;

import org.json.JSONObject;

public class Student {
  private String studentId;
    private String truename;
    private String nickname;
    private String sex;
    private String pwd;
    private String headPicUrl;
    private String college;
    private String major;
    private String clazz;

    /**
     * Reads the current cursor row by column name, so the cursor must already be positioned on a
     * row; this is the only constructor that sets pwd.
     */
    public Student(Cursor cursor){
        studentId=cursor.getString(cursor.getColumnIndex("id"));
        truename=cursor.getString(cursor.getColumnIndex("name"));
        nickname=cursor.getString(cursor.getColumnIndex("nickname"));
        sex=cursor.getString(cursor.getColumnIndex("sex"));
        pwd=cursor.getString(cursor.getColumnIndex("pwd"));
        headPicUrl=cursor.getString(cursor.getColumnIndex("head_pic_url"));
        college=cursor.getString(cursor.getColumnIndex("college"));
        major=cursor.getString(cursor.getColumnIndex("major"));
        clazz=cursor.getString(cursor.getColumnIndex("clazz"));
    }

    public Student(JSONObject object){
        // Presence of "id" decides which key supplies the student id: "id" if present, otherwise
        // "studentNo".
        boolean isYun = object.has("id");
        studentId = object.optString(isYun?"id":"studentNo");
        // Both name parts must be present to build the name, last name first with no separator;
        // for example, lastName "Wang" and firstName "Fang" give "WangFang". Otherwise "truename"
        // is used.
        if (object.has("firstName") && object.has("lastName")) {
            truename = object.optString("lastName") + object.optString("firstName");
        } else {
            truename = object.optString("truename");
        }
        nickname = object.optString("nickname");
        // gender 1 maps to female (女); any other value, including a missing key read as 0, maps to
        // male (男).
        int sex=object.optInt("gender");
        if (sex==1){
            this.sex="女";
        }
        else {
            this.sex="男";
        }

        headPicUrl=object.optString("headImg");
        college=object.optString("COLLEGE");
        major=object.optString("MAJOR");
        clazz=object.optString("clazz");
    }

    public String getClazz() {
        return clazz;
    }

    public String getCollege() {
        return college;
    }

    public String getHeadPicUrl() {
        return headPicUrl;
    }

    public String getMajor() {
        return major;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSex() {
            return sex;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getTruename() {
        return truename;
    }

    /**
     * Inserts every field except pwd into the student table.
     */
    public void save(EachDBManager dbManager){
        ContentValues values=new ContentValues();
        values.put("id",studentId);
        values.put("name",truename);
        values.put("nickname",nickname);
        values.put("sex",sex);
        values.put("head_pic_url",headPicUrl);
        values.put("college",college);
        values.put("major",major);
        values.put("clazz",clazz);
        dbManager.rawInsert("student",values,null,null);//插入成员表
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }
}
