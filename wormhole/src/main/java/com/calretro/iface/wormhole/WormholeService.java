/*
 * Builds a JAX-WS client for the wormhole service by loading its WSDL from the classpath and
 * returning a typed port proxy. The WSDL URL is resolved once when the class loads. The
 * constructor checks it and passes it with the service QName to Service, and getWormholePort then
 * asks Service for a WormholePortType proxy bound to the WormholePort name.
 */
package com.calretro.iface.wormhole;

import java.net.URL;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * Client of the wormhole service. The WSDL ships beside this class; its address
 * is a placeholder, so callers set the endpoint address on the port.
 * 
 */
@WebServiceClient(name = "WormholeService", targetNamespace = "http://iface.calretro.com/wormhole/", wsdlLocation = "/com/calretro/iface/wormhole/Wormhole.wsdl")
public class WormholeService extends Service
{

    /**
     * Null when the resource is absent, so the failure surfaces at construction rather than at
     * class loading.
     */
    private final static URL WORMHOLESERVICE_WSDL_LOCATION = WormholeService.class
            .getResource("/com/calretro/iface/wormhole/Wormhole.wsdl");
    private final static QName WORMHOLESERVICE_QNAME = new QName(
            "http://iface.calretro.com/wormhole/", "WormholeService");

    public WormholeService()
    {
        super(wsdlLocation(), WORMHOLESERVICE_QNAME);
    }

    /**
     * 
     * @return returns WormholePortType
     */
    @WebEndpoint(name = "WormholePort")
    public WormholePortType getWormholePort()
    {
        return super.getPort(new QName("http://iface.calretro.com/wormhole/",
                "WormholePort"), WormholePortType.class);
    }

    private static URL wsdlLocation()
    {
        if (WORMHOLESERVICE_WSDL_LOCATION == null)
        {
            // Raised inside the constructor's super call, so construction fails instead of
            // yielding a client without a WSDL.
            throw new WebServiceException(
                    "Cannot find /com/calretro/iface/wormhole/Wormhole.wsdl on the classpath");
        }
        return WORMHOLESERVICE_WSDL_LOCATION;
    }

}
