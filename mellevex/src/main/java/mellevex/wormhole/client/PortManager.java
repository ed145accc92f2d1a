/*
 * Creates and caches one web-service port per replica device id and works out each device's
 * endpoint URL. getPort reuses a cached port and builds one only when it is missing. newPort
 * always builds a port and replaces the cached one. createPort points the port at /epws/wormhole
 * on the URL from createURL, which swaps ports 104 and 2762 for the configured web port.
 */
package mellevex.wormhole.client;

import com.calretro.iface.wormhole.WormholePortType;
import com.calretro.iface.wormhole.WormholeService;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.BindingProvider;

public class PortManager
{
	/**
	 * Keyed by device id. Writes happen under a lock on this map; the first lookup in getPort
	 * reads without it.
	 */
	final ConcurrentHashMap<String,WormholePortType> ports = new ConcurrentHashMap<String,WormholePortType>();

	PortManager()
	{
	}

	public WormholePortType getPort( ReplicaDevice device ) throws WormholeException
	{
		WormholePortType port = ports.get( device.getId() );
		// The second get inside the lock finds a port that another thread stored in the meantime,
		// so two threads never both create and store one.
		if (port == null)
		{
			synchronized (ports)
			{
				port = ports.get( device.getId() );
				if (port == null)
				{
					port = createPort( device );
					ports.put( device.getId(), port );
				}
			}
		}

		return port;
	}

	public WormholePortType newPort( ReplicaDevice device ) throws WormholeException
	{
		WormholePortType port;

		synchronized (ports)
		{
			port = createPort( device );
			ports.put( device.getId(), port );
		}

		return port;
	}

	WormholePortType createPort( ReplicaDevice device ) throws WormholeException
	{
		try
		{
			URL url = createURL( device, "/epws/wormhole" );

			Helper.DEBUG( "PortManager", "Endpoint URL for " + device + " is " + url );

			WormholeService service = new WormholeService();
			WormholePortType port = service.getWormholePort();

			Helper.DEBUG( "PortManager", "WSDL location: " + service.getWSDLDocumentLocation() );

			((BindingProvider)port).getRequestContext().put( BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString() );

			return port;
		}
		catch (Throwable th)
		{
			// Any failure, from the URL or from service creation, is logged and rethrown as a
			// WormholeException naming the device id.
			Helper.ERRORLOG( "createPort", Helper.throwable2String( th ) );
			throw new WormholeException( String.format( "Opening a wormhole port to '%s' failed", device.getId() ), th );
		}
	}

	URL createURL( ReplicaDevice device, String path ) throws MalformedURLException
	{
		String host = device.getHost();
		String protocol = "http";
		int port = device.getPort();

		// ports 104 and 2762 are replaced by the configured web port
		if (device.isSecure())
		{
			protocol = "https";
			if (port == 104 || port == 2762)
			{
				try {
					port = Integer.parseInt( IMEnvBase.getEnv( "HTTPS_PORT" ) );
				}
				catch (Throwable th) {
					port = 0; // a missing or bad setting gives the default port below
				}
				if (port <= 0)
					port = 443;
			}
		}
		else
		{
			protocol = "http";
			if (port == 104 || port == 2762)
			{
				try {
					port = Integer.parseInt( IMEnvBase.getEnv( "HTTP_PORT" ) );
				}
				catch (Throwable th) {
					port = 0; // a missing or bad setting gives the default port below
				}
				if (port <= 0)
					port = 80;
			}
		}

		return new URL( protocol, host, port, path );
	}
}
