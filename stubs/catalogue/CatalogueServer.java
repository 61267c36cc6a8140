/*
 * Stands in for the free-books catalogue server (Global.app.store.url, by default https://files.example/), which
 * can't be reached from here. Serves every file of a folder by its path: version.txt, list.xml, the covers, the
 * .epub books and notifications.xml; the query (?dl=1) is ignored. Listens on 127.0.0.1 only.
 * Start: java -cp target/classes catalogue.CatalogueServer <folder> <port, 0 = any free one>
 */
package catalogue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CatalogueServer
{
    /** Serves the files of folder on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
    public static HttpServer start(File folder, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        String root = folder.getCanonicalPath() + File.separator;
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile() && file.getCanonicalPath().startsWith(root))
            {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("catalogue at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
