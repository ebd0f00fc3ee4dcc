/*
 * Describes one presentation session by subject, class, teacher, host, last time, teacher id,
 * center address and port, plus an attached list of videos. Identity rests on the key, the
 * concatenation of subject, teacher and host, so "A", "B" and "h" give "ABh"; class, time, port
 * and videos do not count. equals and hashCode both use that key, so sets and maps keep one entry
 * per key.
 */
package cn.cyronex.iat.interaction.bean;

import java.util.List;

public class Persent {
    private List<Video> videos;
    private String subject;
    private String clazz;
    private String teacher;
    private String host;
    private long lastTime;
    private String teacherId;
    private String centerIp;
    private String port;

    public Persent(String subject, String clazz, String teacher, String host, long lastTime, String teacherId, String centerIp, String port){
        this.subject = subject;
        this.clazz = clazz;
        this.teacher = teacher;
        this.host = host;
        this.lastTime = lastTime;
        this.teacherId = teacherId;
        this.centerIp = centerIp;
        this.port = port;
    }
    /**
     * Non-Persent objects, null included, are never equal.
     */
    public boolean equals(Object object){
        if (!(object instanceof Persent)) return false;
        return (subject + teacher + host).equals(((Persent) object).getKey());
    }
    public int hashCode(){
        return getKey().hashCode();
    }
    public String getCenterIp() {
        return centerIp;
    }

    public String getClazz() {
        return clazz;
    }
    public String getHost() {
        return host;
    }
    public String getKey() {
        return subject + teacher + host;
    }
    public long getLastTime() {
        return lastTime;
    }
    public String getPort() {
        return port;
    }
    public String getSubject() {
        return subject;
    }
    public String getTeacher() {
        return teacher;
    }
    public String getTeacherId() {
        return teacherId;
    }
    public List<Video> getVideos() {
        return videos;
    }
    /**
     * Changing host or subject changes the key and hash code, so do it only while the object is
     * outside hash-based collections.
     */
    public void setHost(String host) {
        this.host = host;
    }
    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
    public void setPort(String port) {
        this.port = port;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }
    /**
     * A single static slot shared across the app; this class never assigns it.
     */
    public static Persent current;
}
