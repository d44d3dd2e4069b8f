/*
 * Wraps one TCP socket. start connects with a 10-second timeout, then sets up a MessageStream over
 * the input and keeps the raw output stream for writing, so start must come before any read or
 * write. Messages are written as their encoded bytes.
 */
package com.zaltador.im.client.net;

import com.zaltador.im.client.stream.Message;
import com.zaltador.im.client.stream.MessageStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class IOClient {

	private Socket cSocket;
	private OutputStream outputStream;
	private MessageStream messageStream;

	private void write(byte[] msg) throws IOException {
		outputStream.write(msg);
	}

	public void close() throws IOException {
		if (cSocket != null) {
			cSocket.close();
		}
	}

	/**
	 * Read failures are printed and turned into null, so callers handle every error the same way
	 * as end of stream.
	 */
	public Message readMessage() {
		try {
			return messageStream.readMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void start(SocketAddress sa) throws IOException {
		cSocket = new Socket();
		cSocket.connect(sa, 10000);
		messageStream = new MessageStream(cSocket.getInputStream());
		outputStream = cSocket.getOutputStream();
	}

	public void write(Message message) throws IOException {
		write(message.toBytes());
	}

}
