/*
 * Records an address and a room name with the time it was connected, and treats two entries as the
 * same when address and room both match, whatever their times.
 */
package cn.cyronex.iat.interaction.bean;

public class InputIp {
    private String ip;
    private String roomName;
    private long conTime;

    public InputIp(String ip, String roomName, long conTime) {
        this.ip = ip;
        this.roomName = roomName;
        this.conTime = conTime;
    }

    /**
     * conTime is left out, so a later connection to the same room matches an earlier entry;
     * hashCode uses the same two fields, so hash-based collections agree with equals.
     */
    public boolean equals(Object object) {
        return ip.equals(((InputIp) object).getIp()) && roomName.equals(((InputIp) object).getRoomName());
    }

    public int hashCode() {
        return (ip == null ? 0 : ip.hashCode()) * 31 + (roomName == null ? 0 : roomName.hashCode());
    }

    public long getConTime() {
        return conTime;
    }

    public String getIp() {
        return ip;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setConTime(long conTime) {
        this.conTime = conTime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String toString() {
        return "{ip='" + ip + "', roomName='" + roomName + "', conTime=" + conTime + '}';
    }
}
