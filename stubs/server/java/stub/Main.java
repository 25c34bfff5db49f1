// Stand-in for the community's servers: starts the HTTP JSON API (http 80, https 443 with the keystore at
// -Dstub.key), the IM server (9100) and the file server (9200) over one in-memory Store loaded from
// -Dstub.data (default stubs/data.json).
package stub;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Main {
    public static void main(String[] args) throws Exception {
        Store store = new Store(System.getProperty("stub.data", "stubs/data.json"));
        int imPort = 9100, filePort = 9200;
        Api api = new Api(store, imPort);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", api);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        String key = System.getProperty("stub.key");
        if (key != null) {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(key)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", api);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        new ImServer(store, imPort, filePort).start();
        new FileServer(store, filePort).start();
        System.out.println("stub: started");
    }
}
