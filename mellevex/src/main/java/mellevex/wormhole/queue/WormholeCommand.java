package mellevex.wormhole.queue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/** Base class for all commands sent and executed in wormhole */
public abstract class WormholeCommand
{
    Command             command;
    /**
     * Returns a new instance with empty parameters. A null command, or one without a case here,
     * gives null, so callers must check before calling jsonToParams or run.
     */
    public static WormholeCommand getCommand(Command mc) {
        if (mc == null) return null;
        switch(mc) {
            case STORE_DICOM_OBJECT:        return new StoreDicomObjectCommand();
            case REPOHANDLER_CALLBACK_OBJECT:       return new RepohandlerCallbackCommand();
            case CLEANUP_OBJECT:            return new CleanupObjectCommand();
            case CLEANUP_STUDY:             return new CleanupStudyCommand();
            case DELETE_STUDY:              return new DeleteStudyCommand();

            default:
                return null;
        }
    }
    /**
     * Takes the name stored in the COMMAND column, the same value queueFor writes from sqlName.
     */
    public static WormholeCommand getCommand(String mc) {
        return getCommand(Command.fromSqlName(mc));
    }
    
    public WormholeCommand(Command com) {
        this.command = com;
    }

    /** convert params into a json object */
    abstract String paramsToJson();
    /** convert json to the type-specific params */
    abstract boolean jsonToParams(String params);
    /** run the command */
    abstract boolean run(String transactionId, ReplicaDevice replica) throws Exception;

    /** queues the command for the single replica */
    public boolean queueFor(String replicaId)  
    {
        // Only the origin queues work. Any value other than "yes", including the "no" default when
        // the property is unset, skips the insert and reports success.
        if (!"yes".equals(IMEnv.getConfigProperty(IMEnv.SELF_REC, "Origin", "no"))) {
            return true;  // meaning success since we are replica itself
        }

        PreparedStatement ps = null;
        try {
            ps = IMEnv.getDB().prepareStatement("INSERT INTO " + IMEnvBase.getEnv("WORMHOLEQUEUETBL") + "(TIMETAG,REPLICAID, COMMAND, PARAMS) " + 
               "VALUES(?,?,?,?)");
            // TIMETAG is milliseconds, a dot, then a counter, e.g. "12345.7"; the counter
            // separates rows queued in the same millisecond.
            ps.setString(1, System.currentTimeMillis() + "." + Helper.getCounter());
            ps.setString(2, replicaId);
            ps.setString(3, command.sqlName);
            ps.setString(4, paramsToJson());
            // Success means exactly one row was inserted. SQL errors are logged and returned as
            // false, not thrown.
            return 1 == ps.executeUpdate();
        } catch (SQLException t) {
            Helper.ERRORLOG(command.toString(), "Queueing exception: " + Helper.throwable2String(t));
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
    }
    /** queues the command for all replicas 
	 * @throws      SQLException when the replica list cannot be loaded */
    public boolean queueForAll() throws SQLException  
    {
        if (!"yes".equals(IMEnv.getConfigProperty(IMEnv.SELF_REC, "Origin", "no"))) {
            return true;  // meaning success since we are replica itself
        }

        List<ReplicaDevice> l = ReplicaDeviceList.get().getReplicaDevices();
        // No replicas means nothing to queue, which counts as success.
        if (l == null || l.isEmpty())
            return true;
        // Stays true only if the insert for every replica succeeded.
        boolean ret = true;
        for (ReplicaDevice r : l) {
            ret &= queueFor(r.getId());  // not allowing short-cut expr to skip the rest, it should go through
        }
        return ret;
    }
    public Command getCommand() { return command; }
}
