/*
 * Parses the format that Message.toBytes writes. It reads head lines until an empty line or end of
 * stream, then exactly LEN body bytes, then the four-byte terminator. A wrong terminator raises
 * MESSAGE_FORMAT_ERROR, and a stream that ends early raises EOFException.
 */
package com.zaltador.im.client.stream;

import com.zaltador.im.client.exception.MessageException;
import com.zaltador.im.client.type.ExecStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MessageStream extends InputStream {
	private DataInputStream mDataInputStream;

	public MessageStream(InputStream is) {
		mDataInputStream = new DataInputStream(is);
	}

	/**
	 * Loops because a single read may return fewer bytes than asked for; the buffer is capped at
	 * 8192 bytes, so a len of 20000 is read in chunks of at most 8192 instead of being allocated
	 * up front.
	 */
	private byte[] read(int len) throws IOException {
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while (remaining > 0) {
			int temLen = mDataInputStream.read(buf, 0,
					Math.min(buf.length, remaining));
			if (temLen < 0) {
				throw new EOFException();
			}
			bos.write(buf, 0, temLen);
			remaining -= temLen;
		}
		return bos.toByteArray();
	}

	@Override
	public int read() throws IOException {
		return mDataInputStream.read();
	}

	public Message readMessage() throws MessageException, IOException {
		Message message = new Message();
		String line = null;
		// 读取说有头信息
		while (true) {
			line = mDataInputStream.readLine();
			if (line == null || line.length() == 0) {
				break;
			}
			// Splitting with a limit of 2 keeps colons inside the value; a line without a colon is
			// dropped.
			String[] rs = line.split(":", 2);
			if (rs.length == 2) {
				// 设置参数
				message.setHead(rs[0], rs[1]);
			}
		}

		// 读取消息
		if (message.getLength() > 0) {
			byte[] body = read(message.getLength());// 读取消息
			message.setBody(body);
		}
		// 读取消息分隔符
		byte[] separator = read(4);
		// The terminator is read even when LEN is missing or zero, so every message must end with
		// it.
		byte[] ends = "-\r\n-".getBytes();
		if (!Arrays.equals(ends, separator)) {
			throw new MessageException(ExecStatus.MESSAGE_FORMAT_ERROR);
		}
		return message;
	}
}
