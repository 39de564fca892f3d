/*
 * Thin facade over EaseUISqliteDatabaseHelper: the constructor opens a helper for the given
 * context, and every method passes its arguments through unchanged and returns the helper's
 * result. Each instance owns a separate helper, but writes still run one at a time because the
 * helper locks on a static object.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.model.OnlineConversation;

import java.util.ArrayList;
import java.util.List;

public class EaseCommon {
	private EaseUISqliteDatabaseHelper eEaseUISqliteDatabaseHelper;
	/**
	 * 上下文
	 */
	private Context mContext;
	public EaseCommon(Context context){
		mContext= context;
		eEaseUISqliteDatabaseHelper= new EaseUISqliteDatabaseHelper(context);
	}
	
	/***
	 * 插入会话
	 * @param conversation
	 * @return
	 */
	public long InsertConversation(Conversation conversation){
		return eEaseUISqliteDatabaseHelper.insertConversation(conversation);
	}
	/***
	 * 更新会话
	 * @param conversation
	 * @return
	 */
	public long UpdtaeConversation(Conversation conversation){
		// The helper returns the number of updated rows as an int, widened here to long; 0 means
		// no row had this conversation id.
		return eEaseUISqliteDatabaseHelper.updateConversation(conversation);
	}
	/****
	 * 根据环信ID 获取会话
	 * @param ConversationId
	 * @return
	 */
	public Conversation getConversation(String ConversationId){
		return eEaseUISqliteDatabaseHelper.getConverSation(ConversationId);
	}
	/***
	 * 获取会话列表
	 * @return
	 */
	public List<Conversation>GetConversationList(int pageIndex){
		// Returns null, not an empty list, when the conversation table has no rows; pageIndex 1 is
		// the first page.
		return eEaseUISqliteDatabaseHelper.getAllConversation(pageIndex);
	}
	/***
	 * 删除会话
	 * @param conversationId
	 * @return
	 */
	public int DeleteConversation(String conversationId){
		return eEaseUISqliteDatabaseHelper.deleteConversation(conversationId);
	}

	/***
	 * 插入在线客服会话
	 * @param onlineConversation
	 * @return
	 */
	public long insertOnlineConversation(OnlineConversation onlineConversation){
		return eEaseUISqliteDatabaseHelper.insertOnlineConversation(onlineConversation);
	}

	/***
	 * 获取在线客服接口
	 * @param onlineConversationId
	 * @return
	 */
	public ArrayList<OnlineConversation> getOnlineConversationList(String onlineConversationId,int pageIndex){
		// Returns null only when the whole online table is empty; if rows exist only for other
		// ids, the result is an empty list.
		return eEaseUISqliteDatabaseHelper.getOnlineConversationList(onlineConversationId,pageIndex);
	}

	/***
	 * 是否存在在线客服的会话消息
	 * @param Msgid
	 * @return
	 */
	public boolean IsExistsOnlineConversation(String Msgid){
		return eEaseUISqliteDatabaseHelper.IsExistsOnlineConversation(Msgid);
	}

}
