/*
 * One short example of the library calls, made the way their callers make them. After the build
 * (bash bin/test.sh), from the repository root in bash:
 *
 *   . mellevex/conf/mellevex.env
 *   java -cp "$MELLEVEX_CP" examples/Example.java report
 *   java -cp "$MELLEVEX_CP" examples/Example.java validate <replicaId>
 *   java -cp "$MELLEVEX_CP" examples/Example.java send <deviceId> <file>...
 *
 * report prints RepositoryValidator's HTML report on the repositories. validate asks the replica of
 * the target table with that id whether it sees the data repository's mounts. send hands the files
 * to SendMan for the device of the target table with that id and prints each result. The exit code
 * is 0 when all went well, 1 when not, 2 on a usage or start-up error.
 */
import com.calretro.iface.wormhole.ValidateResponse;

import mellevex.dcprocessing.SendMan;
import mellevex.util.RepositoryValidator;
import mellevex.wormhole.client.ValidateClient;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;
import mellevex.wormhole.replica.WormholeException;

import java.io.File;
import java.util.Arrays;

public class Example {

    public static void main(String[] args) throws Exception {
        String what = args.length > 0 ? args[0] : "";
        if ("report".equals(what) && args.length == 1) {
            System.out.println(new RepositoryValidator().validateAll());
        } else if ("validate".equals(what) && args.length == 2) {
            System.exit(validate(args[1]));
        } else if ("send".equals(what) && args.length > 2) {
            System.exit(send(args[1], Arrays.copyOfRange(args, 2, args.length)));
        } else {
            System.err.println("usage: Example report | validate <replicaId> | send <deviceId> <file>...");
            System.exit(2);
        }
    }

    static int validate(String replicaId) throws Exception {
        for (ReplicaDevice d : ReplicaDeviceList.get().getReplicaDevices()) {
            if (d.getId().equals(replicaId)) {
                ValidateClient client = new ValidateClient(d);
                try {
                    ValidateResponse r = client.call();
                    System.out.println(d + ": " + r.getResult() + " " + r.getErrorMessage());
                    return "OK".equals(r.getResult()) ? 0 : 1;
                } catch (WormholeException e) {
                    System.out.println(d + ": " + e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause()));
                    return 1;
                } finally {
                    // removes the test files call() wrote
                    client.close();
                }
            }
        }
        System.err.println("There is no replica device " + replicaId);
        return 2;
    }

    static int send(String deviceId, String[] files) {
        SendMan sendMan = new SendMan(System.getenv("DICOM_VAR") + "/sendman");
        String cacheId = "example";
        if (!sendMan.createProcess(cacheId, deviceId)) {
            System.err.println("Starting the send helper for " + deviceId + " failed");
            return 2;
        }
        int failed = 0;
        try {
            for (String file : files) {
                SendMan.SendResult r = sendMan.sendObject(cacheId, new File(file).getAbsolutePath(), null, null, false);
                System.out.println(file + ": " + r.getCode() + " " + r.getMessage());
                failed += r.isGood() ? 0 : 1;
            }
        } finally {
            sendMan.deleteProcess(cacheId);
        }
        return failed == 0 ? 0 : 1;
    }
}
