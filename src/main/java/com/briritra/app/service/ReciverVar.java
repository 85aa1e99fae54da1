package com.briritra.app.service;

public class ReciverVar {
	private ReciverVar(){}
	/**************************本地广播************************/
	public static final String ADD_MEMBER_RECIVER="briritra.add.member.reciver";
	/*********************************************************/
	public static final String ADD_MEMBER_COMMAND="addMember";

	public static final String MINUS_MEMBER_COMMAND="minusMember";
	
	public static final String SHOW_FRIEND_COUNT_COMMAND="showFriendCount";
	
	public static final String SHOW_CONTACT_COUNT_COMMAND="showContactCount";
}
