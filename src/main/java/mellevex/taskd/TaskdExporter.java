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

    @Override
    public Object invoke(String method, Object[] args) throws RemoteException
    {
        for(Method m : TaskdFacade.class.getMethods())
        {
            if(m.getName().equals(method) && m.getParameterCount() == args.length)
            {
                try
                {
                    return m.invoke(facade, args);
                }
                catch(InvocationTargetException ex)
                {
                    throw new RemoteException(ex.getCause().getMessage());
                }
                catch(Exception ex)
                {
                    throw new RemoteException(ex.getMessage());
                }
            }
        }
        throw new RemoteException("Unknown method: " + method);
    }
}

