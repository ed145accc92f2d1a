/*
 * Turns a request for the repository handler callback on a study, with an optional mount, into
 * JSON for the queue, and later sends it to one replica. paramsToJson writes "study" always and
 * "mount" only when set. jsonToParams restores both fields on an instance made with the
 * no-argument constructor, and only "study" decides whether the record is accepted. run passes
 * both values to the client and turns any result other than "OK" into a WormholeException, which
 * keeps the row queued.
 */
package mellevex.wormhole.queue;

import com.calretro.iface.wormhole.RepohandlerCallbackResponse;

import mellevex.wormhole.client.RepohandlerCallbackClient;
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
 * Queued command that triggers the repository handler callback for a study on a replica. "mount"
 * is optional.
 */
public class RepohandlerCallbackCommand extends WormholeCommand {
    String study;
    String mount;

    public RepohandlerCallbackCommand() {
        // Uses the REPOHANDLER_CALLBACK_OBJECT command type, not a study-specific one, so that is
        // the type this command is registered and looked up under.
        super(Command.REPOHANDLER_CALLBACK_OBJECT);
        this.study = null;
        this.mount = null;
    }

    public RepohandlerCallbackCommand(String study, String mount) {
        super(Command.REPOHANDLER_CALLBACK_OBJECT);
        this.study = study;
        this.mount= mount;
    }

    @Override
    String paramsToJson() {
        JSONObject jparms = new JSONObject();
        // A null study is written as a JSON null and is rejected when the record is read back.
        jparms.put("study", this.study);
        // mount is written only when set; otherwise it is left out and jsonToParams leaves the
        // field null.
        if (mount != null) {
            jparms.put("mount", this.mount);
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
            r = new StringReader(jdata);
            // A malformed record or a study that is not a string throws. The throw is swallowed
            // below, and the final null check rejects the record.
            JSONObject jparms = (JSONObject) parser.parse(r);
            this.study = (String) jparms.get("study");
            // An absent "mount" leaves the field unchanged. Only "study" decides whether parsing
            // succeeded.
            Object obj = jparms.get("mount");
            // A "mount" stored as a JSON null also comes back as null, so it is handled the same
            // as a missing key.
            if (obj != null) {
                // A mount that is not a string throws ClassCastException here, after study has
                // been set. The exception is swallowed, so the record is still accepted if study
                // was read.
                this.mount = (String) obj;
            } 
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
        // A record without "study" is rejected, whether or not it has a mount.
        return (this.study != null);
    }

    @Override
    boolean run(String transactionId, ReplicaDevice replica) throws Exception {
        // mount may be null here when the record had none; the client receives it as is.
        RepohandlerCallbackResponse response = (new RepohandlerCallbackClient(transactionId, replica, this.study, this.mount)).call();
        if ("OK".equals(response.getResult())) {
            return true;
        }
        StringBuilder sb = new StringBuilder(256);
        // With no mount the message reads "mount: null", for example "Calling RepositoryHandler
        // callback study: S , mount: null at R failed".
        sb.append("Calling RepositoryHandler callback ")
          .append("study: ").append(this.study).append(" , ")
          .append("mount: ").append(this.mount)
          .append(" at ").append(replica.getId())
          .append(" failed");
        // Each replica message is appended after ": ", in the order the response lists them.
        if (response.getErrorMessage() != null && !response.getErrorMessage().isEmpty()) {
            for (String m : response.getErrorMessage()) {
                sb.append(": ").append(m);
            }
        }
        throw new WormholeException(sb.toString());
    }
}
