/*
 * Receives files pushed by the client side. A listener accepts one connection at a time on the
 * configured port, reads a UTF file name, and writes the remaining bytes into the daemon's
 * download directory until the sender closes the socket. The accept loop runs until
 * BatchDaemonProcess reports pre-stop and then closes the server socket. stopFileServer can also
 * be called from elsewhere to close that socket and mark the resulting accept failure as expected.
 */
package bxm.batch.daemon.file;

import bxm.batch.daemon.control.BatchDaemonProcess;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonFileServer implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(DaemonFileServer.class);

    private int serverPort;

    private ServerSocket serverSocket;

    /**
     * Set by stopFileServer so the IOException from a closed accept is not treated as an error.
     */
    private boolean isStop = false;

    public DaemonFileServer(int port) {
        this.serverPort = port;
    }

    @Override
    public void run() {

        try {
            // A bind failure ends run with a RuntimeException before any connection is accepted,
            // and the original IOException is not attached.
            this.serverSocket  = new ServerSocket(serverPort);
        } catch (IOException e) {
            throw new RuntimeException(String.format("ServerSocket creation failed. port:[%d]", serverPort));
        }

        // The pre-stop flag is checked only between connections, since accept blocks until a
        // client arrives or the socket is closed.
        while (!BatchDaemonProcess.isPreStop()) {
            Socket clientSocket;
            try {
                clientSocket = serverSocket.accept();
                // Each client is handled synchronously on this thread
                new Runnable() {
                    @Override
                    public void run() {
                        // Transfer errors are logged here, so one failed upload does not end the
                        // accept loop.
                        try {
                            receiveFile(clientSocket);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }.run();
            } catch (IOException e) {
                // An accept failure after stopFileServer is expected; any other ends the server
                // thread.
                if (!isStop) {
                    throw new RuntimeException("Error. Accepting client connection." + e.getMessage(), e);
                }
            }
        }

        stopFileServer();
    }

    public void stopFileServer() {
        this.isStop = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reads until end of stream, so it relies on the sender closing its side; an existing file
     * with the same name is overwritten.
     */
    private void receiveFile(Socket clientSocket) {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        InetSocketAddress inetSocketAddress = null;
        try {
            inetSocketAddress = (InetSocketAddress) clientSocket.getRemoteSocketAddress();
            int clientPort = inetSocketAddress.getPort();

            inputStream = clientSocket.getInputStream();
            dataInputStream = new DataInputStream(inputStream);

            // Must match the client's writeUTF header, which comes before the raw file bytes.
            String fileName = dataInputStream.readUTF();
            logger.info("Connection client info : IP Address[{}], Port[{}], File Name[{}]", inetSocketAddress.getAddress().getHostAddress(), clientPort, fileName);

            // Only the file name is kept, so the file lands in this receiver's download directory.
            File writeFile = new File(BatchDaemonProcess.getDownloadDirectory(), new File(fileName).getName());
            fileOutputStream = new FileOutputStream(writeFile);
            byte [] buffer = new byte[DaemonFileConstans.transferBuffSize];
            int readBytes;

            while ((readBytes = dataInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, readBytes);
            }

            logger.info("File downlod completed : IP Address[{}], Port[{}], File Name[{}]", inetSocketAddress.getAddress().getHostAddress(), clientPort, fileName);
        } catch (Throwable th) {
            throw new RuntimeException(th.getMessage(), th);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }

            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
            }

            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (Exception e) {
            }

        }
    }
}
