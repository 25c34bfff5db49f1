// Stand-in for the file server: one CMD_FILE_UPLOAD_REQ frame (protocol.Filepub.FileUploadRequest)
// per connection; the bytes go into the Store, which the HTTP stand-in serves, and the answer is one
// CMD_FILE_UPLOAD_RES FileUploadResult{0, size, absolute http URL}. On an error it answers and closes.
package stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
            Message m = ImServer.readFrame(in);
            if (m == null || m.getCommand() != Common.MessageCommand.CMD_FILE_UPLOAD_REQ) return;
            Filepub.FileUploadRequest r = Filepub.FileUploadRequest.parseFrom(m.getContent());
            Store.User u = store.userByToken(r.getToken());
            Filepub.FileUploadResult.Builder res = Filepub.FileUploadResult.newBuilder();
            if (u == null || u.id != r.getUserId()) {
                res.setErrorCode(Common.ErrorCode.E_INVALID_TOKEN_VALUE);
            } else {
                String ext = r.getFileType().startsWith(".") ? r.getFileType().substring(1) : r.getFileType();
                byte[] data = r.getContent().toByteArray();
                res.setErrorCode(0).setRecvSize(data.length).setFilename(Store.abs(store.putPath(ext.isEmpty() ? "bin" : ext, data)));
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
