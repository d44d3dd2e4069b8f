/*
 * Builds the three kinds of outgoing message: a keep-alive with T=L, a login with T=LN carrying
 * user, password and interval heads, and a chat message with T=M, the recipient, a new MID and the
 * content as body.
 */
package com.zaltador.im.client.stream;

import com.zaltador.im.client.util.StringUtils;

import java.nio.charset.Charset;

public class MessageTemp {

	public static Message liveMessage() {
		Message msg = new Message();
		msg.setHead("T", "L");
		return msg;
	}

	public static Message loginMessage(String username, String password,
			int liveTime) {
		Message msg = new Message();
		msg.setHead("T", "LN");
		msg.setHead("U", username);
		msg.setHead("P", password);
		msg.setHead("TIME", String.valueOf(liveTime));
		return msg;
	}

	public static Message sendMessage(String username, String content) {
		Message message = new Message();
		message.setHead("T", "M");
		message.setHead("TO", username);
		message.setHead("MID", StringUtils.UUID(6));
		// The body is encoded as UTF-8 explicitly, while Message.toBytes encodes heads with the
		// platform default charset.
		message.setBody(content.getBytes(Charset.forName("UTF-8")));
		return message;
	}

}
