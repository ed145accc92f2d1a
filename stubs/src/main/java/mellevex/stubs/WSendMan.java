/*
 * A replacement for the DICOM send helper that SendMan starts as $DICOM_HOME/bin/wsendman.sh, for
 * runs and tests on this machine. It takes the last three arguments as host, port and unix socket
 * path (the options before them are ignored), listens on the socket, accepts one connection and
 * reads its lines: a block "CMD" ... "ENDCMD" names a file with "OBJECT: <path>" (JOBID, JOBINFO,
 * JOBPRIORITY, FORCE_ACTUAL_TS and PBR lines are accepted and ignored). At ENDCMD it sends the
 * file's bytes over a new TCP connection to host:port and answers one line, "RESULT: OK#sent <n>
 * bytes" or "RESULT: FAILED#<reason>", and logs "<object>: <result>" on stdout. "EXIT" or the
 * end of the stream closes the connection, deletes the socket file and exits 0.
 *
 * Usage: WSendMan [options...] <host> <port> <socketPath>
 */
package mellevex.stubs;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

public class WSendMan {

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: WSendMan [options...] <host> <port> <socketPath>");
            System.exit(2);
        }
        String host = args[args.length - 3];
        int port = Integer.parseInt(args[args.length - 2]);
        File socketFile = new File(args[args.length - 1]);

        try (AFUNIXServerSocket server = AFUNIXServerSocket.newInstance()) {
            server.bind(AFUNIXSocketAddress.of(socketFile));
            try (Socket conn = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                OutputStream out = conn.getOutputStream();
                String object = null;
                String line;
                while ((line = in.readLine()) != null && !"EXIT".equals(line)) {
                    if ("CMD".equals(line)) {
                        object = null;
                    } else if (line.startsWith("OBJECT: ")) {
                        object = line.substring("OBJECT: ".length());
                    } else if ("ENDCMD".equals(line)) {
                        String result = send(object, host, port);
                        System.out.println(object + ": " + result);
                        out.write(("RESULT: " + result + "\n").getBytes());
                        out.flush();
                    }
                }
            }
        } finally {
            socketFile.delete();
        }
        System.exit(0);
    }

    /** Sends the file's bytes to host:port; gives "OK#..." or "FAILED#reason". */
    static String send(String object, String host, int port) {
        if (object == null) {
            return "FAILED#no OBJECT in the command";
        }
        File file = new File(object);
        if (!file.isFile()) {
            return "FAILED#no such file: " + object;
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            try (Socket s = new Socket(host, port)) {
                s.getOutputStream().write(data);
                s.getOutputStream().flush();
            }
            return "OK#sent " + data.length + " bytes";
        } catch (IOException e) {
            return "FAILED#" + (e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
