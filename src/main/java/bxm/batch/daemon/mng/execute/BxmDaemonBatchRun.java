/*
 * Starts a daemon batch by launching a shell script as a separate operating system process,
 * passing the application name and daemon job id as arguments. The script path comes from the
 * START_SHELL_FILE environment variable when it has text, otherwise from the
 * BAT_HOME/shl/startDaemonBatch.sh path built at class load.
 */
package bxm.batch.daemon.mng.execute;

import bxm.batch.daemon.utils.BatchFileUtils;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BxmDaemonBatchRun
{
	private static Logger logger = LoggerFactory.getLogger(BxmDaemonBatchRun.class);
	private static final String ENV_BAT_HOME = "BAT_HOME";
	private static final String SHELL_DIR_NAME = "shl";
	private static final String START_SHELL_NAME = "startDaemonBatch.sh";
	private static final String START_SHELL_FILE = "START_SHELL_FILE";
	private static String batDir = System.getenv(ENV_BAT_HOME);
	/**
	 * Built once when the class loads, e.g. BAT_HOME=/app with a "/" separator gives /app/shl.
	 */
	private static String batShlDir = System.getenv(ENV_BAT_HOME)+BatchFileUtils.dirSeparator+SHELL_DIR_NAME;
	/**
	 * Script path, application name and job id joined by single spaces; exec(String) splits on
	 * whitespace, so none of them may contain spaces.
	 */
	private static String DAEMON_BATCH_EXEC_COMMAND = "%s %s %s";
	
	/**
	 * 배치실행 가능 여부 (현재는 항상 true)
	 * 
	 * @return 성공 : true / 실패 : false 
	 */
	public static boolean runValidationCheck() {
		return true;
	}
	
	/**
	 * 데몬배치 실행
	 * 
	 * @param applicationName
	 * @param daemonJobId
	 * @return 성공 : true / 실패 : false 
	 */
	public static boolean runDaemonBatch(String applicationName, String daemonJobId) {
		Assert.notNull(applicationName, "Application Name can not be null or empry");
		Assert.notNull(daemonJobId, "Daemon Job Id can not be null or empry");

		boolean isNormalExecution = true;
		String startShell = null;
		
		if(StringUtils.hasText(System.getenv(START_SHELL_FILE))) {
			startShell = System.getenv(START_SHELL_FILE);
		}
		else {
			startShell = batShlDir+BatchFileUtils.dirSeparator+START_SHELL_NAME;
		}
		
		try {
			// exec returns once the process is launched without waiting for it, so true means only
			// that the launch succeeded.
			Runtime.getRuntime().exec(String.format(DAEMON_BATCH_EXEC_COMMAND, startShell, applicationName, daemonJobId));
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			isNormalExecution = false;
		}
		
		return isNormalExecution;
	}
}
