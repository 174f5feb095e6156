/*
 * Runs a line-based control server on the loopback port named by TASKD_PORT. Each connection sends
 * one command line, gets one text answer and is then closed. The accept loop checks
 * Taskd.isStopped between connections, so the stop command received here ends the loop within
 * about a second. A failure in one connection is logged and the loop goes on serving. A failure to
 * open the port ends the thread.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class TaskdListener implements Runnable
{
    /**
     * In milliseconds: accept gives up after this long so the stop flag is checked at least once a
     * second.
     */
    private static final int ACCEPT_TIMEOUT = 1000;

    @Override
    public void run()
    {
        // Binds only the loopback address with a backlog of 50; a missing or non-numeric
        // TASKD_PORT makes parseInt throw, which the outer catch logs before the thread ends.
        try(ServerSocket server = new ServerSocket(Integer.parseInt(IMEnvBase.getEnv("TASKD_PORT")), 50, InetAddress.getLoopbackAddress()))
        {
            server.setSoTimeout(ACCEPT_TIMEOUT);
            while(!Taskd.isStopped())
            {
                try(Socket socket = server.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    // A client that closes without sending a line gets no answer; the socket is
                    // still closed by try-with-resources.
                    if(line == null) continue;

                    OutputStream out = socket.getOutputStream();
                    // Closing the socket after this write is what marks the end of the answer,
                    // since clients read until end of stream.
                    out.write(answer(line.trim()).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                catch(SocketTimeoutException ex)
                {
                }
                catch(Throwable ex)
                {
                    Helper.ERRORLOG("TaskdListener.run", "EXCEPTION: " + Helper.toString(ex));
                }
            }
        }
        catch(Throwable ex)
        {
            Helper.ERRORLOG("TaskdListener.run", "EXCEPTION on port " + IMEnvBase.getEnv("TASKD_PORT") + ": " + Helper.toString(ex));
        }
        Helper.DEBUG("TaskdListener", "ended");
    }

    private String answer(String command)
    {
        Helper.DEBUG("TaskdListener", "command: " + command);
        // Commands are matched exactly and are case-sensitive, after trimming surrounding spaces.
        if(command.equals("info"))
        {
            return Taskd.infoCommand();
        }
        if(command.equals("checkdirs"))
        {
            Taskd.checkDirsCommand();
            return "OK\n";
        }
        if(command.equals("stop"))
        {
            Taskd.stop();
            return "OK\n";
        }
        if(command.startsWith("schedule "))
        {
            // "schedule " is 9 characters, so "schedule  X " passes "X" to Taskd.schedule and the
            // result is sent as text.
            return Taskd.schedule(command.substring(9).trim()) + "\n";
        }
        if(command.startsWith("delete "))
        {
            // "delete " is 7 characters; the rest, trimmed, is passed to Taskd.delete.
            return Taskd.delete(command.substring(7).trim()) + "\n";
        }
        return "Unknown command: " + command + "\n";
    }
}
