/*
 * Sends a cleanupObject call for one study and object. The inherited call() builds the request
 * through createRequest, sets the transaction id, then hands it to send together with the device's
 * cached port.
 */
package mellevex.wormhole.client;

import com.calretro.iface.wormhole.CleanupObjectRequest;
import com.calretro.iface.wormhole.CleanupObjectResponse;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.wormhole.replica.ReplicaDevice;

public class CleanupObjectClient extends WormholeClient<CleanupObjectRequest, CleanupObjectResponse>
{
	String study;
	String object;

	public CleanupObjectClient( String t, ReplicaDevice d, String s, String o )
	{
		super( t, d );
		study = s;
		object = o;
	}

	@Override
	CleanupObjectRequest createRequest()
	{
		// Study and object are copied as given, null included, with no check here.
		CleanupObjectRequest req = new CleanupObjectRequest();
		req.setStudy( study );
		req.setObject( object );
		return req;
	}

	@Override
	CleanupObjectResponse send( WormholePortType port, CleanupObjectRequest req )
	{
		return port.cleanupObject( req );
	}
}
