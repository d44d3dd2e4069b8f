/*
 * Checked exception whose message is the name of the ExecStatus it carries, for example
 * LOGIN_FAIL.
 */
package com.zaltador.im.client.exception;

import com.zaltador.im.client.type.ExecStatus;

public class MessageException extends Exception {

	private static final long serialVersionUID = -207312714687284041L;

	public MessageException(ExecStatus execStatus) {
		super(execStatus.name());
	}

}
