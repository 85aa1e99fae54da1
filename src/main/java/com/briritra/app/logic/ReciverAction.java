/*
 * Holds the broadcast action string that signals quanbogroup updates.
 */
package com.briritra.app.logic;

public class ReciverAction {
	
	
	public static final String UPDATE_QUANBOGROUP_ACTION = "briritra.update.quanbogroup.reciver";
	
	public ReciverAction(){
		
	}
}
