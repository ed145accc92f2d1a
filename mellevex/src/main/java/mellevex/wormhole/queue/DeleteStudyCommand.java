/*
 * Wraps a study deletion on a replica as a queued command. The constructor turns the caller's
 * StudyRemover.OBS_MODE into a DeleteOper. paramsToJson stores the study, the operation and the
 * optional folder and invalidation date and time as JSON, and jsonToParams restores them. run
 * passes all five to DeleteStudyClient. Only study and operation are required; the other three
 * stay null when absent and are then left out of the JSON.
 */
package mellevex.wormhole.queue;

import com.calretro.iface.wormhole.DeleteOper;
import com.calretro.iface.wormhole.DeleteStudyResponse;

import mellevex.dcprocessing.StudyRemover;
import mellevex.wormhole.client.DeleteStudyClient;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DeleteStudyCommand extends WormholeCommand {
    String study;
    String folder;
    DeleteOper oper;
    String invalidateDate;
    String invalidateTime;

    public DeleteStudyCommand() {
        super(Command.DELETE_STUDY);
        this.study = null;
        this.folder = null;
        this.oper = null;
        this.invalidateDate = null;
        this.invalidateTime = null;
    }

    public DeleteStudyCommand(String study, String folder, StudyRemover.OBS_MODE deleteOper, String invalidateDate, String invalidateTime) {
        super(Command.DELETE_STUDY);
        this.study = study;
        this.folder = folder;
        // A null mode means a regular delete, and any mode not listed in the switch also falls to
        // REGULAR.
        if (deleteOper == null) {
            this.oper = DeleteOper.REGULAR;
        } else {
            switch(deleteOper) {
                case INVALIDATE:
                    this.oper = DeleteOper.INVALIDATE;
                    // The invalidation date and time are kept only for INVALIDATE; for every other
                    // mode they stay null and never reach the JSON or the client.
                    this.invalidateDate = invalidateDate;
                    this.invalidateTime = invalidateTime;
                    break;
                case NUKE:
                    this.oper = DeleteOper.NUKE;
                    break;
                case OBSOLETE:
                    this.oper = DeleteOper.OBSOLETE;
                    break;
                default:
                    this.oper = DeleteOper.REGULAR;
                    break;
            }
        }
    }

    @Override
    String paramsToJson() {
        JSONObject jparms = new JSONObject();
        jparms.put("study", this.study);
        // oper must be non-null here; the parameterized constructor always sets it, and
        // jsonToParams returns true only when it is set.
        jparms.put("oper", this.oper.value());
        // Optional values are omitted rather than written as null, so a regular delete with no
        // folder serializes with just the study and oper keys.
        if (this.folder != null) {
            jparms.put("folder", this.folder);
        }
        if (this.invalidateDate != null) {
            jparms.put("invDate", this.invalidateDate);
        }
        if (this.invalidateTime != null) {
            jparms.put("invTime", this.invalidateTime);
        }
        StringWriter w = null;
        try {
            w = new StringWriter();
            w.write(jparms.toJSONString());
             return w.toString();
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    boolean jsonToParams(String jdata) {
        JSONParser parser = new JSONParser();
        Reader r = null;
        try {
            r =  new StringReader(jdata);
            JSONObject jparms = (JSONObject) parser.parse(r);
            this.study = (String) jparms.get("study");
            // The operation travels as its value() string and is mapped back with fromValue; any
            // RuntimeException from that mapping is swallowed by the catch below like a parse
            // error.
            this.oper = DeleteOper.fromValue((String) jparms.get("oper"));
            // Absent optional keys give null, matching what the constructor leaves for unused
            // fields.
            this.folder = (String) jparms.get("folder");
            this.invalidateDate = (String) jparms.get("invDate");
            this.invalidateTime = (String) jparms.get("invTime");
        } catch (ParseException | RuntimeException e) {
        } catch (IOException e) {
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }
        // The folder and invalidation fields are not checked, since they are optional.
        return (this.study != null && this.oper != null);
    }

    @Override
    boolean run(String transactionId, ReplicaDevice replica) throws Exception {
        DeleteStudyResponse response =
            (new DeleteStudyClient(transactionId, replica, this.study, this.folder, 
                    this.oper, this.invalidateDate, this.invalidateTime)
            ).call();
        if ("OK".equals(response.getResult())) {
            return true;
        }
        StringBuilder sb = new StringBuilder(256);
        // For study "S1", an INVALIDATE operation, folder "f" and replica "R2", this builds
        // "Deleting study S1 (" plus the operation's string form, then "; folder: 'f') at R2
        // failed", followed by ": " and each error message.
        sb.append("Deleting study ").append(this.study).append(" (").append(this.oper);
        if (this.folder != null) {
            sb.append("; folder: '" + this.folder + "'");
        }
        sb.append(") at ").append(replica.getId()).append(" failed");
        if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
            for (String m : response.getErrorMessage()) {
                sb.append(": ").append(m);
            }
        }
        // The exception reaches Replicator.executeCommand, which logs it and leaves the row
        // queued.
        throw new WormholeException(sb.toString());
    }
}
