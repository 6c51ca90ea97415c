/*
 * Delivers a received XMPPNode to the Action paired with it on the event handler thread. It also
 * keeps the static ACTIONS list, which clearActions prunes.
 */
package com.meltavex.sdk.talk.eventhandler.actions;

import android.os.Message;
import android.util.Pair;

import com.meltavex.sdk.talk.Action;
import com.meltavex.sdk.talk.eventhandler.AbstractEvent;
import com.meltavex.sdk.talk.xmpp.XMPPNode;

import java.util.Iterator;
import java.util.LinkedList;

public class XMLMessageActionEvent extends AbstractEvent {

	public static final LinkedList<Action<? extends XMPPNode>> ACTIONS = new LinkedList<Action<? extends XMPPNode>>();

	@Override
	public void handlerMessage(Message message) {
		switch (message.arg1) {
		case 6: // received node
			// Case 6 falls into default, which only breaks, so nothing else runs after the
			// handler.
			Pair<Action, XMPPNode> actionNodePair = (Pair<Action, XMPPNode>) message.obj;
			Action action = actionNodePair.first;
			action.handleXMPPNode(actionNodePair.second);
		default:
			break;
		}

	}

	/**
	 * Removes only the actions flagged delete-after-receive and keeps the others registered.
	 */
	public static void clearActions() {
		Iterator<Action<? extends XMPPNode>> iter = ACTIONS.iterator();
		while (iter.hasNext()) {
			if (iter.next().isDeleteActionAfterRecv()) {
				iter.remove();
			}
		}
	}
}
