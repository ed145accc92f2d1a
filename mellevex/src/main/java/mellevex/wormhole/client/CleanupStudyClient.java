/*
 * Sends a cleanupStudy call for a single study: the inherited call() builds the request from the
 * stored study id, sets the transaction id and sends it over the port cached for the device.
 */
package mellevex.wormhole.client;

import com.calretro.iface.wormhole.CleanupStudyRequest;
import com.calretro.iface.wormhole.CleanupStudyResponse;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.wormhole.replica.ReplicaDevice;

public class CleanupStudyClient extends WormholeClient<CleanupStudyRequest, CleanupStudyResponse>
{
	String study;

	public CleanupStudyClient( String t, ReplicaDevice d, String s )
	{
		super( t, d );
		study = s;
	}

	@Override
	CleanupStudyRequest createRequest()
	{
		CleanupStudyRequest req = new CleanupStudyRequest();
		req.setStudy( study );
		return req;
	}

	@Override
	CleanupStudyResponse send( WormholePortType port, CleanupStudyRequest req )
	{
		return port.cleanupStudy( req );
	}
}
