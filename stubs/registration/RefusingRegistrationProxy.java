package registration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not part of mqbt: the maker's registration server cannot be reached from here. This
 * is an HTTP proxy on the loopback address that refuses every request it gets, the CONNECT that
 * tunnels the Register command's https call included, with "403 Registration refused". Point
 * MQBT.ini [global] listenaddress/httpport at it; Register then reports that it cannot reach the
 * registration server and saves nothing.
 *
 * Run: java -cp target/test-classes registration.RefusingRegistrationProxy port
 * In a test: new RefusingRegistrationProxy(0), getPort(), getRequests(), close().
 */
public class RefusingRegistrationProxy implements AutoCloseable
{
    private final ServerSocket server;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    public RefusingRegistrationProxy(int port) throws IOException
    {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "RefusingRegistrationProxy");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** The request lines received so far, e.g. "CONNECT host:443 HTTP/1.1". */
    public List<String> getRequests()
    {
        return requests;
    }

    private void serve()
    {
        while (!server.isClosed())
        {
            try (Socket socket = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = in.readLine();
                for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine())
                {
                    // skip the headers
                }
                requests.add(String.valueOf(requestLine));
                System.out.println("RefusingRegistrationProxy : refused : " + requestLine);
                String body = "ERROR- registration refused\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 403 Registration refused\r\nContent-Type: text/plain\r\nContent-Length: "
                    + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            catch (IOException e)
            {
                // a closed server ends the loop; a broken client connection is dropped
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        server.close();
    }

    public static void main(String[] args) throws Exception
    {
        RefusingRegistrationProxy proxy = new RefusingRegistrationProxy(Integer.parseInt(args[0]));
        System.out.println("RefusingRegistrationProxy : listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + proxy.getPort());
        Thread.currentThread().join();
    }
}
