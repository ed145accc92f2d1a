/*
 * Drains a database table of wormhole commands, with one worker per replica device. Each
 * Replicator reads the lowest-id row for its replica, builds the command from the stored name and
 * parses its JSON parameters. It then runs the command against the replica and deletes the row
 * only after success; a failed row is retried after a pause, so the rows of one replica run
 * strictly in order. The static active flag, cleared by a shutdown hook, ends all worker loops.
 * Without arguments main starts the workers; with arguments it prints, runs or drops the head row
 * of one replica.
 */
package mellevex.wormhole.queue;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.util.Helper;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Replicator implements Runnable {
    static final String FIELD_ID = "WHQID";
    static final String FIELD_REPLICAID = "REPLICAID";
    static final String FIELD_TIMETAG = "TIMETAG";
    static final String FIELD_COMMAND = "COMMAND";
    static final String FIELD_PARAMS = "PARAMS";

    /**
     * Fetches only the head of one replica's queue: the row with the lowest WHQID for that
     * REPLICAID.
     */
    static final String QUERY_SELECT =
            "select * from " + IMEnvBase.getEnv("WORMHOLEQUEUETBL")
            + " where " + FIELD_REPLICAID + "=?"
            + " ORDER BY " + FIELD_ID
            + " limit 1";

    static final String QUERY_DELETE =
            "delete from " + IMEnvBase.getEnv("WORMHOLEQUEUETBL")
            + " where " + FIELD_ID + "=?";

    /**
     * Built on first use from this host's id and reused for every later transaction id.
     */
    static String transactionPrefix = null;

    /**
     * For time tag "T1" and row id "42" this returns "wormhole-" + selfId + "-T1-42"; a retried
     * row gets the same id because both parts come from the row.
     */
    static String getTransactionId(String wqid, String timeTag) {
        if (transactionPrefix == null) {
            transactionPrefix = "wormhole-" + DotcomConfig.selfId() + "-";
        }
        return transactionPrefix + timeTag + "-" + wqid;
    }

    /**
     * volatile so that the change made on the shutdown hook's thread is seen by every worker loop.
     */
    static volatile boolean active = true;

    ReplicaDevice replica;
    /**
     * The most recent error text; it suppresses repeats and tells logSuccess that a recovery line
     * is due.
     */
    String lastError = null;


    Replicator(ReplicaDevice replica) {
        this.replica = replica;
    }

    void logError(String error) {
        // A failing row is retried every 50 ms, so an identical message is logged only once, until
        // a different error or a success resets it.
        if (this.lastError == null || !this.lastError.equals(error)) {
            this.lastError = error;
            System.err.format("%1$tF %1$tT: ERROR %2$s\n",
                    Calendar.getInstance(),
                    error);
            Helper.ERRORLOG("Replicator", error);
        }
    }

    void logCommandError (CommandRecord crec, String error) {
        logError(String.format("Command [%s:%s] %s(%s) failed: %s",
                crec.getId(),
                crec.getTimeTag(),
                crec.getCommand(),
                crec.getParams(),
                error));
    }

    void logSuccess(CommandRecord crec) {
        // The recovery line is printed only after an earlier error, while the info log entry is
        // written on every success.
        if (this.lastError != null) {
            System.err.format("%1$tF %1$tT: OK Command [%2$s:%3$s] %4$s(%5$s) succeeded\n",
                    Calendar.getInstance(),
                    crec.getId(),
                    crec.getTimeTag(),
                    crec.getCommand(),
                    crec.getParams());
            this.lastError = null;
        }
        Helper.INFOLOG(String.format("Replicator: %s:%s %s('%s')",
                crec.getId(),
                crec.getTimeTag(),
                crec.getCommand(),
                crec.getParams()));
    }

    CommandRecord next() throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = IMEnv.getDB().prepareStatement(QUERY_SELECT);
            ps.setString(1, this.replica.getId());
            ResultSet rs = ps.executeQuery();
            // Only the first row is read, which the query's limit makes the only one; closing the
            // statement in finally also closes this result set.
            if (rs.next()) {
                return new CommandRecord(rs.getString(FIELD_ID),
                        rs.getString(FIELD_TIMETAG),
                        rs.getString(FIELD_COMMAND),
                        rs.getString(FIELD_PARAMS));
            } else {
                return null;
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    void delete(CommandRecord crec) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = IMEnv.getDB().prepareStatement(QUERY_DELETE);
            ps.setString(1, crec.getId());
            // Deleting a row that is already gone affects zero rows and raises no error here.
            ps.executeUpdate();
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    @Override
    public void run() {
        //
        // This is executed in its own thread. The execution continues until the active flag
        // is cleared.
        //
        Thread currentThread = Thread.currentThread();
        currentThread.setName("whqueue-" + this.replica.getId() + "-" + currentThread.getId());

        // The current row survives loop passes and is cleared only after success, so a failed row
        // is retried rather than skipped.
        CommandRecord crec = null;
        while (active) {
            if (crec == null) {
                try {
                    // An SQL failure leaves crec null; the loop then sleeps 25 ms and queries
                    // again.
                    crec = this.next();
                } catch (SQLException e) {
                    logError("Sql Exception caught: " + Helper.throwable2String(e));
                }
            }
            // Short-circuit evaluation keeps null away from executeCommand; an empty queue and a
            // failed execution both take the waiting branch.
            if (crec == null || !executeCommand(crec)) {
                // While the peer is reported down, poll every 3 s, then restart the loop without
                // the short sleep, keeping the same crec.
                if (IMNetScript.isPeerDown(replica.getId())) {
                    do {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) { }
                    } while (IMNetScript.isPeerDown(replica.getId()));
                    continue;
                }
                /*
                 * If the last operation was not successful, wait 50 ms.
                 * If there was nothing in the queue, wait for just 25 ms.
                 */
                try {
                    Thread.sleep(crec == null ? 25 : 50);
                } catch (InterruptedException e) { }
            } else {
                // Clearing crec makes the next pass fetch the following row at once, with no
                // sleep.
                crec = null; // there may be more elements in the queue, go ahead
            }
        }
    }

    boolean executeCommand(CommandRecord crec) {
        String wqid = crec.getId();
        String timetag = crec.getTimeTag();
        String scomm = crec.getCommand();
        String sparms = crec.getParams();

        // Each failing stage below returns false without deleting, so the row stays at the head of
        // the queue and is tried again.
        WormholeCommand command = WormholeCommand.getCommand(scomm);
        if (command == null) {
            logCommandError(crec, "Command not found " + scomm);
            return false;
        }
        if (!command.jsonToParams(sparms)) {
            logCommandError(crec, "Parsing parameters failed");
            return false;
        }

        try {
            // Both a false return and any thrown exception, such as the WormholeException built
            // from the replica's messages, count as failure.
            if (!command.run(getTransactionId(wqid, timetag), this.replica)) {
                logCommandError(crec, "Executing the command failed");
                return false;
            }
        } catch (Throwable e) {
            logCommandError(crec, "Exception caught: " + Helper.throwable2String(e));
            return false;
        }

        try {
            // The row is deleted only after the command succeeded; if the delete fails, the
            // command will run again under the same transaction id.
            this.delete(crec);
        } catch (SQLException e) {
            logCommandError(crec, "Deleting the command failed");
            return false;
        }

        logSuccess(crec);
        return true;
    }

 
	public static void main(String[] args) throws SQLException {

        final List<ReplicaDevice> replicas = ReplicaDeviceList.get().getReplicaDevices();
        // Having no replica devices ends the program with status 0, not as an error.
        if (replicas == null || replicas.isEmpty()) {
            System.err.println("There are no replica devices");
            System.exit(0);
        }

        if (args.length > 0) {
            /*
             * If parameters are specified, we assume that the run is for debugging purposes.
             * There are a few command to run: print, run and drop.
             */
            try {
                // Debug usage is <action> <replicaId>; with a single argument this index throws,
                // and the catch below prints the trace and exits with 1.
                final String replicaId = args[1];
                ReplicaDevice replica = null;
                for (ReplicaDevice d: replicas) {
                    if (replicaId.equals(d.getId())) {
                        replica = d;
                        break;
                    }
                }
                if (replica == null) {
                    System.err.println("Replica device " + replicaId + " was not found");
                    System.exit(1);
                }
                Replicator r = new Replicator(replica);
                // Every debug action works on the head row that a worker thread would take next.
                CommandRecord crec = r.next();
                if (crec == null) {
                    System.err.println("The queue is empty");
                    System.exit(0);
                }
                if ("print".equals(args[0])) {
                    /*
                     * Print the next command in the queue. Don't do anything with the queue.
                     */
                    System.out.println("Next command " + crec.getCommand() + "(" + crec.getParams() +  ")");
                } else if ("run".equals(args[0])) {
                    /*
                     * Execute the command. If the execution was/is successful, remove the command
                     * from the queue. Normally, run is executed in its own thread.
                     */
                    System.out.println("Executing " + crec.getCommand() + "(" + crec.getParams() +  ")");
                    if (r.executeCommand(crec)) {
                        System.out.println("OK");
                    } else {
                        System.out.println("ERROR");
                    }
                } else if ("drop".equals(args[0])) {
                    System.out.println("Deleting " + crec.getCommand() + "(" + crec.getParams() +  ")");
                    // Removes the row without running it, so the following row becomes the head.
                    r.delete(crec);
                } else {
                    System.err.println("Unrecognized command: '" + args[0] + "'");
                    System.exit(1);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
            // Debug runs never start worker threads.
            System.exit(0);
        }

        System.out.format("%1$tF %1$tT: Replicator start\n", Calendar.getInstance());

        // One pool thread per replica, so every Replicator gets its own thread and no queue waits
        // behind another.
        final ExecutorService threadPool = Executors.newFixedThreadPool(replicas.size());
        for (ReplicaDevice replica: replicas) {
            System.out.format("%1$tF %1$tT: Starting thread for %2$s\n",
                    Calendar.getInstance(),
                    replica.getId());
            threadPool.submit(new Replicator(replica));
        }
		
		Thread shutdown = new Thread() {
			@Override
			public void run() {
				// Clearing the flag first makes each worker leave its loop once it next checks the
				// flag.
				Replicator.active = false;
				System.out.format("%1$tF %1$tT: Shutting down\n", Calendar.getInstance());
				// shutdownNow interrupts sleeping workers; they swallow the interrupt and return
				// to the loop check, and the hook waits up to 3 s for them to finish.
				threadPool.shutdownNow();
				try {
					threadPool.awaitTermination(3, TimeUnit.SECONDS);
				} catch (InterruptedException e) { }
			}
		};

		// main returns right away; the pool's non-daemon threads keep the JVM running until
		// shutdown starts the hook.
		Runtime.getRuntime().addShutdownHook(shutdown);
	}

}
