/*
 * Checks the replica device against the local repository mount points. For each local mount point
 * it writes a test file in the mount's tmp directory and lists the mount and file name in the
 * validate request. Each validation reaches the device through a freshly created port. close
 * deletes the test files, using the list that createRequest fills.
 */
package mellevex.wormhole.client;

import com.calretro.iface.wormhole.ValidateRequest;
import com.calretro.iface.wormhole.ValidateResponse;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidateClient extends WormholeClient<ValidateRequest, ValidateResponse> implements Closeable
{
	ReplicaDevice device;
	List<ValidateRequest.MountPoints> mountPoints;
	List<File> testFiles;
	File repoRoot;

	public ValidateClient( ReplicaDevice d )
	{
		super( "validator", d );
	}

	private List<String> getLocalMountPoints()
	{
		File repository_cfg = new File( repoRoot, "repository.cfg" );

		IMProperties props = new IMProperties();

		props.readUniversal( repository_cfg.toString() );

		// mountPoints in repository.cfg holds names separated by a backslash. When it is empty the
		// list holds one empty name, so the repository root itself is tested.
		String mounts = props.getProperty( "mountPoints", "" ).trim();
		if (mounts.isEmpty())
		{
			List<String> mp = new ArrayList<String>( 1 );
			mp.add( "" );
			return mp;
		}

		return Arrays.asList( mounts.split( "\\\\" ) );
	}

	@Override
	ValidateRequest createRequest() throws WormholeException
	{
		repoRoot = new File( RepositoryHandler.DATA );

		ValidateRequest req = new ValidateRequest();
		mountPoints = req.getMountPoints();

		testFiles = new ArrayList<File>();

		try {
			for (String mp: getLocalMountPoints())
			{
				addMountPoint( mp );
			}
		}
		catch (IOException ioe)
		{
			throw new WormholeException( "Constructing validate request failed", ioe );
		}

		return req;
	}

	void addMountPoint( String mp ) throws IOException
	{
		File d = new File( repoRoot, mp );

		File dir = new File( d, "tmp" );
		// The result of mkdir is not checked. If the directory is still missing, the FileWriter
		// below throws IOException, which createRequest wraps.
		if (!dir.isDirectory())
		{
			dir.mkdir();
		}

		// The name joins the current time in milliseconds with Helper's counter, and the same name
		// is written into the file as its content.
		String fname = "validate_mp." + System.currentTimeMillis() + "." + Helper.getCounter();

		File file = new File( dir, fname );
		// The file is recorded before it is written, so close also removes it when writing fails
		// partway.
		testFiles.add( file );

		FileWriter fw = null;

		try {
			fw = new FileWriter( file );
			fw.write( fname );
		}
		finally {
			if (fw != null)
				fw.close();
		}

		ValidateRequest.MountPoints newmp = new ValidateRequest.MountPoints();

		newmp.setMointPoint( mp );
		newmp.setTestFile( fname );

		mountPoints.add( newmp );
	}

	@Override
	boolean renewPort()
	{
		return true;
	}

	@Override
	ValidateResponse send( WormholePortType port, ValidateRequest req )
	{
		return port.validate( req );
	}

	public void close()
	{
		for (File file: testFiles)
		{
			try {
				file.delete();
			}
			catch (Throwable th) {
				// ignored
			}
		}
	}
}
