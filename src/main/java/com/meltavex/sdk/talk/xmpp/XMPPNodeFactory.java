/*
 * Maps node names to XMPPNode subclasses; each is registered when the class loads by creating one
 * instance and reading its name. createXMPPNode builds a fresh instance with the no-argument
 * constructor.
 */
package com.meltavex.sdk.talk.xmpp;

import com.meltavex.sdk.talk.xmpp.node.MessageNotify;
import com.meltavex.sdk.talk.xmpp.node.PushMessage;

import java.util.HashMap;

public final class XMPPNodeFactory {
	
	private static final HashMap<String, Class<? extends XMPPNode>> XMPP_NODE_MAP = new HashMap<String, Class<? extends XMPPNode>>()
	{
		{
			putNodeInMap(new PushMessage());
			putNodeInMap(new MessageNotify());
		}
		
		private void putNodeInMap(XMPPNode node)
		{
			// Two classes with the same node name make class initialization fail.
			if(containsKey(node.getNodeName()))
			{
				throw new RuntimeException("XMPPNodeMap contains node" + node.getNodeName());
			}
			
			put(node.getNodeName(), node.getClass());
			
		}
		
	};
	
	public static XMPPNode createXMPPNode(String nodeName)
	{
		XMPPNode retVal = null;
		if (XMPP_NODE_MAP.containsKey(nodeName) )
		{
			try
			{
				Class<? extends XMPPNode> clz = XMPP_NODE_MAP.get(nodeName);
				retVal = clz.newInstance();
			}
			catch(Exception e)
			{
				// nop
			}
		}
		
		// An unknown name or a failed instantiation falls back to a plain XMPPNode carrying that
		// name.
		if (retVal == null)
		{
			retVal = new XMPPNode(nodeName);
		}
		return retVal;
	}
	
}
