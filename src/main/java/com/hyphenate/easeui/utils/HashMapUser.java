/*
 * Two process-wide static string-to-string maps, one for avatars and one for nicknames, shared by
 * every caller.
 */
package com.hyphenate.easeui.utils;

import java.util.HashMap;

public class HashMapUser {
	/**
	 * 存储头像
	 */
	public static HashMap<String, String> userAvatarHashMap = new HashMap<String, String>();
	/**
	 * 存储昵称
	 */
	public static HashMap<String, String> userNickNameHashMap = new HashMap<String, String>();
}
