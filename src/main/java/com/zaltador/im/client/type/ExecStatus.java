package com.zaltador.im.client.type;

/**
 * Connection and login states IMClient reports to its MessageListener. Failures carry a negative
 * status.
 */
public enum ExecStatus {
	CONN_SUCCESS(1), CONN_BREAK(-1), LOGIN_SUCCESS(2), LOGIN_FAIL(-2), MESSAGE_FORMAT_ERROR(-3);

	public final int status;

	ExecStatus(int status) {
		this.status = status;
	}
}
