// Stand-in for the platform's Connector: hands out the local object registered for a Caller.
package com.erad.pacs.connector;

public class Connector
{
    private static final Connector instance = new Connector();

    public static Connector getInstance()
    {
        return instance;
    }

    public static boolean isTracing()
    {
        return "true".equals(System.getenv("TRACING"));
    }

    public Object get(Caller caller)
    {
        return caller.getLocal();
    }

    public static class Caller
    {
        private Object local;

        public synchronized void setLocal(Object local)
        {
            this.local = local;
        }

        public synchronized Object getLocal()
        {
            return local;
        }
    }
}
