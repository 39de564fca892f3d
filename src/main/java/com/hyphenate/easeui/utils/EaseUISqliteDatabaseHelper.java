/*
 * Stores chat conversation summaries and customer-service messages in the SQLite file
 * calnorex.sqlite through Android's SQLiteOpenHelper. Callers such as EaseCommon pass Conversation
 * or OnlineConversation objects. Insert and update map each getter to a named column through
 * ContentValues, and the readers run queries and copy each cursor column back by name through the
 * setters. Writes from all instances synchronize on one static lock, while the read methods run
 * without it. Both list readers first count the rows of the whole table and return null when it is
 * empty; otherwise they page with a fixed page size of 100000 rows.
 */
package com.hyphenate.easeui.utils;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.model.OnlineConversation;

import java.util.ArrayList;

/**
 * Opens calnorex.sqlite at version 1, holding the conversation and online_conversation tables.
 */
public class EaseUISqliteDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * DBNAME.
	 */

	private static final String DB_NAME = "calnorex.sqlite";

	/**
	 * The column constants below address these two tables. The count queries and
	 * getAllConversation also spell table and column names as literals, so renaming a constant
	 * alone leaves those queries on the old names.
	 */
	private static final String TABLE_CONVERSATION_MESSAGE = "conversation";

	/**
	 * Customer-service message table, queried both by conversation id and by message id.
	 */
	private static final String TABLE_ONLINE_CONVERSATION_MESSAGE="online_conversation";
	/**
	 * 会话ID.
	 */
	private static final String COLUMN_CONVERSATION_ID = "conversion_id";

	/**
	 * 消息类别.
	 */
	private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE = "conversion_message_chat_type";
	/*** 用户名称 **/
	private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME = "conversion_message_user_name";
	/**
	 * 消息内容.
	 */
	private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT = "conversion_message_content";
	/**
	 * 图片Url
	 */
	private static final String COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL = "conversion_message_thumbnail_url";
	/**
	 * 消息日期.
	 */
	private static final String COLUMN_CONVERSATION_MESSAGE_DATETIME = "conversion_message_date_time";
	/**
	 * 昵称
	 */
	private static final String COLUMN_CONVERSATION_MESSAGE_NICKNAME = "conversion_message_nick_name";
	/**
	 * 是否好友.
	 */
	private static final String COLUMN_CONVERSATION_MESSAGE_ISFRIEND = "conversion_message_isFriend";
	/**
	 * 好友头像.
	 */
	private static final String COLUMN_CONVERVATION_MESSAGE_FRIEND_URL = "conversion_message_friend_thumbnail_url";

	/**
	 * 未读消息总量
	 */
	private static final String COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT = "conversion_message_unread_count";

	/***
	 * UUID
	 */
	private static final String COLUMN_CONVERSATION_UUID = "conversion_message_uuid";

	/***
	 * 在线客服会话消息
	 */
	private static final String COLUMN_ONLINE_ONVERSATION_ID = "online_conversation_Id";
	/**
	 * insertOnlineConversation writes every one of these columns; getOnlineConversationList reads
	 * the voice length, latitude and longitude back as text and parses them.
	 */
	private static final String COLUMN_ONLINE_CONVERSATION_CONTENT="online_conversation_content";
	private static final String COLUMN_ONLINE_CONVERSATION_FROM="online_conversation_from";
	private static final String COLUMN_ONLINE_CONVERSATION_DIRECTION="online_conversation_direction";
	private static final String COLUMN_ONLINE_CONVERSATION_CATEGORY="online_conversation_category";
	private static final String COLUMN_ONLINE_CONVERSATION_TIMESTAMP="online_conversation_timestamp";
	/**
	 * IsExistsOnlineConversation matches this column to detect an already stored message.
	 */
	private static final String COLUMN_ONLINE_CONVERSATION_MSGID="online_conversation_msg_id";
	private static final String COLUMN_ONLINE_BIGEXPRESSION="online_conversation_em_is_big_expression";
	private static final String COLUMN_ONLINE_BIGEXPRESSIONNAME="online_conversation_em_is_big_expressionnam";
	private static final String COLUMN_ONLINE_IMAGEPATH="online_conversation_image_path";
	private static final String COLUMN_ONLINE_VOICEPATH="online_conversation_voice_path";
	private static final String COLUMN_ONLINE_VOICELENGTH="online_conversation_voice_length";
	private static final String COLUMN_ONLINE_LATITUDE="online_conversation_latitude";
	private static final String COLUMN_ONLINE_LONGITUDE="online_conversation_longitude";
	private static final String COLUMN_ONLINE_ADDRESS="online_conversation_locationAddress";

	/**
	 * db version    
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Database operation object lock.
	 */
	private static final byte[] _dbOperationLock = new byte[0];
	
	public EaseUISqliteDatabaseHelper(Context context, String name,
                                      SQLiteDatabase.CursorFactory factory, int version) {
		// Passes name and version straight to SQLiteOpenHelper, so a helper built this way can
		// open a file other than calnorex.sqlite.
		super(context, name, factory, version);
	}
	
	 /**
	  * The annotation only marks that the error-handler super constructor needs API 11; it
	  * performs no runtime check.
	  */
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	 public EaseUISqliteDatabaseHelper(Context context, String name,
             SQLiteDatabase.CursorFactory factory, int version,
             DatabaseErrorHandler errorHandler) {
          super(context, name, factory, version, errorHandler);
     }
	 
	 /**
	  * Default constructor, as used by EaseCommon: calnorex.sqlite, version 1, default cursor
	  * factory.
	  */
	 public EaseUISqliteDatabaseHelper(Context context) {
         // Name and version come from the constants, so every helper built this way opens the same
         // file. Raising DB_VERSION would send an existing file through onUpgrade.
         super(context, DB_NAME, null, DB_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void CreateOrUpdateTablesForDbVersion1(SQLiteDatabase db)
	{
	}

	/***
	 * 插入会话表
	 * 
	 * @param conversation
	 * @return
	 */
	public long insertConversation(Conversation conversation) {
		// The lock is static and shared by every helper instance, so inserts, updates and deletes
		// from different EaseCommon objects run one at a time.
		synchronized (_dbOperationLock) {
			ContentValues values = new ContentValues();
			// Each of the eleven Conversation fields goes into its own column; chat type, isFriend
			// and unread count are put as integers.
			values.put(COLUMN_CONVERSATION_ID, conversation.getConversationId());
			values.put(COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE, conversation.getChatType());
			values.put(COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME, conversation.getUserName());
			values.put(COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT, conversation.getContent());
			values.put(COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL, conversation.getThumbnailUrl());
			values.put(COLUMN_CONVERSATION_MESSAGE_DATETIME,conversation.getChatTime());
			values.put(COLUMN_CONVERSATION_MESSAGE_NICKNAME, conversation.getUserNickName());
			values.put(COLUMN_CONVERSATION_MESSAGE_ISFRIEND, conversation.getIsFriend());
			values.put(COLUMN_CONVERVATION_MESSAGE_FRIEND_URL, conversation.getFriendThumbnailUrl());
			values.put(COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT, conversation.getUnReadCount());
			values.put(COLUMN_CONVERSATION_UUID, conversation.getTransferServiceUUID());
			// Returns the new row id, or -1 when the insert fails, because SQLiteDatabase.insert
			// logs the error rather than throwing.
			return this.getWritableDatabase().insert(TABLE_CONVERSATION_MESSAGE, null, values);
		}
	}
	
	
	
	/****
	 * 更新会话表
	 * @param conversation
	 * @return
	 */
	public int updateConversation(Conversation conversation) {
		synchronized (_dbOperationLock) {
			ContentValues values = new ContentValues();
			// The id column is rewritten with the same value it is matched on, so the row keeps
			// its key.
			values.put(COLUMN_CONVERSATION_ID, conversation.getConversationId());
			values.put(COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE, conversation.getChatType());
			values.put(COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME, conversation.getUserName());
			values.put(COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT, conversation.getContent());
			values.put(COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL, conversation.getThumbnailUrl());
			values.put(COLUMN_CONVERSATION_MESSAGE_DATETIME,conversation.getChatTime());
			values.put(COLUMN_CONVERSATION_MESSAGE_NICKNAME, conversation.getUserNickName());
			values.put(COLUMN_CONVERSATION_MESSAGE_ISFRIEND, conversation.getIsFriend());
			values.put(COLUMN_CONVERVATION_MESSAGE_FRIEND_URL, conversation.getFriendThumbnailUrl());
			values.put(COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT, conversation.getUnReadCount());
			values.put(COLUMN_CONVERSATION_UUID, conversation.getTransferServiceUUID());
			// Returns how many rows matched, and every row with this id is overwritten.
			// String.valueOf turns a null id into the text "null", which is then matched
			// literally.
			return this.getWritableDatabase().update(TABLE_CONVERSATION_MESSAGE,values, COLUMN_CONVERSATION_ID + "=?",
					new String[] { String.valueOf(conversation.getConversationId()) });

		}
	}
	
	
	/***
	 * 根据环信ID 获取会话表
	 * @param id
	 * @return
	 */
	public Conversation getConverSation(String id){
		// Stays null unless a matching row exists, so callers get null for an unknown id.
		Conversation conversation=null;
		String[]selection={COLUMN_CONVERSATION_ID,
				COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE,
				COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME,
				COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT,
				COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL,
				COLUMN_CONVERSATION_MESSAGE_DATETIME,
				COLUMN_CONVERSATION_MESSAGE_NICKNAME,
				COLUMN_CONVERSATION_MESSAGE_ISFRIEND,
				COLUMN_CONVERVATION_MESSAGE_FRIEND_URL,
				COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT,
				COLUMN_CONVERSATION_UUID};
		String[]selectionArgs={id};
		Cursor cursor=this.getReadableDatabase().query(TABLE_CONVERSATION_MESSAGE, selection, COLUMN_CONVERSATION_ID + "=?",
				selectionArgs,null,null,null);
		// If the id occurs more than once, only the first matching row is read.
		if(cursor.moveToFirst()==true)
		{
			conversation= new Conversation();
			// getColumnIndex looks up each column by name, so the order of the projection array
			// does not matter.
			conversation.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_ID)));
			conversation.setChatType(cursor.getInt(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE)));
			conversation.setUserName(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME)));
			conversation.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT)));
			conversation.setThumbnailUrl(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL)));
			conversation.setChatTime(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_DATETIME)));
			conversation.setUserNickName(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_NICKNAME)));
			conversation.setIsFriend(cursor.getInt(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_ISFRIEND)));
			conversation.setFriendThumbnailUrl(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERVATION_MESSAGE_FRIEND_URL)));
			conversation.setUnReadCount(cursor.getInt(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT)));
			conversation.setTransferServiceUUID(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_UUID)));
		}
		// The cursor is closed on both the found and the not-found path, after the values are
		// copied.
		cursor.close();
		return conversation;
	}
	
	/****
	 * 获取所有的回话信息
	 * @return
	 */
	public ArrayList<Conversation> getAllConversation(int pageIndex){
		// Counts every conversation row first; a count of zero makes the method return null
		// instead of an empty list.
		Cursor countCursor = this.getReadableDatabase().rawQuery("select count(1) as 'TC' from conversation", null);
		countCursor.moveToFirst();
		ArrayList<Conversation> conversations = null;
		if( countCursor.getInt(countCursor.getColumnIndex("TC"))>0)
		{
			conversations= new ArrayList<Conversation>();
			// The page size is fixed at 100000: pageIndex 1 gives offset 0, and pageIndex 3 gives
			// offset 200000. A pageIndex of 0 or less gives a negative offset, which SQLite treats
			// as zero. Rows are sorted by the stored date-time value in descending order.
			Cursor cursor = this.getReadableDatabase().rawQuery("select * from conversation "+
					" order by conversion_message_date_time desc"+ " limit " + 100000+ " offset "+ 100000 * (pageIndex - 1),
					null);
			// A page past the end leaves the cursor after the last row at once, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Conversation conversation=new Conversation();
				conversation.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_ID)));
				conversation.setChatType(cursor.getInt(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_TYPE)));
				conversation.setUserName(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_USER_NAME)));
				conversation.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_CONTENT)));
				conversation.setThumbnailUrl(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_CHAT_THUMBNAIL_URL)));
				conversation.setChatTime(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_DATETIME)));
				conversation.setUserNickName(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_NICKNAME)));
				conversation.setIsFriend(cursor.getInt(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_ISFRIEND)));
				conversation.setFriendThumbnailUrl(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERVATION_MESSAGE_FRIEND_URL)));
				conversation.setUnReadCount(cursor.getInt(cursor.getColumnIndex(COLUMN_CONVERSATION_MESSAGE_UNREADCOUNT)));
				conversation.setTransferServiceUUID(cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_UUID)));
				conversations.add(conversation);
				cursor.moveToNext();
			}
			countCursor.close();
			cursor.close();
		}
		else
		{
			countCursor.close();
		}
		return conversations;
	}
	
	/***
	 * 删除指定会话Id的消息
	 * @param conversationId
	 * @return
	 */
	public int deleteConversation(String conversationId){
		synchronized (_dbOperationLock) {
			// Returns the number of rows removed, 0 when no conversation has this id; online
			// messages stored under the same id are left untouched.
			return this.getWritableDatabase().delete(TABLE_CONVERSATION_MESSAGE,
					COLUMN_CONVERSATION_ID + "=?",
					new String[] { conversationId });
		}
	}

	/***
	 * 添加在线客服消息
	 * @param onlineConversation
	 * @return
	 */
	public long insertOnlineConversation(OnlineConversation onlineConversation){
		synchronized (_dbOperationLock){
			ContentValues values=new ContentValues();
			// Every value goes into its own column. The voice length and coordinates written here
			// are later parsed back from text by getOnlineConversationList.
			values.put(COLUMN_ONLINE_ONVERSATION_ID,onlineConversation.getConversationId());
			values.put(COLUMN_ONLINE_CONVERSATION_CONTENT,onlineConversation.getContent());
			values.put(COLUMN_ONLINE_CONVERSATION_FROM,onlineConversation.getFrom());
			values.put(COLUMN_ONLINE_CONVERSATION_DIRECTION,onlineConversation.getDirection());
			values.put(COLUMN_ONLINE_CONVERSATION_CATEGORY,onlineConversation.getCategory());
			values.put(COLUMN_ONLINE_CONVERSATION_TIMESTAMP,onlineConversation.getTimeStamp());
			values.put(COLUMN_ONLINE_CONVERSATION_MSGID,onlineConversation.getMsgId());
			values.put(COLUMN_ONLINE_BIGEXPRESSION,onlineConversation.getEm_is_big_expression());
			values.put(COLUMN_ONLINE_IMAGEPATH,onlineConversation.getImage_path());
			values.put(COLUMN_ONLINE_VOICEPATH,onlineConversation.getVoice_path());
			values.put(COLUMN_ONLINE_VOICELENGTH,onlineConversation.getVoice_length());
			values.put(COLUMN_ONLINE_LATITUDE,onlineConversation.getConversation_latitude());
			values.put(COLUMN_ONLINE_LONGITUDE,onlineConversation.getConversation_longitude());
			values.put(COLUMN_ONLINE_ADDRESS,onlineConversation.getConversation_locationAddress());
			values.put(COLUMN_ONLINE_BIGEXPRESSIONNAME,onlineConversation.getEm_is_big_expressionname());
			// Returns the new row id, or -1 on failure. This method does not call
			// IsExistsOnlineConversation itself.
			return getWritableDatabase().insert(TABLE_ONLINE_CONVERSATION_MESSAGE,null,values);
		}

	}

	/***
	 * 根据环信ID 获取在线客服消息列表
	 * @param onlineConversationId
	 * @return
	 */
	public ArrayList<OnlineConversation> getOnlineConversationList(String onlineConversationId,int pageIndex){
		// The count covers the whole online_conversation table, not only this id. An empty table
		// returns null, while a table holding only other ids returns an empty list.
		Cursor countCursor=getReadableDatabase().rawQuery("select count(1) as 'TC' from online_conversation",null);
		countCursor.moveToFirst();
		ArrayList<OnlineConversation> onlineConversations;
		if (countCursor.getInt(countCursor.getColumnIndex("TC"))>0)
		{
			onlineConversations= new ArrayList<OnlineConversation>();
			// Messages for the id are ordered by timestamp ascending, oldest first, with the same
			// 100000-row paging as the conversation list; pageIndex 2 starts at row 100000.
			Cursor cursor=getReadableDatabase().rawQuery("select * from online_conversation where "+COLUMN_ONLINE_ONVERSATION_ID+"=?"+" order by "+COLUMN_ONLINE_CONVERSATION_TIMESTAMP+" limit "+100000 +" offset "+(pageIndex-1)*100000,
					new String[] { String.valueOf(onlineConversationId) });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				OnlineConversation onlineConversation=new OnlineConversation();
				onlineConversation.setConversationId(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_ONVERSATION_ID)));
				onlineConversation.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_CONVERSATION_CONTENT)));
				onlineConversation.setFrom(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_CONVERSATION_FROM)));
				onlineConversation.setDirection(cursor.getInt(cursor.getColumnIndex(COLUMN_ONLINE_CONVERSATION_DIRECTION)));
				onlineConversation.setCategory(cursor.getInt(cursor.getColumnIndex(COLUMN_ONLINE_CONVERSATION_CATEGORY)));
				onlineConversation.setTimeStamp(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_CONVERSATION_TIMESTAMP)));
				onlineConversation.setMsgId(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_CONVERSATION_MSGID)));
				onlineConversation.setEm_is_big_expression(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_BIGEXPRESSION)));
				onlineConversation.setImage_path(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_IMAGEPATH)));
				onlineConversation.setVoice_path(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_VOICEPATH)));
				// These three columns are read as strings and parsed; a null or non-numeric value
				// makes Integer.parseInt or Double.parseDouble throw.
				onlineConversation.setVoice_length(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_VOICELENGTH))));
				onlineConversation.setConversation_latitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_LATITUDE))));
				onlineConversation.setConversation_longitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_LONGITUDE))));
				onlineConversation.setConversation_locationAddress(cursor.getString(cursor.getColumnIndex(COLUMN_ONLINE_ADDRESS)));
				onlineConversations.add(onlineConversation);
				cursor.moveToNext();
			}
			countCursor.close();
			cursor.close();
		}else {
			countCursor.close();
			onlineConversations=null;
		}
		return onlineConversations;
	}

	/***
	 * 根据消息ID 判断在线客服消息记录是否存在
	 * @return
	 */
	public boolean IsExistsOnlineConversation(String Msgid){
		// Selects only the message-id column because only the number of matching rows matters.
		String sqlString="select "+COLUMN_ONLINE_CONVERSATION_MSGID+" from "+TABLE_ONLINE_CONVERSATION_MESSAGE+" where "+COLUMN_ONLINE_CONVERSATION_MSGID+"=?";
		Cursor cursor=getReadableDatabase().rawQuery(sqlString,new String[] { String.valueOf(Msgid) });
		boolean isExist=false;
		// Any match, including duplicates, counts as present, and the cursor is closed on both
		// branches before returning.
		if(cursor.getCount()>0)
		{
			isExist=true;
			cursor.close();
		}else {
			isExist=false;
			cursor.close();
		}
		return isExist;
	}

}
