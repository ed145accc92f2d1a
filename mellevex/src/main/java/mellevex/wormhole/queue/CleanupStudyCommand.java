/*
 * Turns a request to clean up a whole study into a one-key JSON string for the queue, and later
 * runs it against one replica. paramsToJson produces the stored text. jsonToParams fills the study
 * back in on an instance made with the no-argument constructor. Replicator calls run only after
 * jsonToParams has returned true.
 */
package mellevex.wormhole.queue;

import com.calretro.iface.wormhole.CleanupStudyResponse;

import mellevex.wormhole.client.CleanupStudyClient;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Queued command that asks a replica to clean up a whole study. The only parameter is "study".
 */
public class CleanupStudyCommand extends WormholeCommand {
    String study;

    /**
     * Used when a queued record is read back; study stays null until jsonToParams sets it.
     */
    public CleanupStudyCommand() {
        super(Command.CLEANUP_STUDY);
        this.study = null;
    }

    public CleanupStudyCommand(String study) {
        super(Command.CLEANUP_STUDY);
        this.study = study;
    }

    @Override
    String paramsToJson() {
        JSONObject jparms = new JSONObject();
        // A null study is written as a JSON null, which jsonToParams reads back as null and so
        // rejects.
        jparms.put("study", this.study);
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
            r = new StringReader(jdata);
            // A top level that is not an object, or a study that is not a string, throws
            // ClassCastException. The RuntimeException catch swallows it, so the failure shows
            // only through the null check at the end.
            JSONObject jparms = (JSONObject) parser.parse(r);
            this.study = (String) jparms.get("study");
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
        return (this.study != null);
    }

    @Override
    boolean run(String transactionId, ReplicaDevice replica) throws Exception {
        CleanupStudyResponse response =
            (new CleanupStudyClient(transactionId, replica, this.study)).call();
        // Any result other than "OK" falls through to the throw, so Replicator keeps the row and
        // retries it later with the same transaction id.
        if ("OK".equals(response.getResult())) {
            return true;
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("Cleaning up study ").append(this.study)
          .append(" at ").append(replica.getId())
          .append(" failed");
        // Each replica message is appended after ": ", so two messages a and b give "Cleaning up
        // study S at R failed: a: b".
        if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
            for (String m : response.getErrorMessage()) {
                sb.append(": ").append(m);
            }
        }
        throw new WormholeException(sb.toString());
    }
}
