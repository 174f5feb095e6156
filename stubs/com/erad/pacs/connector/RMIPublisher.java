// Stand-in for the platform's RMIPublisher: binds one remote object as "Taskd" in a loopback RMI registry.
package com.erad.pacs.connector;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class RMIPublisher
{
    private static final String NAME = "Taskd";
    private static final RMIPublisher instance = new RMIPublisher();
    private static final RMIServerSocketFactory LOOPBACK =
        port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

    private Registry registry;
    private Remote exported;

    public static RMIPublisher getInstance()
    {
        return instance;
    }

    public synchronized void export(Remote obj) throws Exception
    {
        if (System.getProperty("java.rmi.server.hostname") == null)
        {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        if (registry == null)
        {
            registry = LocateRegistry.createRegistry(Integer.parseInt(System.getenv("RMI_PORT")), null, LOOPBACK);
        }
        UnicastRemoteObject.exportObject(obj, 0, null, LOOPBACK);
        registry.rebind(NAME, obj);
        exported = obj;
    }

    public synchronized void stop() throws Exception
    {
        if (exported != null)
        {
            registry.unbind(NAME);
            UnicastRemoteObject.unexportObject(exported, true);
            exported = null;
        }
    }
}
