/*
 * Wraps a cleanup request for one object of a study as a queued command. paramsToJson writes the
 * study and object into a JSON string, and jsonToParams reads them back into the fields. run then
 * sends them to a replica through CleanupObjectClient. Replicator calls jsonToParams before run,
 * so run sees the values parsed from the queue row.
 */
package mellevex.wormhole.queue;

import com.calretro.iface.wormhole.CleanupObjectResponse;

import mellevex.wormhole.client.CleanupObjectClient;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CleanupObjectCommand extends WormholeCommand {
    String study;
    String object;

    public CleanupObjectCommand() {
        super(Command.CLEANUP_OBJECT);
        this.study = null;
        this.object = null;
    }

    public CleanupObjectCommand(String study, String object) {
        super(Command.CLEANUP_OBJECT);
        this.study = study;
        this.object = object;
    }

    @Override
    String paramsToJson() {
        JSONObject jparms = new JSONObject();
        // Both keys are written even when null; json-simple emits them as JSON null, which
        // jsonToParams reads back as a missing value.
        jparms.put("study", this.study);
        jparms.put("object", this.object);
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
            JSONObject jparms = (JSONObject) parser.parse(r);
            this.study = (String) jparms.get("study");
            this.object = (String) jparms.get("object");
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
        // Success needs both values; for example {"study":"S1"} alone gives false.
        return (this.study != null && this.object != null);
    }

    @Override
    boolean run(String transactionId, ReplicaDevice replica) throws Exception {
        CleanupObjectResponse response = (new CleanupObjectClient(transactionId, replica, this.study, this.object)).call();
        // Only the exact result string "OK" counts as success; any other result, including null,
        // falls through to the exception.
        if ("OK".equals(response.getResult())) {
            return true;
        }
        StringBuilder sb = new StringBuilder(256);
        // With study "S1", object "O7", replica "R2" and messages ["disk","full"], the text
        // becomes "Cleaning up object S1/O7 at R2 failed: disk: full".
        sb.append("Cleaning up object ").append(this.study).append("/").append(this.object).append(" at ").append(replica.getId()).append(" failed");
        if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
            for (String m : response.getErrorMessage()) {
                sb.append(": ").append(m);
            }
        }
        // Replicator.executeCommand catches this, logs the text and keeps the row queued for
        // another attempt.
        throw new WormholeException(sb.toString());
    }
}
