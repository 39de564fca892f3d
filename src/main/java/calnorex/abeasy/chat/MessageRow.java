package calnorex.abeasy.chat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One group message as it travels between the phones of an event (Bluetooth frames, BLE)
 */
public class MessageRow implements Serializable {

    private static final long serialVersionUID = 1L;

    // Event id, -1 for the red-light room
    public long mEventId;
    // Unique stamp of the message, empty when it came from a BLE client
    public String mTimeStamp;
    // 0 text, 3 image, 4 voice, 5 video
    public int mType;
    public String mMsg;
    // Media bytes of types 3, 4 and 5
    public byte[] mPicture;
    // Nickname of the sending user
    public String mSendUser;
    // Name of the sending device
    public String mSender;
    // Sending time, "yyyy-MM-dd HH:mm:ss" in GMT
    public String mTime;

    public MessageRow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        mTime = format.format(new Date());
    }
}
