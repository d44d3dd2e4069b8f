/*
 * Holds a message as string heads plus an optional byte body. It is encoded as key:value head
 * lines, a blank line, the body, and then the four-byte terminator -\r\n-. Heads are kept in a
 * HashMap, so their order on the wire is not fixed.
 */
package com.zaltador.im.client.stream;

import com.zaltador.im.client.exception.MessageException;
import com.zaltador.im.client.type.ExecStatus;
import com.zaltador.im.client.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class Message {
	private Map<String, String> heads = new HashMap<String, String>();
	private byte[] body;

	public byte[] getBody() {
		return body;
	}

	public String getHead(String key) {
		return heads.get(key);
	}

	/**
	 * Returns -1 when LEN is absent or blank; a non-numeric LEN throws NumberFormatException.
	 */
	public int getLength() {
		String len = heads.get("LEN");
		if (StringUtils.isBlank(len)) {
			return -1;
		}
		return Integer.parseInt(len.trim());
	}

	public String getType() {
		return heads.get("T");
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setHead(String key, String value) {
		heads.put(key, value);
	}

	/**
	 * Encoding overwrites LEN with the current body length, so a LEN set by hand never reaches the
	 * wire; for example, a 5-byte body always goes out with LEN:5 and a null body with LEN:0.
	 */
	@SneakyThrows
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// 添加长度消息头
			int bodyLength = 0;
			if (body != null) {
				bodyLength = body.length;
			}
			setHead("LEN", String.valueOf(bodyLength));

			for (String key : heads.keySet()) {
				bos.write((key + ":" + heads.get(key) + "\r\n")
						.getBytes());// 写入头信息
			}
			bos.write("\r\n".getBytes());// 换行
			if (bodyLength > 0) {
				bos.write(body);// 写入消息体
			}
			bos.write("-\r\n-".getBytes());// 结束符
			return bos.toByteArray();
		} catch (Exception e) {
			throw new MessageException(ExecStatus.MESSAGE_FORMAT_ERROR);
		}
	}
}
