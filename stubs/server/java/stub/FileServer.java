// Stand-in for the file server (gaps/A.md §5.C): one CMD_FILE_UPLOAD_REQ frame (protocol.Filepub.FileUploadRequest)
// per connection; the bytes go into the Store, which the HTTP stand-in serves, and the answer is one
// CMD_FILE_UPLOAD_RES FileUploadResult{0, size, absolute http URL}. On an error it answers and closes.
package stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import protocol.Common;
import protocol.Filepub;
import protocol.Message;

public class FileServer {
    final Store store;
    final int port;

    public FileServer(Store store, int port) { this.store = store; this.port = port; }

    public void start() throws Exception {
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    Thread t = new Thread(() -> upload(s), "file-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) { e.printStackTrace(); }
            }
        }, "file-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void upload(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] head = new byte[10];
            in.readFully(head);
            int size = ((head[4] & 0xff) << 24) | ((head[5] & 0xff) << 16) | ((head[6] & 0xff) << 8) | (head[7] & 0xff);
            if (size < 10 || size > 128 * 1024 * 1024) return;
            byte[] frame = Arrays.copyOf(head, size);
            in.readFully(frame, 10, size - 10);
            Message m = new Message();
            if (m.parseFromBytes(frame) <= 0 || m.getCommand() != Common.MessageCommand.CMD_FILE_UPLOAD_REQ) return;
            Filepub.FileUploadRequest r = Filepub.FileUploadRequest.parseFrom(m.getContent());
            Store.User u = store.userByToken(r.getToken());
            Filepub.FileUploadResult.Builder res = Filepub.FileUploadResult.newBuilder();
            if (u == null || u.id != r.getUserId()) {
                res.setErrorCode(Common.ErrorCode.E_INVALID_TOKEN_VALUE);
            } else {
                String ext = r.getFileType().startsWith(".") ? r.getFileType().substring(1) : r.getFileType();
                byte[] data = r.getContent().toByteArray();
                res.setErrorCode(0).setRecvSize(data.length).setFilename(store.putFile(ext.isEmpty() ? "bin" : ext, data));
            }
            sock.getOutputStream().write(new Message(Common.MessageCommand.CMD_FILE_UPLOAD_RES, Common.MessageEncrypt.ENCRYPT_NONE,
                    res.build().toByteArray()).serializeToBytes());
            sock.getOutputStream().flush();
            if (res.getErrorCode() == 0) { // the client closes once it has the result
                sock.setSoTimeout(10000);
                while (in.read() >= 0) { }
            }
        } catch (IOException e) {
            // connection closed
        }
    }
}
