package cn.cyronex.iat.community.utils;

import android.media.MediaRecorder;

import java.io.File;

/**
 * 录音：以 AMR_NB 格式录到 dir/fileName，并提供当前音量
 */
public class SoundMeter {

    private final String dir;
    private String path;
    private MediaRecorder mRecorder;

    public SoundMeter(String dir) {
        this.dir = dir;
    }

    /**
     * Starts recording into dir/fileName, ending any recording still running.
     */
    public void start(String fileName) {
        stop();
        File d = new File(dir);
        if (!d.exists()) {
            d.mkdirs();
        }
        path = dir + "/" + fileName;
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            mRecorder = recorder;
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            mRecorder = null;
        }
    }

    /**
     * Stops and finalizes the file. A recording too short to hold any data cannot be finalized;
     * its file is deleted.
     */
    public void stop() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            new File(path).delete();
        }
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Current level, about 0..12 (max amplitude since the last call / 2700); 0 when not
     * recording.
     */
    public double getAmplitude() {
        if (mRecorder == null) {
            return 0;
        }
        try {
            return mRecorder.getMaxAmplitude() / 2700.0;
        } catch (Exception e) {
            return 0;
        }
    }
}
