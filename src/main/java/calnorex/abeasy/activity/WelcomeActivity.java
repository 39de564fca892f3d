/*
 * Plays a bundled intro video and records an "Open App" event for the current user. When the video
 * ends, it opens MainActivity and closes itself. A stored "firststart" counter picks the timing:
 * at 0 the switch waits 4000 ms and the counter is saved as 1, and any other value switches at
 * once.
 */
package calnorex.abeasy.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.SharedPreferencesUtils;

public class WelcomeActivity extends AppCompatActivity {
    private VideoView calnorex_map4;

    private static final int MSG_WAVE2_ANIMATION = 2;
    private static final int MSG_WAVE3_ANIMATION = 3;
    private static final int OFFSET = 600;

    private int h1, height;
    private int count;
    private Common mCommonKits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        initView();

        mCommonKits = new Common(this);
        // Without a current user, the id falls back to -1 and the mobile to an empty string.
        mCommonKits.recordDeviceInfo(WelcomeActivity.this, "Open App", "Welcome",
                mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getId() : -1L,
                mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getMobile() : "", "");
    }

    private void initView() {
        calnorex_map4 = (VideoView) findViewById(R.id.calnorex_map4);
        calnorex_map4.setVideoURI(Uri.parse("android.resource://"+BaseAppliaction.getBaseApp().getPackageName()+"/"+R.raw.video));
        calnorex_map4.start();
        // After the intro video: wait a little longer on the very first start, then open the main screen
        calnorex_map4.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // An absent key reads as 0, so a fresh install takes the delayed branch.
                count = SharedPreferencesUtils.getInt(WelcomeActivity.this, "firststart", 0);
                if (count == 0) {
                    count++;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Back during the wait has finished this screen: the main screen stays shut.
                            if (!isFinishing()) {
                                redirectToMainActivity();
                            }
                        }
                    }, 4000);
                    // Saved at once, before the delay runs out, so a later launch skips the wait
                    // even if this screen closes during it.
                    SharedPreferencesUtils.putInt(WelcomeActivity.this, "firststart", count);
                } else {
                    redirectToMainActivity();
                }
            }
        });

    }

    private void redirectToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // replay the video.
        finish();
    }
}
