/*
 * Callbacks for connection and login status, incoming chat messages and per-message delivery
 * results; they run on the thread that called start or on the reader thread.
 */
package com.zaltador.im.client.listener;

import com.zaltador.im.client.stream.Message;
import com.zaltador.im.client.type.ExecStatus;
import com.zaltador.im.client.type.MessageStatus;

public abstract class MessageListener {

	public abstract void onExecStatus(ExecStatus execStatus);

	public abstract void onReceiveMessage(Message message);
	
	public abstract void onMessageStatus(String messageID ,MessageStatus status);
}
