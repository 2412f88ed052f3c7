/*
 * Sends log files from this host to a receiving file server over a plain socket, and reads log
 * slices for callers that poll. The two download methods look up the receiver's host, port and
 * download directory for a node, open the socket and hand it to sendLogFile. sendLogFile writes
 * the target path with writeUTF, streams the file's bytes, then closes the socket, and the
 * receiver reads until that close. downloadLogFile can instead run the send on a new thread that
 * tails the file. readLogFile needs no socket: a caller passes each result's lastFilePoint back to
 * continue where the last call stopped.
 */
package bxm.batch.daemon.file;

import bxm.batch.daemon.datasource.ManageBatchDaemonInfo;
import bxm.batch.daemon.jmx.LogTransferDTO;
import bxm.batch.daemon.utils.BatchFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonFileClient {
    private final static Logger logger = LoggerFactory.getLogger(DaemonFileClient.class);

    /**
     * When realTime is false this blocks until the whole file is sent; when true it returns after
     * about half a second while a background thread keeps tailing. Failures while looking up
     * transfer info or connecting are logged and rethrown as RuntimeException, but a failure in
     * the background sender is only logged.
     */
    public static String downloadLogFile(final String nodeName,  final String fileName, boolean realTime) {
        final String downloadFile;
        int port;
        String receiverServer;
        final Socket socket;

        try {
            final Map<String, String> transferInfos = ManageBatchDaemonInfo.getFileTransferInfo(nodeName);
            final String downloadDir = transferInfos.get(DaemonFileConstans.TRANSFER_DOWNDIR_KEY);
            String downFileName = downloadDir + BatchFileUtils.dirSeparator + new File(fileName).getName();
            // A millisecond suffix gives each tail its own name on the receiver, e.g. app.log
            // becomes app.log.<millis>.
            if (realTime) {
                downFileName += "." + System.currentTimeMillis();
            }
            // Copied into a final local so the anonymous thread below can use it, since
            // downFileName is reassigned above.
            downloadFile = downFileName;
            receiverServer = transferInfos.get(DaemonFileConstans.TRANSFER_URL_KEY);
            // A missing port entry makes parseInt throw, which lands in the catch below.
            port = Integer.parseInt(transferInfos.get(DaemonFileConstans.TRANSFER_PORT_KEY));
            socket = new Socket(receiverServer, port);

        } catch (Throwable th) {
            logger.error(th.getMessage(), th);
            throw new RuntimeException(th.getMessage(), th);
        }

        if (realTime) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendLogFile(socket, nodeName, fileName, downloadFile, realTime);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }).start();

            // Gives the sender thread a short head start; it does not wait for any data, and an
            // interrupt is ignored.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        } else {
            sendLogFile(socket, nodeName, fileName, downloadFile, realTime);
        }
        return downloadFile;
    }

    /**
     * Sends the whole file once, with no timestamp suffix and no tailing, and blocks until done;
     * unlike downloadLogFile, connection failures are rethrown without being logged.
     */
    public static String downloadRealTimeLogFile(final String nodeName,  final String fileName) {
        String downloadFile = null;
        int port;
        String receiverServer;
        Socket socket = null;

        try {
            final Map<String, String> transferInfos = ManageBatchDaemonInfo.getFileTransferInfo(nodeName);
            final String downloadDir = transferInfos.get(DaemonFileConstans.TRANSFER_DOWNDIR_KEY);
            downloadFile = downloadDir + BatchFileUtils.dirSeparator + new File(fileName).getName();
            receiverServer = transferInfos.get(DaemonFileConstans.TRANSFER_URL_KEY);
            port = Integer.parseInt(transferInfos.get(DaemonFileConstans.TRANSFER_PORT_KEY));
            socket = new Socket(receiverServer, port);

        } catch (Throwable th) {
            throw new RuntimeException(th.getMessage(), th);
        }

        sendLogFile(socket, nodeName, fileName, downloadFile, false);

        return downloadFile;
    }


    /**
     * Returns the number of file bytes written after the name header. The finally block closes the
     * socket on success or failure, and that close is what tells the receiver the file has ended.
     */
    private static long sendLogFile(final Socket socket, final String nodeName, final String fileName, final String downloadFileName, boolean realTime) {
        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;

        long totalReadBytes = 0;
        File sendFile = new File(fileName);
        // Used only for the start log line; tail mode measures the length again when it skips.
        long fileSize = sendFile.length();

        try {
            logger.info("Download log file : [{}], file size: [{}]. Transfer started." , sendFile, fileSize);

            fileInputStream = new FileInputStream(sendFile);
            outputStream = socket.getOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);
            // The receiver reads this name with readUTF before any file bytes, so the header must
            // come first.
            dataOutputStream.writeUTF(downloadFileName);
            dataOutputStream.flush();

            byte[] buffer = new byte[DaemonFileConstans.transferBuffSize];
            int readBytes;
            if (realTime) {
                // Tail mode: start at the current end and stop after 60 idle seconds
                fileInputStream.skip(sendFile.length());
                int count = 0;
                while (true) {
                    readBytes = fileInputStream.read(buffer);

                    if (readBytes > 0) {
                        dataOutputStream.write(buffer, 0, readBytes);
                        totalReadBytes += readBytes;
                        // Any data resets the idle counter, so only 60 consecutive empty reads end
                        // the tail.
                        count = 0;
                    }
                    else {
                        count++;
                        Thread.sleep(1000L);
                    }

                    if (count == 60) {
                        break;
                    }
                }
            } else {
                // Copies up to the end of file; bytes appended after the last read are not sent.
                while ((readBytes = fileInputStream.read(buffer)) > 0) {
                    dataOutputStream.write(buffer, 0, readBytes);
                    totalReadBytes += readBytes;
                }
            }

            logger.info("File Name : {}, totalReadBytes : {}", downloadFileName, totalReadBytes);
        } catch (Throwable th) {
            throw new RuntimeException(th.getMessage(), th);
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            } catch (Exception e) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
            // Closing the socket ends the receiver's read loop, which then closes its output file.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return totalReadBytes;
    }

    /**
     * Returns up to fileReadSize chunks of 1024 bytes starting at readPoint, decoded with the
     * platform default charset. Example: a 5000-byte file with firstYn true starts at 3976; with
     * fileReadSize 3 the first read gets 1024 bytes and the second hits end of file, so the result
     * holds 1024 bytes and lastFilePoint 5000. Passing 5000 back later returns fileReadYn false
     * until the file grows.
     */
    public static LogTransferDTO readLogFile(final String fileName, boolean firstYn, long readFilePoint, int fileReadSize) {
        LogTransferDTO logTransferDTO = new LogTransferDTO();
        File readFile = new File(fileName);
        long readPoint = 0;

        if (firstYn) {
            // A first call shows only the last 1024 bytes, or the whole file if it is shorter.
            readPoint = Math.max(0L, readFile.length() - 1024);
        } else {
            readPoint = readFilePoint;
        }

        // Also covers a missing file, whose length is 0. lastFilePoint is set to the current
        // length, so if the file shrank the next call starts at its new end.
        if (readPoint >= readFile.length()) {
            logTransferDTO.setFileReadYn(false);
            logTransferDTO.setLastFilePoint(readFile.length());
            return logTransferDTO;
        }

        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(readFile, "r");

            randomAccessFile.seek(readPoint);

            byte [] readData = null;
            int result = 0;
            // Bytes are decoded once at the end, so a character split between chunks stays whole.
            ByteArrayOutputStream readContent = new ByteArrayOutputStream();
            // A fileReadSize of 0 or less skips the loop and returns empty content with fileReadYn
            // true and lastFilePoint equal to readPoint.
            for (int index = 0; index < fileReadSize; index++) {
                readData = new byte[1024];
                result = randomAccessFile.read(readData);

                if (result == -1) {
                    break;
                }

                // Only the bytes actually read; a short chunk leaves the rest of the buffer unused.
                readContent.write(readData, 0, result);
            }

            logTransferDTO.setFileReadYn(true);
            logTransferDTO.setLogContent(readContent.toString());
            // The pointer after the last read is the offset a caller should pass next.
            logTransferDTO.setLastFilePoint(randomAccessFile.getFilePointer());
        } catch (Throwable th) {
            logger.error(th.getMessage(), th);
            throw new RuntimeException(th.getMessage(), th);
        } finally {
            try {
                randomAccessFile.close();
            } catch (Exception e) {
            }
        }

        return logTransferDTO;
    }


    /**
     * Polls a local file one 1024-byte chunk at a time from offset 0, printing each new offset,
     * until a call finds nothing left to read.
     */
    public static void main(String[] args) {
        LogTransferDTO logTransferDTO = new LogTransferDTO();
        while (true) {
            logTransferDTO =  DaemonFileClient.readLogFile("E:\\temp\\temp\\filetest2.txt", false,  logTransferDTO.getLastFilePoint(), 1);
            if (!logTransferDTO.isFileReadYn()) {
                break;
            }
            System.out.println(logTransferDTO.getLastFilePoint());
        }
    }
}
