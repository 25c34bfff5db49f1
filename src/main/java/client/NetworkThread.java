/*
 * Runs a nonblocking socket client as a thread driven by a connection state: INIT tries to
 * connect, CONNECTING and CONNECTED loop through select to finish the connect, read and write, and
 * DISCONNECTED reconnects only when reconnect is enabled. init must run before start and before
 * sendMessage, because it opens the selector and sets the address and starting state. sendMessage
 * queues outgoing messages and wakes the selector so doWrite sends them. Incoming bytes are
 * buffered until Message.parseFromBytes reports complete messages, which go to the handler. Socket
 * errors close the channel and drop queued output.
 */
package client;

import android.os.Handler;

import com.valmetor.application.MyApplication;
import com.valmetor.util.HeartBeatUtil;
import com.valmetor.util.What;
import com.nostra13.universalimageloader.core.assist.deque.LinkedBlockingDeque;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Queue;
import java.util.Set;

import protocol.Message;
import protocol.MessageHandler;

public class NetworkThread extends Thread {
	private Selector m_selector;
	private SelectionKey m_selectionKey;
	public SocketChannel m_socketChannel;
	private SocketAddress socketAddress;
	public boolean m_threadFlag = true;
	private boolean m_needReconnect = true;
	private MessageHandler m_inMessageHandler = null;
	private byte[] readBuffer = new byte[2048];
	private ByteArrayOutputStream bos = new ByteArrayOutputStream();
	private Queue<Message> m_outQueue = new LinkedBlockingDeque<Message>();
	private int nextMessageWritePos = 0;
	private Handler m_reAuthRequestHandler = null;
	private long lastReadTime=0,nowReadTime;
	private HeartBeatUtil hbUtil = new HeartBeatUtil(MyApplication.getAppContext());
	private int interval=hbUtil.getHbInterval();
	enum NetworkStatus {
		INIT,
		CONNECTING,
		CONNECTED,
		DISCONNECTED
	}
	public static NetworkThread m_instance=null;
	/**
	 * Creates one shared instance on first use; freeInstance only drops this reference and does
	 * not stop a running thread.
	 */
	public static NetworkThread getInstance(){
		if(m_instance==null)
			m_instance=new NetworkThread();
		return m_instance;
	}
	
	public static void freeInstance(){
		if(m_instance!=null)
			m_instance=null;
	}
	
	/**
	 * The flag ends the run loop after its current pass, and wakeup releases a select that would
	 * otherwise block that pass.
	 */
	public void StopThread(){
		m_threadFlag=false;
		if(m_selector!=null){
			m_selector.wakeup();
		}
	}
	
	public boolean getThreadFlag(){
		return m_threadFlag;
	}
	
	/**
	 * Returns false only when opening the selector throws. Any earlier selector is closed first,
	 * and the status is reset to INIT so the run loop begins by connecting.
	 */
	public boolean init(String serverIP, int serverPort, boolean needReconnect, MessageHandler inMessageHandler,Handler reAuthRequestHandler) {
		boolean ret = true;
		socketAddress = new InetSocketAddress(serverIP, serverPort);
		m_needReconnect = needReconnect;
		m_inMessageHandler = inMessageHandler;
		m_networkStatus = NetworkStatus.INIT;
		m_reAuthRequestHandler = reAuthRequestHandler;
		m_threadFlag=true;
		try {
			if (m_selector != null) {
				m_selector.close();
				m_selector = null;
			}
			m_selector = Selector.open();
			
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	private NetworkStatus m_networkStatus;
	public Boolean isConnected(){
		return m_networkStatus == NetworkStatus.CONNECTED;
	}
	
	public void sendMessage(Message outMessage) {
		System.out.println("sendmessage:"+outMessage.getCommand()+"contentLength:"+outMessage.getContent().length);
		m_outQueue.add(outMessage);
		System.out.println("wakeup");
		m_selector.wakeup();

	}
	@Override
	public void run() {
		while (m_threadFlag) {
			switch (m_networkStatus) {
			case INIT:
				if (!tryConnect()) {
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
			case CONNECTING:
			case CONNECTED:
				if(handleReadWrite()==false){
					handleSocketError();
				}
				// Times are whole seconds. With an interval of 30 and a last read at second 1000,
				// a fresh connect is tried from second 1060 on. A lastReadTime of 0 means nothing
				// has been read since connecting, so the check is skipped.
				nowReadTime = new Date().getTime()/1000;
				if(lastReadTime!=0&&nowReadTime-lastReadTime>=2*interval){
					//if there is no reading operation over twice of heart beat interval,try to connect.
					if (!tryConnect()) {
						try {
							sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case DISCONNECTED:
				if (m_needReconnect) {
					if (!tryConnect()) {
						try {
							sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
	}
	/**
	 * Closes any previous channel, then opens a nonblocking one that is registered for OP_CONNECT
	 * only and starts connecting. The connect completes later in handleReadWrite through
	 * finishConnect. Returns false on IOException, so callers sleep two seconds before retrying.
	 */
	public boolean tryConnect() {
		boolean ret = true;
		System.out.println("try connect");
		try {
			if (m_socketChannel != null) {
				m_socketChannel.close();
				m_socketChannel = null;
			}
			m_socketChannel = SocketChannel.open();
			m_socketChannel.configureBlocking(false);
			m_selectionKey=m_socketChannel.register(m_selector, 0);
			m_selectionKey.interestOps(SelectionKey.OP_CONNECT);
			m_socketChannel.connect(socketAddress);
			
			
		m_networkStatus = NetworkStatus.CONNECTING;
		} catch (ConnectionPendingException e) {
			System.out.println("connect pending");
			m_networkStatus = NetworkStatus.CONNECTING;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	private boolean handleSocketError() {
		System.out.println("handle socket error");
		try {
			// The interest set is cleared to zero before the channel closes. The queue and write
			// offset are reset so a half-sent message is not resumed on a later connection.
			m_socketChannel.register(m_selector, 0);
			m_socketChannel.close();
			m_networkStatus = NetworkStatus.DISCONNECTED;
			m_outQueue.clear();
			nextMessageWritePos = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (m_needReconnect) {
			m_networkStatus = NetworkStatus.INIT;
		}
		return true;
	}

	/**
	 * select blocks until a key is ready or wakeup is called. doWrite runs after every select,
	 * whatever was ready, which is how messages queued by sendMessage go out. Returns false when
	 * reading, writing or select fails.
	 */
	private boolean handleReadWrite() {
		try {
			boolean ret = true;
				int readyKeys = m_selector.select();
				if (readyKeys >= 0) {
					Set<SelectionKey> keys = m_selector.selectedKeys();
					for (SelectionKey key : keys) {
						// Removing the key from the selected set lets it be reported again only
						// when it becomes ready anew.
						m_selector.selectedKeys().remove(key);
						if (key.isValid()) {
							if (key.isConnectable()&& m_socketChannel.isConnectionPending()) {
								m_socketChannel.finishConnect();
								m_networkStatus = NetworkStatus.CONNECTED;
								System.out.println("connected");
								lastReadTime=0;
								// After connecting, the handler is asked to authenticate again.
								// The read buffer, write offset and queue start empty, and
								// interest switches from CONNECT to READ.
								m_reAuthRequestHandler.sendEmptyMessage(What.MESSAGE_NEED_ReAuthRequest);
								bos = new ByteArrayOutputStream();
								nextMessageWritePos = 0;
								m_outQueue.clear();
								m_selectionKey.interestOps(m_selectionKey.interestOps() &(~SelectionKey.OP_CONNECT));
								m_selectionKey.interestOps(m_selectionKey.interestOps() |SelectionKey.OP_READ);
								continue;
							}
							if (key.isReadable()) {
								if (!doRead()) {
									ret = false;
								}
							}
						}
					}
					if (!doWrite()) {
						ret = false;
					}
				}
			return ret;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	

	/**
	 * Appends up to 2048 new bytes and parses from the start of the buffer. A negative parse
	 * result is an error. A positive one is the byte count of a complete message. Zero keeps the
	 * bytes until more arrive. A read of zero bytes or end of stream returns false, which the
	 * caller treats as a socket error.
	 */
	private boolean doRead() {
		System.out.println("doRead");
		ByteBuffer byteBuffer = ByteBuffer.wrap(readBuffer);
		int nBytes;
		try {
			nBytes = m_socketChannel.read(byteBuffer);
			lastReadTime = new Date().getTime()/1000;
			if (nBytes > 0) {
				bos.write(readBuffer, 0, nBytes);
				byte[] data = bos.toByteArray();
				Message msg = new Message();
				int res = msg.parseFromBytes(data);
				System.out.println("message parse res=" + res);
				if (res < 0) {
					return false;
				}
				if (res > 0) {
					// If 70 bytes are buffered and the first message takes 50, the trailing 20 are
					// kept and parsed again until no complete message remains.
					while (res > 0) {
						handleMessage(msg);
						bos.reset();
						bos.write(data, res, data.length - res);
						data = bos.toByteArray();
						msg = new Message();
						res = msg.parseFromBytes(data);
					}
				}
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	/**
	 * Sends queued messages in order, starting the head message at nextMessageWritePos. A full
	 * write removes that message and moves on to the next one. A partial write adds OP_WRITE
	 * interest, advances the offset and returns, and the rest is sent on a later pass. For
	 * example, after 60 of 100 bytes are written, the next pass writes the remaining 40 from
	 * offset 60.
	 */
	private boolean doWrite() {
		System.out.println("doWrite");
		if (m_socketChannel != null && m_socketChannel.isConnected()) {
			while (m_outQueue.size() > 0) {
				Message item = m_outQueue.peek();
				System.out.println("sendmessage:"+item.getCommand()+"contentLength:"+item.getContent().length);
				// The message is serialised again on each pass, so the offset only lines up if it
				// yields the same bytes every time.
				byte[] body = item.serializeToBytes();
				ByteBuffer byteBuffer = ByteBuffer.wrap(body, nextMessageWritePos, body.length - nextMessageWritePos);
				try {
					int nBytes = m_socketChannel.write(byteBuffer);
					// the message is complete once the earlier partial writes plus this one cover it
					if (nBytes >= 0 && nextMessageWritePos + nBytes == body.length) {
						m_outQueue.poll();
						nextMessageWritePos = 0;
					} else if (nBytes >= 0) {
						m_selectionKey.interestOps(m_selectionKey.interestOps() |SelectionKey.OP_WRITE);
						nextMessageWritePos += nBytes;
						return true;
					}
					else{
						nextMessageWritePos=0;
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

    /**
     * Runs on this network thread, so the handler must pass results to other threads itself.
     */
    private void handleMessage(Message msg) {
        System.out.println("handle message, cmd=" + msg.getCommand());
        m_inMessageHandler.handleMessage(msg);
    }
}
