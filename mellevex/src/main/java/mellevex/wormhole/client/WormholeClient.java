/*
 * Base for the wormhole calls. call() builds the subclass request and returns null without sending
 * when that request is null. Otherwise it sets the transaction id and sends the request over a
 * port from the shared PortManager, turning any send failure into WormholeException.
 */
package mellevex.wormhole.client;

import com.calretro.iface.wormhole.RequestBase;
import com.calretro.iface.wormhole.ResponseBase;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.util.Helper;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

public abstract class WormholeClient<Q extends RequestBase, R extends ResponseBase>
{
	static final PortManager PORT_MANAGER = new PortManager();
	String transactionId;
	ReplicaDevice device;

	public WormholeClient( String t, ReplicaDevice d )
	{
		transactionId = t;
		device = d;
	}

	abstract Q createRequest() throws WormholeException;
	abstract R send( WormholePortType port, Q req );

	boolean renewPort()
	{
		return false;
	}

	public final R call() throws WormholeException
	{
		Q req = createRequest();

		if (req == null)
			return null;

		req.setTransaction( transactionId );

		try
		{
			// renewPort lets a subclass force a new port in place of the cached one.
			WormholePortType port = renewPort() ?
				PORT_MANAGER.newPort( device  ) : PORT_MANAGER.getPort( device );

			return send( port, req );
		}
		catch (Throwable th)
		{
			// The cause is only logged; the thrown exception carries just the request type and the
			// device id.
			Helper.ERRORLOG( "WormholeClient", Helper.throwable2String( th ) );
			throw new WormholeException(
				String.format( "Communication error while sending %s to %s", req.getClass().getSimpleName(), device.getId() ) );
		}
	}
}
