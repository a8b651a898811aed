package tenx.nprep.core;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.zookeeper.server.embedded.ExitHandler;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;

import tenx.common.utils.config.AppConfig;
import tenx.nprep.core.json.LksDataJson;
import tenx.nprep.core.json.LksUriJson;
import tenx.nprep.core.queues.BasicQueue;
import tenx.nprep.core.zookeeper.LksGate;

/**
 * What the tests share: an embedded ZooKeeper, a copy of the settings pointing at it, the MariaDB
 * schema, and queue and step JSON built with fresh ids.
 */
public final class TestSupport {
	public static final String APP = "nprep";
	/**
	 * Stays null until init() builds the server; afterwards it is the only sign that init()
	 * already ran.
	 */
	private static ZooKeeperServerEmbedded _zk;

	private TestSupport() {
	}

	/**
	 * Synchronized so that tests on several threads start a single server and load the schema
	 * once.
	 */
	public static synchronized void init() throws Exception {
		if (_zk != null)
			return;
		int port;
		// Binding port 0 makes the OS choose a free port; the socket is closed again so ZooKeeper
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path dir = Files.createTempDirectory("nprep-test");
		Files.createDirectories(dir.resolve("zk"));
		Properties zkConf = new Properties();
		zkConf.setProperty("clientPort", String.valueOf(port));
		zkConf.setProperty("clientPortAddress", "127.0.0.1");
		// LOG_ONLY makes the server log its exit requests instead of ending the test JVM.
		_zk = ZooKeeperServerEmbedded.builder().baseDir(dir.resolve("zk")).configuration(zkConf)
				.exitHandler(ExitHandler.LOG_ONLY).build();
		_zk.start();
		String settings = new String(Files.readAllBytes(Paths.get("conf/nprep.properties")), StandardCharsets.UTF_8)
				.replaceAll("(?m)^common\\.zk\\.hosts=.*$", "common.zk.hosts=127.0.0.1:" + port);
		Path conf = dir.resolve("nprep.properties");
		Files.write(conf, settings.getBytes(StandardCharsets.UTF_8));
		System.setProperty(AppConfig.CONFIG_PROPERTY, conf.toString());
		// allowMultiQueries=true lets the whole schema script run in one execute() call; this
		// needs a server with database test and user root with an empty password.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?allowMultiQueries=true", "root", "");
				Statement st = c.createStatement()) {
			st.execute(new String(Files.readAllBytes(Paths.get("conf/schema-mysql.sql")), StandardCharsets.UTF_8));
		}
		new File("/tenx/working").mkdirs();
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Each call gets a new random specific-step-id.
	 */
	public static String step(String stepName, String version, String bodyJson) {
		return step(uuid(), stepName, version, bodyJson);
	}

	/**
	 * Values are pasted in without JSON escaping, so they must hold no quotes or backslashes;
	 * bodyJson is extra members without braces, such as "\"a\":1", and null or empty adds nothing.
	 */
	public static String step(String stepId, String stepName, String version, String bodyJson) {
		return "{\"template-step-id\":\"t-" + stepName + "\",\"template-step-name\":\"" + stepName
				+ "\",\"specific-step-id\":\"" + stepId + "\",\"specific-step-name\":\"" + stepName
				+ "\",\"metaInfo\":{\"stepName\":\"" + stepName + "\",\"stepVersion\":\"" + version
				+ "\",\"outputTypes\":[],\"producesOutput\":true}"
				+ (bodyJson == null || bodyJson.isEmpty() ? "" : "," + bodyJson) + "}";
	}

	/**
	 * Fresh instance, group and job ids on each call keep runs from sharing LKS data; with no
	 * steps the JSON gets "steps":[].
	 */
	public static String queue(boolean transacted, String... steps) {
		return "{\"type\":\"queue\",\"instance-id\":\"" + uuid() + "\",\"group-id\":\"" + uuid()
				+ "\",\"group-name\":\"test workflow\",\"job-id\":\"" + uuid()
				+ "\",\"job-name\":\"test queue\",\"client\":\"acme\",\"project\":\"tests\",\"transacted\":"
				+ transacted + ",\"steps\":[" + String.join(",", steps) + "]}";
	}

	/** Runs the queue; true when it finished and wrote a new lastFinishTimestamp. */
	public static boolean run(String queueJson) throws Exception {
		init();
		LksUriJson uri = new LksUriJson(queueJson, APP);
		// Read before execute() so that a timestamp left by an earlier run is not taken as
		// success.
		String before = finishTimestamp(uri);
		new BasicQueue(queueJson, APP).execute();
		String after = finishTimestamp(uri);
		return after != null && !after.equals(before);
	}

	private static String finishTimestamp(LksUriJson uri) throws Exception {
		LksDataJson l = lks(uri);
		// asText(null) turns a missing global or lastfinishtimestamp node into null, the same as
		// an empty LKS.
		return l.OriginalWasEmtpy() ? null : l.asObject().path("global").path("lastfinishtimestamp").asText(null);
	}

	public static LksDataJson lks(String groupId, String jobId) throws Exception {
		return lks(new LksUriJson("{\"type\":\"lksuri\",\"group-id\":\"" + groupId + "\",\"job-id\":\"" + jobId + "\"}", APP));
	}

	private static LksDataJson lks(LksUriJson uri) throws Exception {
		init();
		// The gate is closed in the finally block even when read() throws.
		LksGate gate = new LksGate(uri, null, APP);
		try {
			return gate.read();
		} finally {
			gate.close();
		}
	}

	public static Connection mysql() throws Exception {
		init();
		// Each call opens a new connection that the caller must close.
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?allowMultiQueries=true", "root", "");
	}

	/** MariaDB sessions whose current database is db, once closed ones had up to 5 s to end. */
	public static int sessions(String db) throws Exception {
		int n = 0;
		// Polls at most 50 times with 100 ms between tries, about 5 s; break skips the sleep, and
		// the last count is returned when it never reaches 0.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			try (Connection c = mysql(); PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = ?")) {
				ps.setString(1, db);
				ResultSet rs = ps.executeQuery();
				rs.next();
				n = rs.getInt(1);
			}
			if (n == 0)
				break;
		}
		return n;
	}

	/** A value for a step JSON field ending in .xkcd, as the README's openssl line makes it. */
	public static String encrypt(String plain) throws Exception {
		init();
		// The hex setting must decode to 16, 24 or 32 bytes; PKCS5 padding rounds up to 16-byte
		// blocks, so 5 bytes of text give 16 bytes and 24 Base64 characters.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decodeHex(AppConfig.getString("common.crypto.key")), "AES"));
		return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}
}
