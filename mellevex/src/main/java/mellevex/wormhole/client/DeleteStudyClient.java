/*
 * Builds and sends a deleteStudy request carrying the study, the delete operation and optional
 * folder and invalidation date and time. The inherited call() adds the transaction id and sends it
 * over the device's cached port.
 */
package mellevex.wormhole.client;

import com.calretro.iface.wormhole.DeleteOper;
import com.calretro.iface.wormhole.DeleteStudyRequest;
import com.calretro.iface.wormhole.DeleteStudyResponse;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.wormhole.replica.ReplicaDevice;

public class DeleteStudyClient extends WormholeClient<DeleteStudyRequest, DeleteStudyResponse>
{
	String study;
	String folder;
	DeleteOper oper;
	String invalidateDate, invalidateTime;

	public DeleteStudyClient( String t, ReplicaDevice d, String s, String f, DeleteOper op, String idate, String itime )
	{
		super( t, d );
		study = s;
		folder = f;
		oper = op;
		invalidateDate = idate;
		invalidateTime = itime;
	}

	@Override
	DeleteStudyRequest createRequest()
	{
		DeleteStudyRequest req = new DeleteStudyRequest();
		req.setStudy( study );
		req.setOper( oper );
		// Folder, invalidation date and time are optional: a null leaves that field unset on the
		// request, while study and oper are always set.
		if (folder != null)
			req.setFolder( folder );
		if (invalidateDate != null)
			req.setInvalidateDate( invalidateDate );
		if (invalidateTime != null)
			req.setInvalidateTime( invalidateTime );
		return req;
	}

	@Override
	DeleteStudyResponse send( WormholePortType port, DeleteStudyRequest req )
	{
		return port.deleteStudy( req );
	}
}
