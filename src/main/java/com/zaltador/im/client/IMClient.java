/*
 * Connects to a messaging server and logs in. start opens the socket, expects a greeting whose T
 * head is LN, sends a login carrying username, password and the keep-alive interval, and accepts
 * only an LN reply whose S head is SC. After login it starts two threads that share one IOClient:
 * one reads incoming messages and dispatches them to the listener, the other writes a keep-alive
 * every liveTime milliseconds. setUser and setLiveTime must be called before start, because start
 * builds the login from them. sendMessage needs a successful start, since ioClient is null until
 * then.
 */
package com.zaltador.im.client;

import com.zaltador.im.client.exception.MessageException;
import com.zaltador.im.client.listener.MessageListener;
import com.zaltador.im.client.net.IOClient;
import com.zaltador.im.client.stream.Message;
import com.zaltador.im.client.stream.MessageTemp;
import com.zaltador.im.client.type.ExecStatus;
import com.zaltador.im.client.type.MessageStatus;
import com.zaltador.im.client.util.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;

public class IMClient {

	/**
	 * Keep-alive interval in milliseconds, 60000 by default. It is sent in the login's TIME head
	 * and is also the sleep between keep-alives.
	 */
	private int liveTime = 60 * 1000;
	private String host;
	private int port;
	private String username;
	private String password;
	private IOClient ioClient;
	private MessageListener messageListener;

	public IMClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	private synchronized void live(IOClient ioClient) {
		new Thread(new LiveRunnable(ioClient)).start();
	}

	private synchronized void readMessage(IOClient ioClient) {
		new Thread(new ReadMessage(ioClient)).start();
	}

	private void sendMessage(Message message) throws IOException {
		ioClient.write(message);
	}

	/**
	 * Builds a T=M message with a fresh MID and writes it on the caller's thread; the returned MID
	 * lets the caller match the later TK receipt passed to onMessageStatus.
	 */
	public String sendMessage(String sendUsername, String message)
			throws IOException {
		Message sm = MessageTemp.sendMessage(sendUsername, message);
		sendMessage(sm);
		return sm.getHead("MID");
	}

	public void setLiveTime(int time) {
		this.liveTime = time;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public void setUser(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void start() throws MessageException, IOException {
		synchronized (this) {
			ioClient = new IOClient();
			ioClient.start(new InetSocketAddress(host, port));
			// 连接成功
			if (messageListener != null) {
				messageListener.onExecStatus(ExecStatus.CONN_SUCCESS);
			}
			// 获取服务器连接信息
			Message msg = ioClient.readMessage();
			// The server must speak first with a T=LN message; null means the read failed or the
			// stream ended, and in either case the socket is closed before throwing.
			if (msg == null || !StringUtils.equals(msg.getHead("T"),
					"LN")) {
				if (messageListener != null) {
					messageListener.onExecStatus(ExecStatus.MESSAGE_FORMAT_ERROR);
				}
				ioClient.close();
				throw new MessageException(ExecStatus.MESSAGE_FORMAT_ERROR);
			}
			// 登录认证
			Message loginMsg = MessageTemp.loginMessage(username, password,
					liveTime);
			ioClient.write(loginMsg);
			Message loginRespMsg = ioClient.readMessage();

			// Login succeeds only if the reply has T=LN and S=SC; any other reply closes the
			// socket and raises LOGIN_FAIL.
			if (loginRespMsg == null || !StringUtils.equals(loginRespMsg.getHead("T"),
					"LN")
					|| !StringUtils.equals(
							loginRespMsg.getHead("S"),
							"SC")) {
				if (messageListener != null) {
					messageListener.onExecStatus(ExecStatus.LOGIN_FAIL);
				}
				ioClient.close();
				throw new MessageException(ExecStatus.LOGIN_FAIL);
			}
			if (messageListener != null) {
				messageListener.onExecStatus(ExecStatus.LOGIN_SUCCESS);
			}
			// Both threads keep the ioClient passed to them rather than reading the field, so each
			// pair stays bound to the connection opened in this call.
			readMessage(ioClient);
			live(ioClient);
		}
	}

	/**
	 * Closing the socket ends both worker threads: the reader gets null and reports CONN_BREAK,
	 * and the keep-alive loop exits when its next write fails.
	 */
	public void stop() {
		synchronized (this) {
			if (ioClient != null) {
				try {
					ioClient.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class LiveRunnable implements Runnable {
		private IOClient ioClient;

		public LiveRunnable(IOClient ioClient) {
			this.ioClient = ioClient;
		}

		@Override
		public void run() {
			// Writes first and then sleeps, so one keep-alive goes out right after login; an
			// interrupted sleep is printed and the loop carries on.
			while (true) {
				Message msg = MessageTemp.liveMessage();
				try {
					ioClient.write(msg);
				} catch (Exception e) {
					break;
				}
				try {
					Thread.sleep(liveTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ReadMessage implements Runnable {
		private IOClient ioClient;

		public ReadMessage(IOClient ioClient) {
			this.ioClient = ioClient;
		}

		@Override
		public void run() {
			while (true) {
				// A null read covers end of stream as well as any parse or IO error, and all of
				// these are reported as CONN_BREAK.
				Message msg = ioClient.readMessage();
				if (msg == null) {
					if (messageListener != null) {
						messageListener.onExecStatus(ExecStatus.CONN_BREAK);
					}
					break;
				}
				// Without a listener, messages are still read and discarded, so the stream keeps
				// advancing.
				if (messageListener == null) {
					continue;
				}
				if (StringUtils.equals(msg.getHead("T"),
						"M")) {
					messageListener.onReceiveMessage(msg);
				}

				// TK messages are delivery receipts: an RT of SC, FL or NU maps to SUCCESS, FAIL
				// or NOUSER for the message named by MID, and other RT values are ignored.
				if (StringUtils.equals(msg.getHead("T"),
						"TK")) {
					if (StringUtils.equals(msg.getHead("RT"),
							"SC")) {
						messageListener
								.onMessageStatus(
										msg.getHead("MID"),
										MessageStatus.SUCCESS);
					}
					if (StringUtils.equals(msg.getHead("RT"),
							"FL")) {
						messageListener.onMessageStatus(
								msg.getHead("MID"),
								MessageStatus.FAIL);
					}
					if (StringUtils.equals(msg.getHead("RT"),
							"NU")) {
						messageListener.onMessageStatus(
								msg.getHead("MID"),
								MessageStatus.NOUSER);
					}
				}
			}
		}
	}

}
