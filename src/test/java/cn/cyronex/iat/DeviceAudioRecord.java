package cn.cyronex.iat;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's AudioRecord answers a minimum buffer of 22050 bytes, which no stereo 16-bit frame
 * fits; a device answers whole frames. For the chats' microphone probe (@Config(shadows = ...)).
 */
@Implements(AudioRecord.class)
public class DeviceAudioRecord {
    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return 7104;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }
}
