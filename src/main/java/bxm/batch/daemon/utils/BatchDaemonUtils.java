/*
 * Static helpers for a batch daemon that identify the running JVM and host, pick a server address,
 * test whether a port can be bound, and run external commands through Apache Commons Exec. Command
 * strings are built by arrayToString, split into a CommandLine by buildCommandLine, and then run
 * by the synchronous or asynchronous private worker. Each worker maps the exit value or exception
 * to a BatchExecutionStatus. The only shared mutable state is the date formatter, which
 * getBeforeTime guards by synchronizing.
 */
package bxm.batch.daemon.utils;

import bxm.batch.daemon.run.BatchExecutionStatus;
import bxm.common.util.StringUtils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchDaemonUtils {
    private static Logger logger = LoggerFactory.getLogger(BatchDaemonUtils.class);

    /**
     * Upper bound on the host name length returned by getHostName; longer names are cut to this
     * many characters.
     */
    private static int NODE_NAME_LEN = 30;

    /**
     * Default number of milliseconds the asynchronous overloads wait for a process before
     * reporting it as still executing.
     */
    private static int WAIT_TIME = 1000;    
    
    private static final SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
    
    private static final String winExecCommand = "cmd";

    private static final String unixExecCommand = "sh";
    

   /**
    * Chooses "cmd" when BatchFileUtils.OS contains the lowercase text "win", otherwise "sh"; the
    * check is case-sensitive.
    */
   public static final String execCommnad = (BatchFileUtils.OS.indexOf("win") >= 0) ? winExecCommand : unixExecCommand;


   private static final String SERVER_ADDR_PROP_NAME = "daemon.server.address";

    // 실행 프로세스 정보 반환
    public static String getPid() {

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        String processId = runtimeMXBean.getName();

        // The runtime name is read as "pid@host", and the text before the first "@" is returned,
        // so the name must contain "@" for substring to succeed.
        return processId.substring(0,processId.indexOf("@"));
    }

    public static String getPidNHostName() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public static String getHostName() {

        String hostName = null;

        try {
            // If the local host cannot be resolved, the fixed name "unknownhost" is used instead
            // of failing.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch(UnknownHostException e) {
            hostName = "unknownhost";
        }

        // For example, a 35-character host name is cut to its first 30 characters.
        if(hostName.length() > NODE_NAME_LEN) {
            hostName = hostName.substring(0,NODE_NAME_LEN);
        }

        return hostName;
    }

    public static String getServerAddr() {

        String serverAddr = null;

        // A non-blank daemon.server.address system property overrides interface discovery
        // entirely.
        if (StringUtils.hasText(System.getProperty(SERVER_ADDR_PROP_NAME))) {
            return System.getProperty(SERVER_ADDR_PROP_NAME);
        }
        try {
            for (Enumeration<NetworkInterface> enumerationNetIf = NetworkInterface.getNetworkInterfaces(); enumerationNetIf.hasMoreElements();) {
                NetworkInterface networkInterface = enumerationNetIf.nextElement();
                for (Enumeration<InetAddress> enumerationInetAddr = networkInterface.getInetAddresses(); enumerationInetAddr.hasMoreElements();) {
                InetAddress inetAddress = enumerationInetAddr.nextElement();
                // Keeps only site-local addresses that are neither loopback nor link-local; later
                // matches overwrite earlier ones, so the last qualifying address across all
                // interfaces wins, and null is returned if none qualifies or enumeration throws.
                if ((!inetAddress.isLoopbackAddress()) && (!inetAddress.isLinkLocalAddress()) && inetAddress.isSiteLocalAddress()) {
                    serverAddr = inetAddress.getHostAddress();
                }
                }
            }
        } catch (SocketException e) {
            logger.error(e.getMessage(), e);
        }

        return serverAddr;
    }

    public static boolean portCheck(int port) {
        boolean isEnable = false;
        ServerSocket serverSocket = null;
        try {
            // Binding a ServerSocket succeeds only if the port is free; the socket is closed at
            // once in finally, so the result is just a snapshot and the port may be taken again
            // before the caller uses it.
            serverSocket = new ServerSocket(port);
            isEnable = true;
        } catch (Exception e) {
            isEnable = false;
            logger.error(e.getMessage(), e);
        } finally {
            if(serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {

                }
            }
        }
        return isEnable;
    }

    public static String arrayToString(String[] arrStr) {

        StringBuilder sb = new StringBuilder();

        // Null or empty input yields an empty string rather than null.
        if (arrStr == null || arrStr.length == 0) {
            return sb.toString();
        }

        for (int i = 0; i < arrStr.length; i++) {
            // Joins elements with single spaces and no trailing space, e.g. {"run.sh","A","B"}
            // becomes "run.sh A B"; a null element is appended as the text "null".
            if (i == arrStr.length - 1) {
                sb.append(arrStr[i]);
            } else {
                sb.append(arrStr[i]).append(" ");
            }
        }

        return sb.toString();
    }
 
    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe; it formats the moment
     * time milliseconds before now in the default time zone, e.g. time=60000 gives the
     * yyyyMMddHHmmss stamp of one minute ago.
     */
    public static synchronized String getBeforeTime(long time) {
        long calcTime =  new Date().getTime() - time;
        return simpledateformat.format(calcTime);   
    }

    /**
     * 명령 배열을 공백으로 이어 비동기로 실행한다.
     *
     * @param command
     * @return
     */
    public static BatchExecutionStatus asyncExecCommand(String[] command) {
        return asyncExecCommand(arrayToString(command));
    }

    public static BatchExecutionStatus asyncExecCommand(String[] command, int waitTime) {
        return asyncExecCommand(arrayToString(command), waitTime);
    }

    public static BatchExecutionStatus asyncExecCommand(String[] command, String[] parameters) {
        // The array is joined into one string and later re-split by CommandLine.parse, so array
        // elements containing spaces become several arguments.
        return asyncExecCommand(arrayToString(command), parameters, WAIT_TIME);
    }

    public static BatchExecutionStatus asyncExecCommand(String[] command, String[] parameters, int waitTime) {
        return asyncExecCommand(arrayToString(command), parameters, waitTime);
    }

    public static BatchExecutionStatus asyncExecCommand(String command) {
        return asyncExecCommand(command, WAIT_TIME);
    }

    public static BatchExecutionStatus asyncExecCommand(String command, int waitTime) {
        return asyncExecCommand(command, null, waitTime);
    }

    private static CommandLine buildCommandLine(String command, String[] parameters) {
        CommandLine commandLine = CommandLine.parse(command);
        if (parameters != null) {
            for (String parameter : parameters) {
                // Null or empty parameters are skipped; the rest are added with quoting handling
                // off, so each stays one argument even if it contains spaces, unlike the parsed
                // command text.
                if (parameter != null && parameter.length() > 0) {
                    commandLine.addArgument(parameter, false);
                }
            }
        }
        return commandLine;
    }

    private static BatchExecutionStatus asyncExecCommand(String command, String[] parameters, int waitTime) {
        BatchExecutionStatus batchExecutionStatus = null;

        try {
            // Logs the full command with its parameters appended, or the bare command when there
            // are none.
            logger.info("command : {}", parameters == null ? command : command + " " + arrayToString(parameters));
            CommandLine commandLine = buildCommandLine(command, parameters);
            DefaultExecutor defaultExecutor = new DefaultExecutor();
            DefaultExecuteResultHandler defaultExecuteResultHandler = new DefaultExecuteResultHandler();
            // Starts the process without blocking; the result handler records the exit value or
            // failure when the process ends.
            defaultExecutor.execute(commandLine, defaultExecuteResultHandler);

            // A wait time below 1 is passed on as a zero timeout instead of a negative value.
            if(waitTime < 1) {
                defaultExecuteResultHandler.waitFor(0);
            } else {
                defaultExecuteResultHandler.waitFor(waitTime);

            }

            // If the process finished within the wait, exit 0 maps to COMPLETED and any other exit
            // value to FAILED_JOB_EXEC carrying that value; an unfinished process is reported as
            // EXECUTING and keeps running.
            if(defaultExecuteResultHandler.hasResult()) {
                int exitVal = defaultExecuteResultHandler.getExitValue();

                if(exitVal == 0) {
                    batchExecutionStatus = BatchExecutionStatus.COMPLETED;
                } else {
                    batchExecutionStatus = new BatchExecutionStatus(BatchExecutionStatus.FAILED_JOB_EXEC.getCode(), "Exit Value : " + exitVal);
                }

            } else {
                batchExecutionStatus = BatchExecutionStatus.EXECUTING;
            }
        } catch(Exception e) {
            logger.error(e.getMessage(), e);

            // Any exception while parsing or launching becomes a FAILED_JOB_EXEC status carrying
            // the exception message instead of propagating.
            batchExecutionStatus = new BatchExecutionStatus(BatchExecutionStatus.FAILED_JOB_EXEC.getCode(), e.getMessage());

        } finally {
            // Ensures the method never returns null; UNKNOWN is the fallback when no branch set a
            // status.
            if(batchExecutionStatus == null) {
                batchExecutionStatus = BatchExecutionStatus.UNKNOWN;
            }
        }

        return batchExecutionStatus;

    }

    public static BatchExecutionStatus syncExecCommnad(String[] command) {
        return syncExecCommnad(arrayToString(command));
    }

    public static BatchExecutionStatus syncExecCommnad(String[] command, String[] parameters) {
        return syncExecCommnad(arrayToString(command), parameters);
    }

    public static BatchExecutionStatus syncExecCommnad(String command) {
        return syncExecCommnad(command, null);
    }

    private static BatchExecutionStatus syncExecCommnad(String command, String[] parameters) {
        BatchExecutionStatus batchExecutionStatus = null;

        try {
            CommandLine commandLine = buildCommandLine(command, parameters);
            DefaultExecutor defaultExecutor = new DefaultExecutor();
            // Blocks the calling thread until the process exits; no timeout is applied here.
            int exitVal = defaultExecutor.execute(commandLine);

            if(exitVal == 0) {
                batchExecutionStatus = BatchExecutionStatus.COMPLETED;
            } else {
                batchExecutionStatus = new BatchExecutionStatus(BatchExecutionStatus.FAILED_JOB_EXEC.getCode(), "Exit Value : " + exitVal);
            }

        } catch(Exception e) {
            logger.error(e.getMessage(), e);
            batchExecutionStatus = new BatchExecutionStatus(BatchExecutionStatus.FAILED_JOB_EXEC.getCode(), e.getMessage());
        } finally {
            if(batchExecutionStatus == null) {
                batchExecutionStatus = BatchExecutionStatus.UNKNOWN;
            }
        }

        return batchExecutionStatus;

    }

 
    /**
     * java option 으로 부여된 property 를 -D 형식의 문자열로 반환
     * @return
     */
    @Deprecated
    public static String getSystemProperties(){

        StringBuilder sb = new StringBuilder();
        for (Object key : System.getProperties().keySet()) {
            String strKey = (String)key;
            // Skips keys under the listed JVM and platform prefixes and emits the rest as
            // "-Dkey=value " with a trailing space, e.g. a property app.mode=test yields
            // "-Dapp.mode=test ".
            if(!strKey.startsWith("java.") && !strKey.startsWith("line.") && !strKey.startsWith("sun.") && !strKey.startsWith("ibm.") && !strKey.startsWith("os.") && !strKey.startsWith("path.") && !strKey.startsWith("user.") && !strKey.startsWith("file.") ){
                sb.append("-D");
                sb.append(strKey);
                sb.append("=");
                sb.append(System.getProperty(strKey));
                sb.append(" ");
            }
        }

        return sb.toString();
    }    
}
