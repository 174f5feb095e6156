/*
 * Exposes the TaskdFacade through one generic remote call: invoke looks up a facade method by name
 * and argument count, then calls it reflectively on the facade given at construction. Every
 * failure reaches the remote caller as a RemoteException that carries only a message. This
 * includes an unknown name, a wrong argument type and an exception thrown by the facade method
 * itself. getFacadeMethod is static because the WebSocket publisher uses the same lookup.
 */
package mellevex.taskd;

import com.erad.pacs.common.interfaces.TaskdFacade;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

public class TaskdExporter implements TaskdRemote
{
    private TaskdFacade facade;

    public TaskdExporter(TaskdFacade facade)
    {
        this.facade = facade;
    }

    /* the TaskdFacade method of that name and number of parameters */
    public static Method getFacadeMethod(String name, int argCount) throws NoSuchMethodException
    {
        // Parameter types are not compared, so the first method in getMethods order with a
        // matching name and count is returned.
        for(Method m : TaskdFacade.class.getMethods())
        {
            if(m.getName().equals(name) && m.getParameterCount() == argCount)
            {
                return m;
            }
        }
        throw new NoSuchMethodException("Unknown method: " + name);
    }

    @Override
    public Object invoke(String method, Object[] args) throws RemoteException
    {
        try
        {
            // A null args array throws NullPointerException here, which the general catch turns
            // into a RemoteException.
            return getFacadeMethod(method, args.length).invoke(facade, args);
        }
        catch(InvocationTargetException ex)
        {
            // Unwraps the reflection wrapper so the client sees the facade's own message; the
            // stack trace is not sent.
            throw new RemoteException(ex.getCause().getMessage());
        }
        catch(Exception ex)
        {
            throw new RemoteException(ex.getMessage());
        }
    }
}
