package com.zaltador.im.client.type;

/**
 * Delivery receipt of a sent message (a TK message): RT SC, FL or NU.
 */
public enum MessageStatus {
	SUCCESS, FAIL, NOUSER
}
