// Stand-in for EaseUI (the Hyphenate IM SDK's UI kit): its start-up and the notifier that rings
// and vibrates when a message comes in.
package com.hyphenate.easeui.controller;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

public class EaseUI {
    private static final EaseUI instance = new EaseUI();
    private EaseNotifier notifier;

    public static EaseUI getInstance() {
        return instance;
    }

    /** Called once by the application: starts the IM client and the notifier */
    public synchronized void init(Context context) {
        EMClient.getInstance().init(context.getApplicationContext());
        notifier = new EaseNotifier(context.getApplicationContext());
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public static class EaseNotifier {
        private final Context context;

        EaseNotifier(Context context) {
            this.context = context;
        }

        /** A short vibration and the default notification sound */
        public void viberateAndPlayTone(EMMessage message) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
            }
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }
}
