/*
 * Sends a storeDicomObject call after looking the study up in the DICOM repository to find its
 * mount. If the study can't be found the request is null, and the base call() then returns null
 * without sending anything.
 */
package mellevex.wormhole.client;

import com.calretro.iface.wormhole.StoreDicomObjectRequest;
import com.calretro.iface.wormhole.StoreDicomObjectResponse;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

public class StoreDicomObjectClient extends WormholeClient<StoreDicomObjectRequest, StoreDicomObjectResponse>
{
	String study;
	String object;

	public StoreDicomObjectClient( String t, ReplicaDevice d, String s, String o )
	{
		super( t, d );
		study = s;
		object = o;
	}

	@Override
	StoreDicomObjectRequest createRequest() throws WormholeException
	{
		StoreDicomObjectRequest req = new StoreDicomObjectRequest();

		try {
			RepositoryHandler rh = new RepositoryHandler( IMEnvBase.getEnv( "REPOSITORY_DICOM_DATA" ) );

			String path = rh.getLocation( study );
			// When the first lookup misses and the repository status is 0, the location is asked
			// for once more. A second miss returns null, which call() takes as nothing to send.
			// With any other status the null path is passed on.
			if ((path == null) && (0 == rh.getRepositoryStatus()))
			{
				path = rh.getLocation( study );
				if (path == null)
					return null;
			}
			req.setRepoMount( rh.getMountFromPath( path ) );
		}
		catch (Throwable th)
		{
			// Any failure in the lookup becomes a WormholeException naming the study; the cause is
			// not attached.
			throw new WormholeException( String.format( "Study '%s' could not be located in the DICOM repository", study ) );
		}

		req.setStudy( study );
		req.setObject( object );

		return req;
	}

	@Override
	StoreDicomObjectResponse send( WormholePortType port, StoreDicomObjectRequest req )
	{
		return port.storeDicomObject( req );
	}
}
