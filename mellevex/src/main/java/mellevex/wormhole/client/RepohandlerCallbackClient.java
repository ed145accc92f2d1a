/*
 * Sends a repohandlerCallback call for one study, adding the repository named by the
 * REPOSITORY_DICOM_DATA setting and, if one is given, a repository mount. The base class call()
 * then sets the transaction id and sends it.
 */
package mellevex.wormhole.client;

import com.calretro.iface.wormhole.RepohandlerCallbackRequest;
import com.calretro.iface.wormhole.RepohandlerCallbackResponse;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.imsession.IMEnvBase;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

public class RepohandlerCallbackClient extends WormholeClient<RepohandlerCallbackRequest, RepohandlerCallbackResponse>
{
	String study;
	String mount;

	public RepohandlerCallbackClient( String t, ReplicaDevice d, String s, String m )
	{
		super( t, d );
		study = s;
		mount = m;
	}

	@Override
	RepohandlerCallbackRequest createRequest() throws WormholeException
	{
		RepohandlerCallbackRequest req = new RepohandlerCallbackRequest();
		req.setStudy( study );
		if (mount != null)
			req.setRepoMount( mount );
		// The repository is read while the request is being built, not in the constructor, so each
		// call() uses the setting current at that moment.
		String repo = IMEnvBase.getEnv( "REPOSITORY_DICOM_DATA" );
		req.setRepository( repo );

		return req;
	}

	@Override
	RepohandlerCallbackResponse send( WormholePortType port, RepohandlerCallbackRequest req )
	{
		return port.repohandlerCallback( req );
	}
}
