package cn.cyronex.iat.community.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 社区通用工具
 */
public class CommonsUtils {

    /**
     * Width in px of a voice bubble for a clip of seconds (clamped to 1..60): from 1/6 of the
     * screen width at 1 s growing linearly to 3/5 of it at 60 s.
     */
    public static int getVoiceLineWight(Context context, int seconds) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int min = screenWidth / 6;
        int max = screenWidth * 3 / 5;
        int s = Math.max(1, Math.min(60, seconds));
        return min + (max - min) * (s - 1) / 59;
    }
}
