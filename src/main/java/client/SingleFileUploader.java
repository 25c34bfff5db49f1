/*
 * Uploads one file to a server over a non-blocking socket channel, driven by a synchronous loop in
 * uploadFile. init must run first: it stores the address, handler and context and opens the
 * selector. uploadFile reads the whole file into a protobuf upload request wrapped in a Message,
 * then runs a state machine. In INIT it calls tryConnect and sleeps; in CONNECTING or CONNECTED it
 * calls handleReadWrite, which finishes the connection, parses server replies and writes the
 * remaining request bytes. handleMessage sets UPLOAD_OVER, which closes the channel and ends the
 * loop, while read, write or sleep failures report handleFileError instead.
 */
package client;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.valmetor.util.LoginInfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import protocol.Common;
import protocol.FileUploadHandler;
import protocol.Filepub;
import protocol.Message;

/*
 * @brief, 文件上传器, 上传一个文件到服务器。
 */
public class SingleFileUploader {

	/**
	 * States of the uploadFile loop; reaching UPLOAD_OVER is the only way the loop returns without
	 * calling handleFileError.
	 */
	enum NetworkStatus {
		INIT, CONNECTING, CONNECTED, DISCONNECTED, UPLOAD_OVER
	}

	private Context m_context;
	private Selector m_selector;
	private SocketChannel m_socketChannel;
	private SelectionKey m_selectionKey;
	private SocketAddress m_socketAddress;
	private NetworkStatus m_networkStatus;

	/**
	 * The message being sent and how many of its serialized bytes are already written; doWrite
	 * resumes from nextMessageWritePos after a partial write.
	 */
	private Message m_currentUploadMessage;
	private int nextMessageWritePos;

	// 文件上传模块的消息处理器
	private FileUploadHandler m_inMessageHandler = null;

	/**
	 * Each socket read lands in readBuffer; bos keeps bytes not yet parsed into a whole Message,
	 * so a message split across reads is completed by later reads.
	 */
	private byte[] readBuffer = new byte[2048];
	private ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
	// UploadItem, 上传文件元信息
	UploadItem m_uploadItem;
	
	public SingleFileUploader() {
		nextMessageWritePos = 0;
	}

	// 初始化
	public boolean init(String host, int port, FileUploadHandler inMessageHandler, Context context) {
		// Rejects a null host or port 0 before any state is changed.
		if (null == host || 0 == port) {
			return false;
		}
		m_socketAddress = new InetSocketAddress(host, port);
		m_inMessageHandler = inMessageHandler;
		m_networkStatus = NetworkStatus.INIT;
		m_context = context;
		
		try {
			// Closing an earlier selector lets init be called again on the same instance.
			if (null != m_selector) {
				m_selector.close();
				m_selector = null;
			}
			m_selector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void uploadFile(UploadItem uploadItem) {
		System.out.println("upload file:" + uploadItem.getFilePath());
		m_uploadItem = uploadItem;
		FileInputStream fis = null;
		
		try {	
			fis = new FileInputStream(uploadItem.getFilePath());
			// This local bos shadows the field and is sized to the file length, so the whole file
			// is held in memory as one request.
			ByteArrayOutputStream bos = new ByteArrayOutputStream((int)fis.getChannel().size());
			byte[] buffer  = new byte[1024];
			int count;
			while ((count = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			// 准备发送的数据
			Filepub.FileUploadRequest.Builder uploadReqBuilder = Filepub.FileUploadRequest.newBuilder();
			LoginInfoUtil loginInfoUtil = new LoginInfoUtil(m_context);
			// The stored login id must parse as an int; a NumberFormatException is not caught by
			// the IOException handlers below and propagates to the caller.
			uploadReqBuilder.setUserId(Integer.parseInt(loginInfoUtil.getId()));
			uploadReqBuilder.setToken(loginInfoUtil.getToken());
			uploadReqBuilder.setFileType(uploadItem.getFileType());
			uploadReqBuilder.setContent(ByteString.copyFrom(bos.toByteArray()));
			Filepub.FileUploadRequest uploadRequest = uploadReqBuilder.build();
			// The entire file goes out as one unencrypted message, and the write position is reset
			// so doWrite starts from byte 0.
			m_currentUploadMessage = new Message(Common.MessageCommand.CMD_FILE_UPLOAD_REQ,
					Common.MessageEncrypt.ENCRYPT_NONE, uploadRequest.toByteArray());			
			nextMessageWritePos = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			m_inMessageHandler.handleFileError(uploadItem.getFilePath(), uploadItem.getFileType(), uploadItem.getId());
			return;
		} catch (IOException e) {
			m_inMessageHandler.handleFileError(uploadItem.getFilePath(), uploadItem.getFileType(), uploadItem.getId());
			e.printStackTrace();
			return;
		} finally {
			if (null != fis)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		m_networkStatus = NetworkStatus.INIT;
		
		// If tryConnect fails, the state stays INIT, so the loop retries the connection after each
		// one-second sleep.
		while (true) {
			switch (m_networkStatus) {
			case INIT: {
				tryConnect();
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					m_inMessageHandler.handleFileError(m_uploadItem.getFilePath(), m_uploadItem.getFileType(), m_uploadItem.getId());
					System.out.println("INIT return");
					return;
				}
				break;
			}
			case CONNECTING:
			case CONNECTED: {
				// Any false from reading or writing aborts the upload and reports a file error.
				if (!handleReadWrite()) {
					m_inMessageHandler.handleFileError(m_uploadItem.getFilePath(), m_uploadItem.getFileType(), m_uploadItem.getId());
					System.out.println("CONNECTED return");
					return;
				}
				break;
			}
			case DISCONNECTED: {
				break;
			}
			// Set only by handleMessage, once the server reports an error or the full size.
			case UPLOAD_OVER: {
				m_currentUploadMessage = null;
				try {
					m_socketChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("UPLOAD_OVER return");
				return;
			}
			default:
			}

		}
	}

	/*
	 * 尝试连接
	 */
	private boolean tryConnect() {
		System.out.println("try connect");
		try {
			// A channel left from an earlier attempt is closed before a new one is opened.
			if (null != m_socketChannel) {
				m_socketChannel.close();
				m_socketChannel = null;
			}
			m_socketChannel = SocketChannel.open();
			m_socketChannel.configureBlocking(false);
			// The channel is registered with no interest first, then set to OP_CONNECT; a
			// non-blocking connect is completed later by finishConnect in handleReadWrite.
			m_selectionKey = m_socketChannel.register(m_selector, 0);
			m_selectionKey.interestOps(SelectionKey.OP_CONNECT);
			m_socketChannel.connect(m_socketAddress);
			m_networkStatus = NetworkStatus.CONNECTING;

		} catch (ConnectionPendingException e) {
			System.out.println("connect pending");
			m_networkStatus = NetworkStatus.CONNECTING;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean handleReadWrite() {
		boolean ret = true;
		try {
			int eventsNum;
			// select blocks until a registered key is ready; a result of 0 skips the key loop and
			// goes straight to doWrite.
			eventsNum = m_selector.select();
			if (eventsNum < 0) {
				// select出错
				return ret;
			}
			Set selectedKeys = m_selector.selectedKeys();
			Iterator it = selectedKeys.iterator();
			while (it.hasNext()) {
				SelectionKey key = (SelectionKey) it.next();
				// Removing the key stops the same event from being handled again after the next
				// select.
				m_selector.selectedKeys().remove(key);
				if (!key.isValid()) {
					continue;
				}

				// Once connected, OP_CONNECT is swapped for OP_READ so later selects wake for
				// server replies.
				if (key.isConnectable() && m_socketChannel.isConnectionPending()) {
					m_socketChannel.finishConnect();
					m_networkStatus = NetworkStatus.CONNECTED;
					System.out.println("connected");
					// 取消OP_CONNECT事件
					m_selectionKey.interestOps(m_selectionKey.interestOps() & ~SelectionKey.OP_CONNECT);
					// 注册读事件
					m_selectionKey.interestOps(m_selectionKey.interestOps() | SelectionKey.OP_READ);
					continue;
				}
				if (key.isReadable()) {
					if (!doRead()) {
						ret = false;
					}
				}

			}
			// doWrite runs after every select whatever events fired; while the channel is not yet
			// connected, it returns true without writing.
			if (!doWrite()) {
				ret = false;
			}
			return ret;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean doRead() {
		System.out.println("doRead");
		ByteBuffer byteBuffer = ByteBuffer.wrap(readBuffer);
		try {
			int readLen = m_socketChannel.read(byteBuffer);
			// A read of 0 bytes or -1 at end of stream falls through to return false, which aborts
			// the upload.
			if (readLen > 0) {
				bos.write(readBuffer, 0, readLen);
				

				while (true) {
					//解析buffer中的所有消息数据
					// 这里不一定是正好1条数据，可能比1条多，也可能比1条少
					byte[] bytes = bos.toByteArray();
					Message msg = new Message();
					// Negative means malformed data, 0 means not enough bytes yet, and a positive
					// value is the number of bytes consumed. For example, with 30 bytes buffered
					// and a 20-byte first message, the message is handled, the last 10 bytes are
					// kept, and parsing is tried again.
					int res = msg.parseFromBytes(bytes);
					System.out.println("message parse res=" + res);
					if (res < 0) {
						return false;

					}
					else if (res == 0) {
						break;
					}
					else {
						handleMessage(msg);

						bos.reset();
						bos.write(bytes, res, bytes.length - res);

					}

				}
				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// 没有读到数据或连接已关闭
		return false;
	}

	private boolean doWrite() {
		System.out.println("doWrite");
		if (null == m_currentUploadMessage) {
			System.out.println("all file data have send out");
			return true;
		}
		if (null == m_socketChannel || !m_socketChannel.isConnected()) {
			System.out.println("socket channel is not valid");
			return true;
		}

		// The message is serialized again on each call, and nextMessageWritePos indexes into this
		// array.
		byte[] bytes = m_currentUploadMessage.serializeToBytes();

		if (nextMessageWritePos < bytes.length) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, nextMessageWritePos,
					bytes.length - nextMessageWritePos);
			try {
				int writeLen = m_socketChannel.write(byteBuffer);
				System.out.println("write data to socket:" + writeLen);
				// For example, a 5000-byte message written whole on the first call sets the
				// position to 5000, and later calls log that everything is sent. If only 3000
				// bytes go out, the position becomes 3000, OP_WRITE is added, and the next call
				// continues from byte 3000.
				if (writeLen == bytes.length) {
					nextMessageWritePos += writeLen;
				} else if (writeLen < 0) {
					nextMessageWritePos = 0;
					return false;
				} else {
					// 当输出队列放满时，会发生写不出来的情况, 就会存在半包的情况
					nextMessageWritePos += writeLen;
					// 注册OP_WRITE事件, 以便继续写剩余数据
					m_selectionKey.interestOps(m_selectionKey.interestOps() | SelectionKey.OP_WRITE);
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			System.out.println("all message data have send out");
			return true;
		}

	}


	private void handleMessage(Message msg) {
		System.out.println("handle message, cmd=" + msg.getCommand());
		switch (msg.getCommand()) {

		case CMD_FILE_UPLOAD_RES: {
			System.out.println("receive CMD_FILE_UPLOAD_RES");
			try {
				Filepub.FileUploadResult result = Filepub.FileUploadResult.parseFrom(msg.getContent());
				System.out.println("FileUploadResult error code=" + result.getErrorCode() + ", upload size=" + result.getRecvSize());
				// The file is reopened only to read its current size, which is compared with the
				// size the server says it received.
				FileInputStream fis = new FileInputStream(m_uploadItem.getFilePath());
				if (result.getErrorCode() != 0) {
					// A nonzero server error code ends the upload with a result that has no
					// filename.
					m_inMessageHandler.handleUploadResult(m_uploadItem.getFilePath(), m_uploadItem.getId(),
							result.getErrorCode(), null);
					m_networkStatus = NetworkStatus.UPLOAD_OVER;
				} else {
					m_inMessageHandler.handleUploadPercent(m_uploadItem.getFilePath(), result.getRecvSize() / fis.getChannel().size());
					// 上传结束
					if (fis.getChannel().size() == result.getRecvSize()) {
						// When the sizes match, the upload ends with code 0 and the filename
						// returned by the server.
						m_inMessageHandler.handleUploadResult(m_uploadItem.getFilePath(), m_uploadItem.getId(), 0, result.getFilename());
						m_networkStatus = NetworkStatus.UPLOAD_OVER;
					}
				}
				fis.close();
				
			} catch (InvalidProtocolBufferException e) {
				// Parse or file errors are only printed; the state is unchanged, so the loop keeps
				// waiting for replies.
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			break;
		}
		// Commands other than the upload response are ignored.
		default:
			break;
		}

	}
	
}
