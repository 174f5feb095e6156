// Stand-in for the platform's Session descriptor: the caller's user session, empty here.
package com.erad.pacs.services.usermanager.client.descriptors;

import java.io.Serializable;

public class Session implements Serializable
{
    private static final long serialVersionUID = 1L;
}
