/*
 * Manages external DICOM send helpers, one per cache id, and relays objects to them. createProcess
 * reads the target device from the database, builds a command line for the wsendman.sh script,
 * starts it and connects to it over a Unix domain socket. sendObject then writes a line-based
 * command block and turns the single RESULT reply into a SendResult. deleteProcess sends EXIT,
 * waits for the helper and removes its socket file. If a device has no database row, no helper is
 * started and every send reports SEND_NODEVICE.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DicomToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.Taskd;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.AFUNIXSocketException;

public class SendMan {
    /**
     * Holds at most one process per cache id, because createProcess refuses an id that is already
     * present.
     */
    Map<String, SendProcess> m_processes;
    String m_workDir;
    /**
     * Suffix for the next socket file name. It wraps to 0 once it reaches Integer.MAX_VALUE - 1,
     * so names stay distinct until the wrap.
     */
    int m_counter;

    public SendMan(String workdir) {
	m_workDir = workdir;
	m_processes = new Hashtable<String, SendProcess>();
	m_counter = 0;
    }

    /**
     * An unknown cache id yields SEND_ERROR without contacting any helper.
     */
    public SendResult sendObject(String cache_id, String object, String pbr, String jobid, boolean forceActualTs) {
	SendProcess p = m_processes.get(cache_id);
	if (p == null) {
	    Helper.DEBUG("SendMan::sendObject(" + cache_id + ") SendProcess is null");
	    return new SendResult(ResultCode.SEND_ERROR);
	}
	return p.sendObject(object, pbr, jobid, forceActualTs);
    }

    /**
     * Returns false for a duplicate id or a failed start, and in both cases nothing is registered.
     */
    public boolean createProcess(String cache_id, String device) {
	IMEnv.debugLog("SendMan::createProcess(" + cache_id + ")");
	if (m_processes.containsKey(cache_id)) {
	    IMEnv.debugLog("SendMan::createProcess(" + cache_id + ")  Process with this ID already exists");
	    return false;
	}
	File f = new File(m_workDir);
	if (!f.exists())
	    f.mkdirs();
	int n;
	// The number is taken and advanced under the lock, so concurrent calls get different socket
	// names. For example, with counter 5 this call uses socket_5 and leaves 6.
	synchronized(this) {
	    n = m_counter;
	    if (m_counter >= Integer.MAX_VALUE - 1)
		m_counter = 0;
	    else
		m_counter ++;
	}
	String sockpath = m_workDir+"/socket_"+n;
	// The second constructor argument is the full socket path, not a directory.
	SendProcess p = new SendProcess(device, sockpath);
	if (!p.start()) {
	    IMEnv.debugLog("SendMan::createProcess(" + cache_id + ") starting SendProcess failed (" + sockpath + ")");
	    return false;
	}
	IMEnv.debugLog("SendMan::createProcess(" + cache_id + ") SendProcess started successfully (" + sockpath + ")");
	// A device that is missing from the database also reaches this point, because start returns
	// true for it.
	m_processes.put(cache_id, p);
	return true;
    }

    /**
     * The entry is removed before stopping, and an unknown id does nothing.
     */
    public void deleteProcess(String cache_id) {
	SendProcess p = m_processes.remove(cache_id);
	if (p == null)
	    return;
	p.stop();
    }

    /**
     * Owns one helper process and its socket connection. The streams and socket stay null until
     * start succeeds.
     */
    public class SendProcess {
	String m_device;

	String m_socketPath;
	Process m_process;
	InputStream m_procOut;
	InputStream m_procErr;
	AFUNIXSocket m_socket;
	BufferedReader m_sockIn;
	OutputStream m_sockOut;
	/**
	 * Set when the target table has no row for the device. The connect and stop steps then skip
	 * all work, and sends return SEND_NODEVICE.
	 */
	boolean m_noDeviceFound;
	boolean passJobInfo;

	SendProcess(String device, String workdir) {
	    m_device = device;
	    m_socketPath = workdir;
	    m_process = null;
	    m_procOut = null;
	    m_procErr = null;
	    m_socket = null;
	    m_sockIn = null;
	    m_sockOut = null;
	    m_noDeviceFound = false;
	    passJobInfo = false;
	}

	/**
	 * A database error returns false. A missing row returns true without starting anything, so the
	 * caller still registers the process.
	 */
	boolean startSendman() {
	    String host;
	    int port;
	    String ae;
	    String protocol;
	    DicomToolbox.DeviceType deviceType;

	    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
		"select HOST,PORT,AE,PROTOCOL,TYPE from "+IMEnvBase.getEnv("TARGETTBL")+
		" where ID=?")) {
		ps.setString(1, m_device);
		ResultSet rs = ps.executeQuery();
		if (!rs.next()) {
		    rs.close();
		    m_noDeviceFound = true;
		    return true;
		}
		host = rs.getString("HOST");
		port = rs.getInt("PORT");
		ae = rs.getString("AE");
		protocol = rs.getString("PROTOCOL");
		deviceType = DicomToolbox.DeviceType.getByCodeStr(rs.getString("TYPE"));
		rs.close();
	    }
	    catch (SQLException e) {
		return false;
	    }

	    SystemConfig sysconfig = new SystemConfig();
	    DeviceConfig devconfig = new DeviceConfig(m_device);
	    /* child and parent devices always get job info,
	       other devices only if their config asks for it */
	    if (deviceType == DicomToolbox.DeviceType.CHILD ||
		deviceType == DicomToolbox.DeviceType.PARENT) {
		    passJobInfo = true;
	    } else {
		passJobInfo = (devconfig.getPassJobInfoFlag() == DeviceConfig.DcBool.TRUE);
	    }

	    // Argument order: the script, its own AE title via -aet, the remote AE via --call, then
	    // options, and finally host, port and socket path as the last three positional arguments.
	    Vector<String> s = new Vector<String>();
	    s.add(IMEnvBase.getEnv("DICOM_HOME")+"/bin/wsendman.sh");
	    s.add("-aet");
	    s.add(sysconfig.getAETitle());
	    s.add("--call");	    
	    s.add(ae);
	    
	    if (passJobInfo) {
	      s.add("--pass-taskinfo");
	    }
	    // Protocol "S" adds TLS with the site key and certificate, plus -ic and +pd.
	    if ("S".equals(protocol)) {
	      s.add("+tls"); s.add(IMEnvBase.getEnv("SSL_SITE_KEY"));
	      s.add(IMEnvBase.getEnv("SSL_SITE_CERT"));
	      s.add("-ic"); s.add("+pd");
	    }
	    s.add("+E"); s.add(IMEnvBase.getEnv("DICOM_HOME")+"/bin/invalidpc.sh");
	    // NO adds +an and YES adds +aa. Any other value, including null, adds neither.
	    String hardedit = devconfig.getHardEdit();
	    if ("NO".equals(hardedit))
		s.add("+an");
	    else if ("YES".equals(hardedit))
		s.add("+aa");
	    if (devconfig.getRemovePrivateTags() == DeviceConfig.DcBool.TRUE)
		s.add("+pr");
	    int connTimeout = devconfig.getConnectionTimeout();
	    int sendTimeout = devconfig.getSendTimeout();
	    int recvTimeout=devconfig.getReceiveTimeout();
	    // Zero or negative timeouts are left out. For example, a connection timeout of 30 adds
	    // "-ct" and "30".
	    if (connTimeout > 0) { s.add("-ct"); s.add(""+connTimeout); }
	    if (sendTimeout > 0) { s.add("-st"); s.add(""+sendTimeout); }
	    if (recvTimeout > 0) { s.add("-rt"); s.add(""+recvTimeout); }
	    String fn = IMEnvBase.getEnv("DICOM_VAR")+"/devices/"+m_device+".lst";
	    String sopfn = IMEnvBase.getEnv("DICOM_VAR")+"/storageSOPClasses.lst";
	    // The per-device list wins over the global list. If neither file exists, no
	    // --sopclass-file option is passed.
	    if (new File(fn).exists()) {
		s.add("--sopclass-file");
		s.add(fn);
	    } else if (new File(sopfn).exists()) {
		s.add("--sopclass-file");
		s.add(sopfn);
	    }
	    
	    String storescuEx = devconfig.getStorescuFlags();

	    if ((storescuEx != null) && !"".equals(storescuEx)) {
	      // Extra device flags are split and inserted here, before host and port, so the
	      // positional arguments stay last.
	      s.addAll(IMScript.parseCommandLine(storescuEx));
	    }

	    s.add(host);
	    s.add(""+port);
	    s.add(m_socketPath);
	    
	    try {
		// The helper's output goes to /dev/null, so it never blocks on a full pipe.
		m_process = new ProcessBuilder(s).redirectOutput(new File("/dev/null")).redirectError(new File("/dev/null")).start();
	    }
	    catch (IOException e) {
		return false;
	    }
	    // Because output is redirected to a file, these are the empty streams ProcessBuilder
	    // returns in that case.
	    m_procOut = m_process.getInputStream();
	    m_procErr = m_process.getErrorStream();
	    devNull();
	    return true;
	}

	/**
	 * Skips only bytes already available, so it never blocks. Read errors are ignored.
	 */
	void devNull() {
	    try {
		int n = m_procOut.available();
		if (n > 0)
		    m_procOut.skip(n);
	    }
	    catch (IOException e) { }
	    try {
		int n = m_procErr.available();
		if (n > 0)
		    m_procErr.skip(n);
	    }
	    catch (IOException e) { }
	}

	/**
	 * Waits without a time limit for the helper to exit. stop calls closeUnix first, so the helper
	 * has already been sent EXIT. The socket file is deleted afterwards.
	 */
	void stopSendman() {
	    if (m_noDeviceFound)
		return;
	    devNull();
	    try { m_process.waitFor(); } catch (InterruptedException e) { }
	    try { m_procOut.close(); } catch (IOException e) { }
	    try { m_procErr.close(); } catch (IOException e) { }
	    m_process.destroy();
	    File f = new File(m_socketPath);
	    if (f.exists())
		f.delete();
	}

	/**
	 * Retries up to 50 times while the helper creates its socket. Attempts 0–9 sleep 100 ms,
	 * attempts 10–19 sleep 200 ms, and so on up to 500 ms, for at most 15 s in total. A successful
	 * connect breaks out before sleeping.
	 */
	boolean connectUnix() {
	    if (m_noDeviceFound)
		return true;
	    File sock = new File(m_socketPath);
	    for (int i = 0; i < 50; i++) {
		try {
		    m_socket = AFUNIXSocket.newInstance();
		    m_socket.connect(new AFUNIXSocketAddress(sock));
		    break;
		}
		catch (AFUNIXSocketException e) {
		    IMEnv.debugLog("SendMan::connectUnix("+m_socketPath+") can't connect["+i+"]: "+e.toString());
		}
		catch (IOException e) {
		    IMEnv.debugLog("SendMan::connectUnix("+m_socketPath+") can't connect["+i+"]: "+e.toString());
		}
		// A failed socket is closed and cleared so the next attempt starts fresh.
		try {
		    if (m_socket != null) {
			IMEnv.debugLog("SendMan::connectUnix("+m_socketPath+") closing after failed attempt["+i+"]");
			m_socket.close();
			m_socket = null;
		    }
		    else {
			IMEnv.debugLog("SendMan::connectUnix("+m_socketPath+") m_socket is null");
		    }
		}
		catch (IOException e) {
		    IMEnv.debugLog("SendMan::connectUnix("+m_socketPath+") error when closing after failed attempt["+i+"]: "+e.toString());
		}
		try { Thread.sleep(100*(i/10+1)); } catch (InterruptedException e) { }
	    }
	    // If every attempt failed, m_socket is null and this throws. The catch then kills the
	    // helper, removes the socket file and returns false.
	    try {
		m_sockIn = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
		m_sockOut = m_socket.getOutputStream();
	    }
	    catch (Throwable e) {
		Helper.ERRORLOG("SendMan","Can't connect to sendman via unix port: "+m_socketPath);
		closeUnix();
		m_process.destroy();
		if (sock.exists())
		    sock.delete();
		return false;
	    }
	    // A keep-alive failure is only logged, and the connection is still used.
	    try {
		m_socket.setKeepAlive(true);
	    }
	    catch (SocketException e) {
		Helper.ERRORLOG("SendMan","Setting keep alive for "+m_socketPath+" throwed exception "+e.toString());
	    }
	    Helper.DEBUG("SendMan","Connected to "+m_socketPath);
	    return true;
	}

	/**
	 * Each field goes out as one newline-terminated line, flushed immediately. The bytes use the
	 * platform default charset.
	 */
	void sendLine(String s) throws IOException {
	    m_sockOut.write(s.getBytes());
	    m_sockOut.write('\n');
	    m_sockOut.flush();
	}

	String readLine() throws IOException {
	    return m_sockIn.readLine();
	}

	/**
	 * Sends EXIT before closing so the helper can finish on its own. The fields are nulled, so a
	 * repeated call does nothing.
	 */
	void closeUnix() {
	    if (m_sockOut != null) {
		try {
		    sendLine("EXIT");
		    m_sockOut.close();
		}
		catch (IOException e) { }
		m_sockOut = null;
	    }
	    if (m_sockIn != null) {
		try { m_sockIn.close(); } catch (IOException e) { }
		m_sockIn = null;
	    }
	    if (m_socket != null) {
		try {
		    IMEnv.debugLog("SendMan::closeUnix("+m_socketPath+") closing socket");
		    m_socket.close();
		}
		catch (IOException e) {
		    IMEnv.debugLog("SendMan::closeUnix("+m_socketPath+") closing socket throwed exception: "+e.toString());
		}
		m_socket = null;
	    }
	}

	/**
	 * If the helper fails to start, no connection is attempted.
	 */
	boolean start() {
	    return startSendman() && connectUnix();
	}

	void stop() {
	    closeUnix();
	    stopSendman();
	}

	/**
	 * Writes CMD, optional job lines, an optional FORCE_ACTUAL_TS line, OBJECT, an optional PBR
	 * line and ENDCMD, then reads exactly one reply line.
	 */
	SendResult sendObject(String object, String pbr, String jobid, boolean forceActualTs) {
	    Helper.DEBUG("SendProject::sendObject("+object+", "+pbr+", "+jobid+", "+forceActualTs+" )");
	    if (m_noDeviceFound) {
		return new SendResult(ResultCode.SEND_NODEVICE);
	    }
	    
	    if (object == null)
		return new SendResult(ResultCode.SEND_FAILED);
	    if (m_socket == null) {
		return new SendResult(ResultCode.SEND_SOCKET);
	    }
	    try {
		sendLine("CMD");
		// Job lines go out only when passJobInfo is set and jobid is non-null. JOBINFO is skipped
		// when empty, and JOBPRIORITY is skipped when it is "0".
		if (passJobInfo) {
		    if (jobid != null) {
		      String taskInfo = Taskd.getJobInfo(jobid);
		      String relPriority = Taskd.getRelPriority(jobid);

		      sendLine("JOBID: "+jobid);
		      if (!"".equals(taskInfo)) {
			sendLine("JOBINFO: "+taskInfo);
		      }
		      if (!"0".equals(relPriority)) {
			sendLine("JOBPRIORITY: "+relPriority);
		      }
		    }
		}
		if (forceActualTs) {
			sendLine("FORCE_ACTUAL_TS: true");
		}
		sendLine("OBJECT: "+object);
		if (pbr != null)
		    sendLine("PBR: "+pbr);
		sendLine("ENDCMD");
	    }
	    catch (IOException e) {
		Helper.ERRORLOG("SendProject::sendObject","("+object+"; "+jobid+") IOException in send : "+ Helper.throwable2String(e));
		return new SendResult(ResultCode.SEND_SOCKET);
	    }
	    String line;
	    try {
		line = readLine();
		// A null line means the helper closed the connection, which is reported as SEND_BROKEN.
		if (line == null)
		    return new SendResult(ResultCode.SEND_BROKEN, "possible crash");
		if (!line.startsWith("RESULT: "))
		    return new SendResult(ResultCode.SEND_SOCKET);
	    }
	    catch (IOException e) {
		Helper.ERRORLOG("SendProject::sendObject","("+object+"; "+jobid+") IOExcpetion in readLine : "+Helper.throwable2String(e));
		String estr = e.getMessage();
		// A broken-pipe message maps to SEND_BROKEN, and any other read error maps to SEND_SOCKET.
		if (estr != null && estr.startsWith("Broken pipe at")) {
		    Helper.DEBUG("SendProject::sendObject("+object+") Broken pipe in readLine: possible timeout?");
		    return new SendResult(ResultCode.SEND_BROKEN, "possible crash[2]");
		}
		return new SendResult(ResultCode.SEND_SOCKET);
	    }
	    Helper.DEBUG("SendProject::sendObject("+object+"; "+jobid+") RESPONSE: "+line);
	    // Drops the eight-character "RESULT: " prefix. For example, "RESULT: FAILED#timeout" gives
	    // code "FAILED" and message "timeout", while "RESULT: OK#" gives code "OK" and a null
	    // message.
	    String sresult = line.substring(8).trim();
	    if (sresult == null)
		return new SendResult(ResultCode.SEND_ERROR);
	    int delimpos = sresult.indexOf('#');
	    String message = null;
	    if (delimpos != -1) {
		try { message = sresult.substring(delimpos+1); } catch (Throwable e) { }
		if ("".equals(message))
		    message = null;
		sresult = sresult.substring(0,delimpos);
	    }
	    Helper.DEBUG("SendProject::sendObject("+object+") Result Code: "+sresult);
	    Helper.DEBUG("SendProject::sendObject("+object+") Message: "+message);
	    // OK variants and BROKEN must match exactly, while FAILED and ERROR match by prefix.
	    // Anything else becomes SEND_ERROR with no message.
	    if ("OK".equals(sresult))
		return new SendResult(ResultCode.SEND_OK, message);
	    if ("OK-APPLY".equals(sresult))
		return new SendResult(ResultCode.SEND_OK_APPLY, message);
	    if ("OK-SOPLIST".equals(sresult))
		return new SendResult(ResultCode.SEND_OK_SOPLIST, message);
	    if ("BROKEN".equals(sresult))
		return new SendResult(ResultCode.SEND_BROKEN, message);
	    if (sresult.startsWith("FAILED"))
		return new SendResult(ResultCode.SEND_FAILED, message);
	    if (sresult.startsWith("ERROR"))
		return new SendResult(ResultCode.SEND_ERROR, message);
	    return new SendResult(ResultCode.SEND_ERROR);
	}
    }

    /**
     * Pairs a ResultCode with an optional helper message. isGood asks the code itself.
     */
    public static class SendResult {
	ResultCode m_code;
	String m_message;
	public SendResult(ResultCode code) {
	    m_code = code;
	    m_message = null;
	}
	SendResult(ResultCode code, String message) {
	    m_code = code;
	    m_message = message;
	}
	public ResultCode getCode() {
	    return m_code;
	}
	public String getMessage() {
	    return m_message;
	}
	public boolean isGood() {
	    return m_code.isGood();
	}
    }

}
