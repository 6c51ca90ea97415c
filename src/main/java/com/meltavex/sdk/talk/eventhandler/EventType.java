/*
 * Maps each event category to one AbstractEvent instance. That instance is created when the enum
 * is initialized and is shared by every message of that type.
 */
package com.meltavex.sdk.talk.eventhandler;

import com.meltavex.sdk.talk.eventhandler.actions.ActionEvent2;
import com.meltavex.sdk.talk.eventhandler.actions.ConnectionEvent;
import com.meltavex.sdk.talk.eventhandler.actions.DBEvent;
import com.meltavex.sdk.talk.eventhandler.actions.DirectEvent2;

public enum EventType {
	
	/**
	 * The declaration order fixes the ordinals sent as Message.what, so reordering the constants
	 * changes those codes.
	 */
	DIRECT(new DirectEvent2()),
	
	ACTION( new ActionEvent2()),
	
	DB( new DBEvent()), 
	
	CONNECTION(new ConnectionEvent()) ;
	
	final AbstractEvent mEvent ;
	EventType( AbstractEvent event ){
		mEvent = event ;
	}
	
	
}
