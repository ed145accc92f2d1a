/*
 * Runs one query the first time get() is called and caches the resulting instance. The query loads
 * every target-table row whose TYPE equals the replica code into ReplicaDevice objects, and
 * collects their IDs in a set for quick lookup. Later calls reuse the cached data, so rows added
 * afterward are not picked up.
 */
package mellevex.wormhole.replica;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DicomToolbox;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Singleton holding the list of replica devices */
public class ReplicaDeviceList 
{
    static ReplicaDeviceList theList = null;
    public static ReplicaDeviceList get() throws SQLException {
        // If the constructor throws, theList stays null, so the next call runs the query again.
        if (theList == null)
            theList = new ReplicaDeviceList();
        return theList;
    }

    ArrayList<ReplicaDevice> devices = new ArrayList<ReplicaDevice>();
    HashSet<String>          ids = new HashSet<String>();
    
    ReplicaDeviceList() throws SQLException  {
        PreparedStatement ps = null;
        try {
            ps = IMEnv.getDB().prepareStatement("select ID, HOST, PORT, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE=?");  
            ps.setString(1, DicomToolbox.DeviceType.REPLICA.getCodeStr());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String id = rs.getString("ID");
                // A PROTOCOL of exactly "S" gives true; any other value, including null, gives
                // false.
                devices.add(new ReplicaDevice(id, rs.getString("HOST"), rs.getInt("PORT"), "S".equals(rs.getString("PROTOCOL"))));
                ids.add(id);
            }
        } finally {
            if (ps != null) ps.close();
        }
        
    }
    
    /** returns a list of replica devices */
    public List<ReplicaDevice> getReplicaDevices() {
        // Returns the internal list itself, so callers share it.
        return devices;
    }
    
    public boolean isReplicaDevice(String id) {
        return ids.contains(id);
    }
}
