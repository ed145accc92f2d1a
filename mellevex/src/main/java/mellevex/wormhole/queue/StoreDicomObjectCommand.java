/*
 * Wraps the storing of one DICOM object of a study on a replica as a queued command. paramsToJson
 * stores the study and object ids as JSON, and jsonToParams restores them and requires both. run
 * sends them through StoreDicomObjectClient. A null reply counts as success, so Replicator deletes
 * the row instead of retrying it.
 */
package mellevex.wormhole.queue;

import com.calretro.iface.wormhole.StoreDicomObjectResponse;

import mellevex.util.Helper;
import mellevex.wormhole.client.StoreDicomObjectClient;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StoreDicomObjectCommand extends WormholeCommand {
    String study;
    String object;

    public StoreDicomObjectCommand() {
        super(Command.STORE_DICOM_OBJECT);
        this.study = null;
        this.object = null;
    }

    public StoreDicomObjectCommand(String study, String object) {
        super(Command.STORE_DICOM_OBJECT);
        this.study = study;
        this.object = object;
    }

    @Override
    String paramsToJson() {
        JSONObject jparms = new JSONObject();
        // Both keys are written even when null; json-simple emits JSON null, which jsonToParams
        // reads back as missing and then rejects.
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
        // For example {"study":"S1","object":"O7"} gives true, while {"study":"S1"} gives false.
        return (this.study != null && this.object != null);
    }

    @Override
    boolean run(String transactionId, ReplicaDevice replica) throws Exception {
        StoreDicomObjectResponse response = (new StoreDicomObjectClient(transactionId, replica, this.study, this.object)).call();
		// A null reply is logged as a rejection because the study is gone and returns true, so
		// executeCommand deletes the row and moves on.
		if (response == null) {
			Helper.INFOLOG("wormhole.StoreDicomObject: Storing " + this.study + "/" + this.object + " at " + replica.getId() + " has been rejected (the study has gone)");
			return true;
		}
        // Only the exact result "OK" is success; any other result, including null, becomes the
        // exception below.
        if ("OK".equals(response.getResult())) {
            return true;
        }
        StringBuilder sb = new StringBuilder(256);
        // With study "S1", object "O7", replica "R2" and messages ["busy"], this gives "Storing
        // DICOM object S1/O7 at R2 failed: busy".
        sb.append("Storing DICOM object ").append(this.study).append("/").append(this.object).append(" at ").append(replica.getId()).append(" failed");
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
