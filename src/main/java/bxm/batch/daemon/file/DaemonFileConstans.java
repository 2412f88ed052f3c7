package bxm.batch.daemon.file;

public class DaemonFileConstans {

    /** 송/수신 버퍼 사이즈 */
    protected final static int transferBuffSize = 8 * 1024;

    /* 파일 전송할 URL Key */
    public static final String TRANSFER_URL_KEY = "url";

    /* 파일 전송할 Port Key */
    public static final String TRANSFER_PORT_KEY = "port";

    /* 파일다운로드 디렉토리 Key */
    public static final String TRANSFER_DOWNDIR_KEY = "downdir";

    public static final String TRANSDER_DOWNDIR_PROP = "daemon.file.downdir";

}
