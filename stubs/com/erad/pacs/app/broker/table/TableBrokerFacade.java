// Stand-in for the platform's TableBrokerFacade: the colids of each info table and their columns, from tables.properties.
package com.erad.pacs.app.broker.table;

import com.erad.pacs.connector.Connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class TableBrokerFacade
{
    public static final Connector.Caller Caller = new Connector.Caller();

    static
    {
        Caller.setLocal(new TableBrokerFacade());
    }

    private final Properties dictionary = new Properties();

    private TableBrokerFacade()
    {
        try (InputStream in = TableBrokerFacade.class.getResourceAsStream("tables.properties"))
        {
            dictionary.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public Set<String> getColidSet(String table)
    {
        Set<String> colids = new LinkedHashSet<String>();
        String list = dictionary.getProperty(table);
        if (list != null)
        {
            for (String colid : list.split(","))
            {
                colids.add(colid.trim());
            }
        }
        return colids;
    }

    public String getDbName(String colid)
    {
        return dictionary.getProperty(colid);
    }
}
