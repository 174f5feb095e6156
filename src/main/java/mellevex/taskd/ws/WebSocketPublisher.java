/*
 * Serves the TaskdFacade as JSON over a WebSocket on the loopback port named by TASKD_WS_PORT. A
 * client sends {"method": name, "args": [...]}. The server finds the facade method through
 * TaskdExporter.getFacadeMethod and converts each JSON argument to that parameter's type with
 * Gson. It then invokes the method and replies {"result": ...} or {"error": message}. One static
 * instance holds the server that started last. exportTaskdFacade blocks on a latch that the
 * server's onStart or onError releases, so it returns only once binding has succeeded and throws
 * once it has failed.
 */
package mellevex.taskd.ws;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.TaskdExporter;
import mellevex.util.Helper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WebSocketPublisher
{
    /**
     * Milliseconds to wait for the server thread to report that it started or failed.
     */
    private static final int START_TIMEOUT = 10000;

    private static WebSocketPublisher instance = new WebSocketPublisher();

    /**
     * Assigned only after a successful start; stop clears it.
     */
    private Server server;

    public static WebSocketPublisher getInstance()
    {
        return instance;
    }

    public synchronized void exportTaskdFacade(TaskdFacade facade) throws Exception
    {
        int port = Integer.parseInt(IMEnvBase.getEnv("TASKD_WS_PORT"));
        Server newServer = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), facade);
        // Allows the port to be bound again soon after a previous server on it has closed.
        newServer.setReuseAddr(true);
        // start runs the server on its own thread and returns at once, hence the wait on the latch
        // below.
        newServer.start();
        // await returns false on timeout; the half-started server is then stopped and the caller
        // gets an IOException.
        if(!newServer.started.await(START_TIMEOUT, TimeUnit.MILLISECONDS))
        {
            newServer.stop();
            throw new IOException("WebSocket server did not start on port " + port);
        }
        // A bind failure arrives through onError before onStart. It releases the latch with
        // startError set, so the real cause is rethrown here and server stays unchanged.
        if(newServer.startError != null)
        {
            throw newServer.startError;
        }
        server = newServer;
        Helper.DEBUG("WebSocketPublisher", "listening on port " + port);
    }

    public synchronized void stop() throws InterruptedException
    {
        // Calling stop with no server running does nothing.
        if(server != null)
        {
            server.stop();
            server = null;
        }
    }

    private static class Server extends WebSocketServer
    {
        private final TaskdFacade facade;
        private final Gson gson = new Gson();
        /**
         * Released exactly once, by onStart on success or by onError before start.
         */
        private final CountDownLatch started = new CountDownLatch(1);
        /**
         * Written on the server's thread and read by the exporting thread after the latch opens.
         */
        private volatile Exception startError;

        Server(InetSocketAddress address, TaskdFacade facade)
        {
            super(address);
            this.facade = facade;
        }

        @Override
        public void onStart()
        {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake)
        {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote)
        {
        }

        @Override
        public void onError(WebSocket conn, Exception ex)
        {
            // A count above zero means start has not completed yet, so this error is treated as
            // the start failure. Later errors are only logged.
            if(started.getCount() > 0)
            {
                startError = ex;
                started.countDown();
                return;
            }
            Helper.ERRORLOG("WebSocketPublisher", "EXCEPTION: " + Helper.toString(ex));
        }

        @Override
        public void onMessage(WebSocket conn, String message)
        {
            JsonObject answer = new JsonObject();
            try
            {
                JsonObject request = JsonParser.parseString(message).getAsJsonObject();
                // A missing "method" member makes get return null, and the NullPointerException
                // that follows becomes an error reply.
                String name = request.get("method").getAsString();
                // A missing "args" member gives null here, and args.size() then fails into an
                // error reply; an empty array selects a method with no parameters.
                JsonArray args = request.getAsJsonArray("args");
                Method method = TaskdExporter.getFacadeMethod(name, args.size());
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for(int i = 0; i < types.length; i++)
                {
                    // Each JSON value becomes the parameter's declared type. For example, for
                    // changeRelPriority ["J1", 5, null, "T1"] gives "J1", Integer 5 (unboxed to
                    // int by invoke), null and "T1".
                    values[i] = gson.fromJson(args.get(i), types[i]);
                }
                // A boolean result is sent as true or false, and a Job[] as a JSON array of its
                // objects' fields.
                answer.add("result", gson.toJsonTree(method.invoke(facade, values)));
            }
            catch(InvocationTargetException ex)
            {
                // Reports the facade method's own exception rather than the reflection wrapper.
                answer.addProperty("error", message(ex.getCause()));
            }
            catch(Exception ex)
            {
                answer.addProperty("error", message(ex));
            }
            // Every incoming message gets exactly one reply on the same connection, even on
            // failure.
            conn.send(answer.toString());
        }

        private static String message(Throwable ex)
        {
            // Falls back to toString, which gives at least the exception class name, when there is
            // no message.
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }
}
