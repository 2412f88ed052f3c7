/*
 * Supplies JDBC connections for the batch daemon from one process-wide DBCP pool. getInstance
 * picks the connection settings once and stores them in a single shared instance. They come from
 * the loaded instance configuration or, when none exists, from a datasource.properties resource.
 * getConnection builds the pool lazily from those settings on its first call and hands out pooled
 * connections afterwards. All state is static, so the first settings registered stay in force for
 * the life of the class.
 */
package bxm.batch.daemon.datasource;

import bxm.Main;
import bxm.PasswordContainer;
import bxm.batch.daemon.config.BxmInstanceConfigMng;
import bxm.common.instance.config.DatasourceType;
import bxm.common.instance.config.JdbcDataSourceType;
import bxm.common.util.Assert;
import bxm.common.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TP, Batch DB와의 Connection 생성을 위한 Singleton객체 
 */
public class DaemonDataSource {

	private static Logger logger = LoggerFactory.getLogger(DaemonDataSource.class);
	private static DaemonDataSource daemonDataSource;
	private static BasicDataSource basicDataSource;
	private DatasourceType datasourceType;

	private static final int DEFAULT_MAX_ACTIVE = 5;
	private static final int DEFAULT_MAX_IDLE = 1;
	private static final String MAX_ACTIVE_PROP_NAME = "db.max.active";
	private static final String MAX_IDLE_PROP_NAME = "db.max.idle";
	/**
	 * Pool limits, overridden at class load by the static block; for example -Ddb.max.active=10
	 * allows up to 10 active connections, while leaving it unset keeps 5.
	 */
	private static int maxActive = DEFAULT_MAX_ACTIVE;
	private static int maxIdle = DEFAULT_MAX_IDLE;

	static {
		// An unset or empty property keeps the default; a non-numeric value makes Integer.parseInt
		// throw and class initialization fail.
		maxActive = StringUtils.isEmpty(System.getProperty(MAX_ACTIVE_PROP_NAME)) ? DEFAULT_MAX_ACTIVE
				: Integer.parseInt(System.getProperty(MAX_ACTIVE_PROP_NAME));
		maxIdle = StringUtils.isEmpty(System
				.getProperty(MAX_IDLE_PROP_NAME)) ? DEFAULT_MAX_IDLE
				: Integer.parseInt(System
						.getProperty(MAX_IDLE_PROP_NAME));
	}

	/**
	 * DaemonDataSource 인스턴스 생성
	 * @param datasourceType
	 * @return
	 */
	public static DaemonDataSource getInstance(DatasourceType datasourceType) {

		Assert.notNull(datasourceType, "datasourceType can not be null");

		// Only the first call creates the singleton, so the type passed on any later call is
		// ignored and the first one stays in use.
		synchronized(DaemonDataSource.class) {
			if(daemonDataSource == null) {
				daemonDataSource = new DaemonDataSource();
				daemonDataSource.setDatasourceType(datasourceType);
			}
		}

		return daemonDataSource;
	}

	public static DaemonDataSource getInstance() {

		// Without a loaded instance configuration, settings come from datasource.properties: a
		// plain password wins, otherwise the enc-password entry is decrypted. The type is built on
		// every call but reaches the singleton only if none exists yet.
		if(BxmInstanceConfigMng.existConfig()) {
			getInstance(BxmInstanceConfigMng.getBxmInstance().getEnvironment().getDatasource());
		} else {
			DatasourceType datasourceType = null;
			try {
				Properties properties = getDataSourceProperty();
				datasourceType = new DatasourceType();
				JdbcDataSourceType jdbcDataSourceType = new JdbcDataSourceType();
				
				jdbcDataSourceType.setDriverClassname(properties.getProperty("dirver-classname"));
				jdbcDataSourceType.setUri(properties.getProperty("uri"));
				jdbcDataSourceType.setUsername(properties.getProperty("username"));
				
				String passwd = properties.getProperty("password");
				if(StringUtils.isEmpty(passwd)) {
					String encPassword = Main.Encrypt.decrypt(properties.getProperty("enc-password"));
					jdbcDataSourceType.setPassword(encPassword);
				}
				else {
					jdbcDataSourceType.setPassword(passwd);
				}
				
				datasourceType.setJdbcDatasource(jdbcDataSourceType);
			}
			catch(IOException e) {
				// I/O failures while reading the resource surface as unchecked exceptions.
				throw new RuntimeException(e.getMessage(), e);
			}
			
			getInstance(datasourceType);
		}
		
		return daemonDataSource;
	}

	/**
	 * 인스턴스 생성을 위한 생성자
	 */
	private DaemonDataSource() {	
	}

	/**
	 * DB와의 Connection을 생성하고 반환 
	 * @return
	 * @throws SQLException 
	 */
	public Connection getConnection() throws SQLException {

		Connection connection = null;
		
		// The pool is built once, on first use, from the singleton's settings; the class lock makes
		// concurrent first calls build one pool. Later changes to the pool properties are not applied.
		synchronized(DaemonDataSource.class) {
			if(basicDataSource == null) {
				basicDataSource = new BasicDataSource();
				basicDataSource.setUrl(getInstance().datasourceType.getJdbcDatasource().getUri());
				basicDataSource.setDriverClassName(getInstance().datasourceType.getJdbcDatasource().getDriverClassname());
				basicDataSource.setUsername(getInstance().datasourceType.getJdbcDatasource().getUsername());

				String password = null;

				// An encrypted password, when it has text, takes priority and is decrypted with
				// PasswordContainer's custom decryption; otherwise the plain password is used as
				// is.
				if(StringUtils.hasText(getInstance().datasourceType.getJdbcDatasource().getEncPassword())) {	
					password = PasswordContainer.getCustomPasswordDecryption()
											.decrypt(getInstance().datasourceType.getJdbcDatasource().getEncPassword());
				} else {
					password = getInstance().datasourceType.getJdbcDatasource().getPassword();
				}

				basicDataSource.setPassword(password);
				// The pool opens with one connection, grows up to maxActive and keeps at most
				// maxIdle idle.
				basicDataSource.setInitialSize(1);
				basicDataSource.setMaxActive(maxActive);
				basicDataSource.setMaxIdle(maxIdle);
			}
		}

		try {
			connection = basicDataSource.getConnection();
		} catch (SQLException e) {
			// Failures are logged here and rethrown unchanged to the caller.
			logger.error(e.getMessage(),e);
			throw e;
		}

		return connection;
	}

	/**
	 * DB연결 타입 셋팅
	 * @param datasourceType
	 */
	private void setDatasourceType(DatasourceType datasourceType) {
		this.datasourceType = datasourceType;
	}
	
	/**
	 * datasource.properties 파일에서 설정값을 읽는다.
	 * @return
	 * @throws IOException
	 */
	private static Properties getDataSourceProperty() throws IOException {
		Properties properties = null;
		// The resource is looked up through the thread context class loader, so it must be on that
		// loader's classpath.
		InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("datasource.properties"); 
		if(inputStream != null) {
			properties = new Properties();
			try {
				properties.load(inputStream);
			} finally {
				// Closed in finally so the stream is released even if load throws.
				inputStream.close();
			}
		}
		
		// A missing resource is reported as an unchecked exception rather than returning null.
		if(properties == null) {
			throw new RuntimeException("properties is null. \"datasource.properties\" file not found.");
		}
		
		return properties;
	}

}
