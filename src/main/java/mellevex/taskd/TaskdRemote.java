/*
 * Remote interface with one generic call; the argument array length selects among facade methods.
 */
package mellevex.taskd;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What an RMI client calls on the exported TaskdExporter: a TaskdFacade method by name.
 */
public interface TaskdRemote extends Remote
{
    public Object invoke(String method, Object[] args) throws RemoteException;
}
