/*
 * Keeps the app's local SQLite store: one logged-in user row, per-event message history, and two
 * conversation tables that are created here but never read or written by this class. onCreate
 * builds the schema through two table-creation steps. Each write method (insert, update, delete)
 * takes a shared static lock before getting the writable database, while the read and
 * existence-check methods query the readable database without it. getUser and getAllEventMessages
 * run a count query first and only run the row query when the table is non-empty, closing both
 * cursors before returning.
 */
package calnorex.abeasy.utils;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;

import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SqliteDatabaseHelper extends SQLiteOpenHelper {
    /****数据库相关****/
    private static final String DB_NAME = "calnorex.sqlite";
    /**
     * Version used by the single-argument constructor; SQLiteOpenHelper compares it with the
     * version stored in the file to choose between onCreate and onUpgrade.
     */
    private static final int DB_VERSION = 1;
    /**** 表名 ******/
    private static final String TABLE_USER = "user_info";
    private static final String TABLE_EVENT_MESSAGE = "event_message_info";
    private static final String TABLE_CONVERSATION_MESSAGE = "conversation";
    /**** 在线会话表名 ******/
    private static final String TABLE_ONLINE_CONVERSATION_MESSAGE = "online_conversation";
    /**** User表 ******/
    // ID
    private static final String COLUMN_USER_ID = "Id";
    // Guid
    private static final String COLUMN_USER_GUID = "Guid";
    //用户账号
    private static final String COLUMN_USER_USER_ACCOUNT = "UserAccount";
    //Token
    private static final String COLUMN_USER_TOKEN = "Token";
    //用户密码
    private static final String COLUMN_USER_PWD = "Password";
    //手机号
    private static final String COLUMN_USER_MOBILEPHONE = "MobilePhone";
    //姓名
    private static final String COLUMN_USER_NAME = "Name";
    //昵称
    private static final String COLUMN_USER_NICKNAME = "NickName";
    //头像地址
    private static final String COLUMN_USER_ICON_URL = "IconUrl";
    //半径
    private static final String COLUMN_USER_CALNOREX_RADIUS = "CalnoRexRadius";
    //陌生人是否可检索到
    private static final String COLUMN_USER_DISCOVERABLE_STRANGER = "DiscoverableStranger";
    // 性别
    private static final String COLUMN_USER_GENDER = "Gender";
    /**** Message表 ******/
    //事项编号
    private static final String COLUMN_EVENT_ID = "EventId";
    //消息发送用户
    private static final String COLUMN_MESSAGE_SENDUSER = "SendUser";
    //视频缩略图路径
    private static final String COLUMN_MESSAGE_VIDEOPICPATH = "VideoPicPath";
    //消息内容
    private static final String COLUMN_MESSAGE_CONTENT = "MessageContent";
    //消息创建时间
    private static final String COLUMN_CREATE_TIME = "CreatedTime";
    //消息时间戳
    private static final String COLUMN_MESSAGE_TIMESTAMP = "TimeStamp";
    //事项消息排序
    private static final String COLUMN_EVENT_MESSAGE_ORDERNUM = "orderNum";
    //是否发送消息
    private static final String COLUMN_MESSAGE_ISSEND = "IsSend";
    //消息类型
    private static final String COLUMN_MESSAGE_MSGTYPE = "MsgType";
    /**** Conversation表 ******/
    private static final String COLUMN_CONVERSATION_ID = "conversion_id";
    private static final String COLUMN_CONVERVATION_MESSAGE_FRIEND_URL = "conversion_message_friend_thumbnail_url";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME = "conversion_message_user_name";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE = "conversion_message_chat_type";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT = "conversion_message_content";
    private static final String COLUMN_CONVERSATION_MESSAGE_ISFRIEND = "conversion_message_isFriend";
    private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL = "conversion_message_thumbnail_url";
    private static final String COLUMN_CONVERSATION_MESSAGE_DATETIME = "conversion_message_date_time";
    private static final String COLUMN_CONVERSATION_MESSAGE_NICKNAME = "conversion_message_nick_name";
    private static final String COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT = "conversion_message_unread_count";
    private static final String COLUMN_CONVERSATION_UUID = "conversion_message_uuid";
    //在线会话表
    private static final String COLUMN_ONLINE_ONVERSATION_ID = "online_conversation_Id";
    private static final String COLUMN_ONLINE_CONVERSATION_CONTENT = "online_conversation_content";
    private static final String COLUMN_ONLINE_CONVERSATION_DIRECTION = "online_conversation_direction";
    private static final String COLUMN_ONLINE_CONVERSATION_CATEGORY = "online_conversation_category";
    private static final String COLUMN_ONLINE_CONVERSATION_TIMESTAMP = "online_conversation_timestamp";
    private static final String COLUMN_ONLINE_CONVERSATION_MSGID = "online_conversation_msg_id";
    private static final String COLUMN_ONLINE_CONVERSATION_FROM = "online_conversation_from";
    private static final String COLUMN_ONLINE_BIGEXPRESSION = "online_conversation_em_is_big_expression";
    private static final String COLUMN_ONLINE_BIGEXPRESSIONNAME = "online_conversation_em_is_big_expressionnam";
    private static final String COLUMN_ONLINE_IMAGEPATH = "online_conversation_image_path";
    private static final String COLUMN_ONLINE_VOICEPATH = "online_conversation_voice_path";
    private static final String COLUMN_ONLINE_VOICELENGTH = "online_conversation_voice_length";
    private static final String COLUMN_ONLINE_LATITUDE = "online_conversation_latitude";
    private static final String COLUMN_ONLINE_LONGITUDE = "online_conversation_longitude";
    private static final String COLUMN_ONLINE_ADDRESS = "online_conversation_locationAddress";

    /****锁事物对象****/
    private static final byte[] _dbOperationLock = new byte[0];

    /**
     * Lets the caller pick the file name and version; the schema steps and queries below are the
     * same whichever name is used.
     */
    public SqliteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * TargetApi(11) marks this constructor as needing API level 11, because it uses the
     * SQLiteOpenHelper overload that takes a DatabaseErrorHandler for corruption handling.
     */
    @TargetApi(11)
    public SqliteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * Uses the fixed file name and version 1 with the default cursor factory, so every instance
     * built this way opens the same database file.
     */
    public SqliteDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no schema yet; both steps run, so a fresh install gets all
        // four tables, including the online conversation table that onUpgrade adds only from old
        // version 6.
        CreateOrUpdateTablesForDbVersion1(db);
        CreateOrUpdateTablesForDbVersion4(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a stored version of 6 adds the online conversation table; any other old version
        // returns without touching the schema, and no further steps are chained after that case.
        switch (oldVersion) {
            case 6:
                CreateOrUpdateTablesForDbVersion4(db);
                break;
            default:

                break;
        }

    }

    /**
     * Uses plain create table statements, so running it against a file that already has these
     * tables makes execSQL throw.
     */
    private void CreateOrUpdateTablesForDbVersion1(SQLiteDatabase db) {
        //创建用户表
        String sqlUserTable = "create table " + TABLE_USER + "("
                + COLUMN_USER_ID + " integer, "
                + COLUMN_USER_GUID + " varchar(100), "
                + COLUMN_USER_USER_ACCOUNT + " varchar(100), "
                + COLUMN_USER_PWD + " varchar(100), "
                + COLUMN_USER_TOKEN + " varchar(1000), "
                + COLUMN_USER_MOBILEPHONE + " varchar(100), "
                + COLUMN_USER_NAME + " varchar(100), "
                + COLUMN_USER_NICKNAME + " varchar(100), "
                + COLUMN_USER_ICON_URL + " varchar(1000), "
                + COLUMN_USER_CALNOREX_RADIUS + " integer, "
                + COLUMN_USER_DISCOVERABLE_STRANGER + " integer, "
                + COLUMN_USER_GENDER + " integer)";

        // The user table has no key or unique constraint, so the schema allows several rows;
        // getUser reads one of them and deleteUser clears them all.
        db.execSQL(sqlUserTable);
        //创建事项消息
        String sqlEventMessageTable = "create table " + TABLE_EVENT_MESSAGE + "("
                + COLUMN_EVENT_MESSAGE_ORDERNUM + " integer PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_EVENT_ID + " integer, "
                + COLUMN_MESSAGE_ISSEND + " integer, "
                + COLUMN_MESSAGE_MSGTYPE + " integer, "
                + COLUMN_MESSAGE_SENDUSER + " varchar(200), "
                + COLUMN_MESSAGE_VIDEOPICPATH + " varchar(500), "
                + COLUMN_MESSAGE_CONTENT + " varchar(5000), "
                + COLUMN_CREATE_TIME + " varchar(200), "
                + COLUMN_MESSAGE_TIMESTAMP + " varchar(200))";
        // orderNum is an autoincrement integer primary key, so SQLite assigns it on each insert in
        // rising order, and getAllEventMessages sorts by it to return messages in insertion order.
        db.execSQL(sqlEventMessageTable);
        //创建会话表
        String sqlConversation = "create table " + TABLE_CONVERSATION_MESSAGE + "("
                + COLUMN_CONVERSATION_ID + " varchar(200), "
                + COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE + " integer, "
                + COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME + " varchar(200), "
                + COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT + " varchar(500), "
                + COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL + " varchar(500), "
                + COLUMN_CONVERSATION_MESSAGE_DATETIME + " varchar(500), "
                + COLUMN_CONVERSATION_MESSAGE_NICKNAME + " varchar(50), "
                + COLUMN_CONVERSATION_MESSAGE_ISFRIEND + " integer, "
                + COLUMN_CONVERVATION_MESSAGE_FRIEND_URL + " varchar(500), "
                + COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT + " integer, "
                + COLUMN_CONVERSATION_UUID + " varchar(200))";
        // Conversation rows have no key or unique constraint either; conversion_id is a plain text
        // column.
        db.execSQL(sqlConversation);
    }

    /**
     * Adds only the online conversation table; like the version 1 step it uses plain create table,
     * so a second run on the same file throws.
     */
    private void CreateOrUpdateTablesForDbVersion4(SQLiteDatabase db){
        //创建在线会话表
        String sqlOnlineConversation = "create table " + TABLE_ONLINE_CONVERSATION_MESSAGE + "("
                + COLUMN_ONLINE_ONVERSATION_ID + " varchar(200), "
                + COLUMN_ONLINE_CONVERSATION_CONTENT + " varchar(500), "
                + COLUMN_ONLINE_CONVERSATION_FROM + " varchar(200), "
                + COLUMN_ONLINE_CONVERSATION_DIRECTION + " integer, "
                + COLUMN_ONLINE_CONVERSATION_CATEGORY + " integer, "
                + COLUMN_ONLINE_CONVERSATION_TIMESTAMP + " varchar(200), "
                + COLUMN_ONLINE_CONVERSATION_MSGID + " varchar(200), "
                + COLUMN_ONLINE_BIGEXPRESSION + " vachar(200), "
                + COLUMN_ONLINE_IMAGEPATH + " vachar(200), "
                + COLUMN_ONLINE_VOICEPATH + " vachar(200), "
                + COLUMN_ONLINE_VOICELENGTH + " vachar(200), "
                + COLUMN_ONLINE_LATITUDE + " vachar(200), "
                + COLUMN_ONLINE_LONGITUDE + " vachar(200), "
                + COLUMN_ONLINE_ADDRESS + " vachar(200), "
                + COLUMN_ONLINE_BIGEXPRESSIONNAME + " vachar(200))";
        db.execSQL(sqlOnlineConversation);
    }

    /**User
     * 添加用户
     *
     * @param user
     * @return
     */
    public long insertUser(User user) {
        // The lock is a static field, so this write is serialised with the other write methods
        // across every helper instance in the process; the read methods do not take it.
        synchronized (_dbOperationLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_USER_ID, user.getId());
            cv.put(COLUMN_USER_GUID, user.getUserGuid());
            cv.put(COLUMN_USER_USER_ACCOUNT, user.getUserAccount());
            cv.put(COLUMN_USER_TOKEN, user.getToken());
            // The password is kept only as a salted hash; updateUser writes back the stored value.
            cv.put(COLUMN_USER_PWD, hashPassword(user.getPassword()));
            cv.put(COLUMN_USER_MOBILEPHONE, user.getMobile());
            cv.put(COLUMN_USER_NAME, user.getName());
            cv.put(COLUMN_USER_NICKNAME, user.getNickName());
            cv.put(COLUMN_USER_ICON_URL, user.getThumbnailUrl());
            cv.put(COLUMN_USER_CALNOREX_RADIUS, user.getCalnoRexRadius());
            cv.put(COLUMN_USER_DISCOVERABLE_STRANGER, user.getDiscoverableForStranger());
            cv.put(COLUMN_USER_GENDER, user.getGender());

            // insert returns the new SQLite row id, or -1 if the insert fails; that id is separate
            // from the value stored in the Id column.
            return getWritableDatabase().insert(TABLE_USER, null, cv);
        }
    }

    /**
     * Salted PBKDF2 hash of a password as "salt:hash" in Base64, or null for no password.
     */
    private static String hashPassword(String password) {
        // A null password is stored as SQL NULL instead of a hash.
        if (password == null) {
            return null;
        }
        try {
            // A fresh 16-byte salt per call means the same password produces a different stored
            // value each time, so checking a password requires re-deriving it with the salt kept
            // in front of the colon.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // 10000 iterations with a 256-bit key length give a 32-byte derived hash.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            // Worked size: 16 salt bytes encode to 24 Base64 characters and 32 hash bytes to 44,
            // so the stored text is 24 + 1 + 44 = 69 characters, within the declared varchar(100);
            // NO_WRAP keeps line breaks out of the stored value.
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure of the key factory, such as the algorithm being unavailable, is rethrown
            // unchecked, so insertUser stops before writing anything.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 获取登录用户
     *
     * @return
     */
    public User getUser() {
        User target = null;
        // Counting first lets an empty table return null instead of reading columns from an empty
        // cursor.
        Cursor count = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_USER, null);
        count.moveToFirst();
        if (count.getInt(count.getColumnIndex("TC")) > 0) {
            // limit 0,1 with no order by takes whichever row SQLite returns first, so with several
            // user rows this code does not fix which one is loaded.
            Cursor c = getReadableDatabase().rawQuery("select * from " + TABLE_USER + " limit 0,1", null);
            c.moveToFirst();
            target = new User();
            target.setId(c.getLong(c.getColumnIndex(COLUMN_USER_ID)));
            target.setUserGuid(c.getString(c.getColumnIndex(COLUMN_USER_GUID)));
            target.setUserAccount(c.getString(c.getColumnIndex(COLUMN_USER_USER_ACCOUNT)));
            target.setToken(c.getString(c.getColumnIndex(COLUMN_USER_TOKEN)));
            // The password read back is the stored salt:hash text, not the plain value that was
            // passed to insertUser.
            target.setPassword(c.getString(c.getColumnIndex(COLUMN_USER_PWD)));
            target.setMobile(c.getString(c.getColumnIndex(COLUMN_USER_MOBILEPHONE)));
            target.setName(c.getString(c.getColumnIndex(COLUMN_USER_NAME)));
            target.setNickName(c.getString(c.getColumnIndex(COLUMN_USER_NICKNAME)));
            target.setThumbnailUrl(c.getString(c.getColumnIndex(COLUMN_USER_ICON_URL)));
            target.setCalnoRexRadius(c.getInt(c.getColumnIndex(COLUMN_USER_CALNOREX_RADIUS)));
            target.setDiscoverableForStranger(c.getInt(c.getColumnIndex(COLUMN_USER_DISCOVERABLE_STRANGER)));
            target.setGender(c.getInt(c.getColumnIndex(COLUMN_USER_GENDER)));
            c.close();
            count.close();
        } else {
            count.close();
        }
        return target;
    }

    /**
     * 更新用户
     *
     * @param user
     * @return
     */
    public int updateUser(User user) {
        synchronized (_dbOperationLock) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_USER_ID, user.getId());
            cv.put(COLUMN_USER_GUID, user.getUserGuid());
            cv.put(COLUMN_USER_USER_ACCOUNT, user.getUserAccount());
            cv.put(COLUMN_USER_TOKEN, user.getToken());
            cv.put(COLUMN_USER_PWD, user.getPassword());
            cv.put(COLUMN_USER_MOBILEPHONE, user.getMobile());
            cv.put(COLUMN_USER_NAME, user.getName());
            cv.put(COLUMN_USER_NICKNAME, user.getNickName());
            cv.put(COLUMN_USER_ICON_URL, user.getThumbnailUrl());
            cv.put(COLUMN_USER_CALNOREX_RADIUS, user.getCalnoRexRadius());
            cv.put(COLUMN_USER_DISCOVERABLE_STRANGER, user.getDiscoverableForStranger());
            cv.put(COLUMN_USER_GENDER, user.getGender());

            // Matches on the Id column and returns the number of rows changed; 0 means no row had
            // that Id, and in that case nothing is inserted.
            return getWritableDatabase().update(TABLE_USER, cv, COLUMN_USER_ID + "=?", new String[]{String.valueOf(user.getId())});
        }
    }

    /**
     * 删除用户
     *
     * @return
     */
    public int deleteUser() {
        synchronized (_dbOperationLock) {
            // The where clause "1" is true for every row, so all users are removed and the number
            // deleted is returned, 0 on an empty table.
            return getWritableDatabase().delete(TABLE_USER, "1", null);
        }
    }

    /**
     * 添加事项消息
     *
     * @param eventMessage
     * @return
     */
    public long insertEventMessage(EventMessage eventMessage) {
        synchronized (_dbOperationLock) {
            ContentValues cv = new ContentValues();
            // No orderNum is put, so SQLite assigns the next autoincrement value.
            cv.put(COLUMN_EVENT_ID, eventMessage.getEventId());
            cv.put(COLUMN_CREATE_TIME, eventMessage.getCreatedTime());
            cv.put(COLUMN_MESSAGE_CONTENT, eventMessage.getMessageContent());
            //是否发送
            cv.put(COLUMN_MESSAGE_ISSEND, eventMessage.getIsSend());
            cv.put(COLUMN_MESSAGE_MSGTYPE, eventMessage.getMsgType());
            cv.put(COLUMN_MESSAGE_SENDUSER, eventMessage.getSendUser());
            cv.put(COLUMN_MESSAGE_VIDEOPICPATH, eventMessage.getVideoPicPath());
            cv.put(COLUMN_MESSAGE_TIMESTAMP, eventMessage.getTimeStamp());
            // Because orderNum is an integer primary key it is the row id, so the returned value
            // is the new message's orderNum, or -1 on failure.
            return getWritableDatabase().insert(TABLE_EVENT_MESSAGE, null, cv);
        }
    }

    /**
     * 获取事项消息
     *
     * @param eventId
     * @param pageCount
     * @return
     */
    public ArrayList<EventMessage> getAllEventMessages(long eventId, int pageCount) {
        ArrayList<EventMessage> EventMessageList = null;
        // The count covers the whole table, not just eventId: null comes back only when the table
        // is empty, while a non-empty table with no rows for this event gives an empty list.
        Cursor count = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_EVENT_MESSAGE, null);
        count.moveToFirst();
        if (count.getInt(count.getColumnIndex("TC")) > 0) {
            EventMessageList = new ArrayList<>();
            // Pages hold 100000 rows and pageCount counts from 1, so page 1 uses offset 0 and page
            // 2 uses offset 100000; eventId is a long, so it is concatenated as a plain numeric
            // literal.
            Cursor c = getReadableDatabase().rawQuery("select * from " + TABLE_EVENT_MESSAGE
                    + " where " + COLUMN_EVENT_ID + "=" + eventId
                    + " order by " + COLUMN_EVENT_MESSAGE_ORDERNUM
                    + "  limit 100000 offset " + (pageCount - 1) * 100000, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and the list stays empty.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                EventMessage EM = new EventMessage();
                // The event id comes from the argument, which equals the stored column value
                // because of the where clause.
                EM.setEventId(eventId);
                EM.setCreatedTime(c.getString(c.getColumnIndex(COLUMN_CREATE_TIME)));
                EM.setMessageContent(c.getString(c.getColumnIndex(COLUMN_MESSAGE_CONTENT)));
                EM.setIsSend(c.getInt(c.getColumnIndex(COLUMN_MESSAGE_ISSEND)));
                EM.setMsgType(c.getInt(c.getColumnIndex(COLUMN_MESSAGE_MSGTYPE)));
                EM.setSendUser(c.getString(c.getColumnIndex(COLUMN_MESSAGE_SENDUSER)));
                EM.setVideoPicPath(c.getString(c.getColumnIndex(COLUMN_MESSAGE_VIDEOPICPATH)));
                EM.setTimeStamp(c.getString(c.getColumnIndex(COLUMN_MESSAGE_TIMESTAMP)));

                EventMessageList.add(EM);
                c.moveToNext();
            }
            count.close();
            c.close();

        } else {
            count.close();
        }
        return EventMessageList;
    }

    /**
     * 判断时间戳消息是否存在
     *
     * @param timeStamp
     * @return
     */
    public boolean IsExistsEventMessage(String timeStamp) {
        boolean blResult = false;
        // Matches a timestamp in any event. String.valueOf turns a null timeStamp into the text
        // "null", so a null argument matches only rows holding that literal text and never rows
        // where the column is NULL.
        Cursor count = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_EVENT_MESSAGE + " where " + COLUMN_MESSAGE_TIMESTAMP + "=?", new String[]{String.valueOf(timeStamp)});
        count.moveToFirst();
        if (count.getInt(count.getColumnIndex("TC")) > 0) {
            blResult = true;
        }
        count.close();
        return blResult;
    }

    /**
     * 判断创建时间消息是否存在
     *
     * @param eventId
     * @param createTime
     * @return
     */
    public boolean IsExistsEventMessageByCreatedTime(long eventId, String createTime) {
        boolean blResult = false;
        // Limited to one event; the created-time string must equal the stored text exactly,
        // because the column is compared as text.
        Cursor count = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_EVENT_MESSAGE
                + " where " + COLUMN_EVENT_ID + "=" + String.valueOf(eventId) + " and " + COLUMN_CREATE_TIME + "=?", new String[]{String.valueOf(createTime)});
        count.moveToFirst();
        if (count.getInt(count.getColumnIndex("TC")) > 0) {
            blResult = true;
        }
        count.close();
        return blResult;
    }

    /**
     * 判断系统消息是否存在
     *
     * @param eventId
     * @param messageContent
     * @return
     */
    public boolean IsExistsEventMessageSystem(long eventId, String messageContent) {
        boolean blResult = false;
        // Counts a message as a system message only when its SendUser equals the fixed sender
        // literal in the query and its content matches exactly within the given event.
        Cursor count = getReadableDatabase().rawQuery("select count(1) as 'TC' from " + TABLE_EVENT_MESSAGE + " where " + COLUMN_EVENT_ID + "=" + String.valueOf(eventId) + " and " + COLUMN_MESSAGE_SENDUSER + "='小泛' and " + COLUMN_MESSAGE_CONTENT + "=?", new String[]{String.valueOf(messageContent)});
        count.moveToFirst();
        if (count.getInt(count.getColumnIndex("TC")) > 0) {
            blResult = true;
        }
        count.close();
        return blResult;
    }

    /**
     * 删除该事项
     *
     * @param eventId
     * @return
     */
    public int DeleteEventById(long eventId) {
        synchronized (_dbOperationLock) {
            // Removes only that event's messages and returns how many were deleted; the other
            // tables are left unchanged.
            return getWritableDatabase().delete(TABLE_EVENT_MESSAGE, COLUMN_EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
        }
    }

}
