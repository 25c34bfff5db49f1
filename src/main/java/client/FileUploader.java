/*
 * Queues file uploads and sends them one by one on a worker thread that is started whenever none
 * is alive. Before each item, the shared SingleFileUploader is initialised again with the stored
 * host, port, handler and context. If that fails, the handler's file-error callback gets the
 * item's path, type and id, and the loop goes on to the next item. The thread ends once the queue
 * is empty.
 */
package client;

import android.content.Context;

import com.nostra13.universalimageloader.core.assist.deque.LinkedBlockingDeque;

import java.util.Queue;

import protocol.FileUploadHandler;

public class FileUploader implements Runnable {
	private Queue<UploadItem> m_uploadQueue;
	private SingleFileUploader m_uploader;
	private FileUploadHandler m_inMessageHandler = null;
	private Thread m_thread;
	String m_host;
	int m_port;
	private Context m_context;
	public FileUploader(String host, int port, FileUploadHandler handler, Context context) {
		m_uploadQueue = new LinkedBlockingDeque<UploadItem>();
		m_inMessageHandler = handler;
		m_uploader = new SingleFileUploader();
		m_thread = null;
		m_host = host;
		m_port = port;
		m_context = context;
	}
	public void uploadFile(String path, String type, int messageId) {
		m_uploadQueue.add(new UploadItem(path, type, messageId));
		// The item is queued before the check, so a worker that is still running picks it up, and
		// a new worker starts only after the previous one has finished.
		if (m_thread == null || !m_thread.isAlive()) {
			m_thread = new Thread(this);
			m_thread.start();
		}
	}
	@Override
	public void run() {
		while (m_uploadQueue.size() > 0) {
			UploadItem item = m_uploadQueue.poll();
			if (!m_uploader.init(m_host, m_port, m_inMessageHandler, m_context)) {
				m_inMessageHandler.handleFileError(item.getFilePath(), item.getFileType(), item.getId());
				continue;
			}
			m_uploader.uploadFile(item);
		}
	}
}
