/*
 * Runs delivery steps end to end: a queue first runs a MySQL-to-CSV step, and its two output files
 * are then mailed to an in-process GreenMail SMTP server or uploaded to an in-process Apache
 * FtpServer. setUp builds the shared fixtures once, and every test reuses them: the h7_orders
 * table, the CSV step JSON with its id, the mail server, and the FTP server with one user. Tests
 * that count mail reset the inbox first. The helpers mailStep, ftpStep and upload build the JSON
 * for the later steps. Failure cases assert that TestSupport.run returns false.
 */
package tenx.nprep.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import tenx.common.utils.config.AppConfig;

/**
 * Mail (GreenMail on the configured SMTP host and port) and FTP (Apache FtpServer in-process). The S3 stand-in is run
 * through a queue by AuditEmrPigStepsTest (AuditDataAggregator's upload-to-s3 action).
 */
public class DeliveryStepsTest {

	private static Path dir;
	private static Path ftpHome;
	private static int ftpPort;
	private static String csvStepId;
	private static String csvStep;
	private static GreenMail mail;
	private static FtpServer ftp;

	@BeforeAll
	static void setUp() throws Exception {
		// Runs before the other TestSupport calls and the AppConfig lookups below.
		TestSupport.init();
		dir = Files.createTempDirectory("h7-delivery");
		try (Connection c = TestSupport.mysql(); Statement st = c.createStatement()) {
			// Dropping the table first means a rerun against the same database starts from the two
			// rows the CSV assertions expect.
			st.execute("DROP TABLE IF EXISTS h7_orders");
			st.execute("CREATE TABLE h7_orders (id INT, item VARCHAR(20))");
			st.execute("INSERT INTO h7_orders VALUES (1,'pen'),(2,'ink')");
		}
		// The id is kept so that later steps can point at this step's CSV output through
		// attachFilesFrom or uploadFilesFrom.
		csvStepId = TestSupport.uuid();
		// The two actions write orders.csv and count.csv into the temp dir; for example, count.csv
		// holds the header n and the value 2.
		csvStep = TestSupport.step(csvStepId, "MySqlQueryToCSVFile", "1", "\"connectionInfo\":{\"from\":{\"hostname\":\"127.0.0.1\",\"port\":3306,"
				+ "\"databaseName\":\"test\",\"user\":\"nprep\",\"password.xkcd\":\"" + TestSupport.encrypt("nprep") + "\"},\"to\":{\"actions\":["
				+ "{\"sourceSql\":\"SELECT id, item FROM h7_orders ORDER BY id\",\"outputCSVFile\":\"" + dir + "/orders.csv\"},"
				+ "{\"sourceSql\":\"SELECT COUNT(*) AS n FROM h7_orders\",\"outputCSVFile\":\"" + dir + "/count.csv\"}]}}");

		// GreenMail listens on the mail host and port from config, so the mail step reaches it
		// without extra settings.
		mail = new GreenMail(new ServerSetup(AppConfig.getInt("common.utils.mail.port"), AppConfig.getString("common.utils.mail.host"), "smtp"));
		mail.start();

		// Creates dir/ftp/in and keeps dir/ftp as the FTP home, so the remote path /in maps to
		// ftpHome/in.
		ftpHome = Files.createDirectories(dir.resolve("ftp/in")).getParent();
		// Binding to port 0 lets the OS pick a free port; the socket is closed again so that
		// FtpServer can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			ftpPort = s.getLocalPort();
		}
		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveExternalAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		server.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// With the clear-text encryptor, the password "parcel" set below is compared as written.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		server.setUserManager(users.createUserManager());
		BaseUser user = new BaseUser();
		user.setName("courier");
		user.setPassword("parcel");
		user.setHomeDirectory(ftpHome.toString());
		// Grants write access, which storing files into /in needs.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		server.getUserManager().save(user);
		ftp = server.createServer();
		ftp.start();
	}

	@AfterAll
	static void tearDown() {
		mail.stop();
		ftp.stop();
	}

	/**
	 * Builds a mail step to two recipients with an empty cc and High priority; extra is spliced in
	 * before the closing brace, so it must begin with a comma.
	 */
	private static String mailStep(String extra) {
		return TestSupport.step("SendAnEmailWithAttachment", "1", "\"connectionInfo\":{\"to\":\"a@localhost, b@localhost\",\"cc\":\"\","
				+ "\"subject\":\"orders\",\"message\":\"<p>Attached</p>\",\"priority\":\"High\"" + extra + "}");
	}

	/**
	 * The password is encrypted before it is embedded. Both upload actions take the CSV step's
	 * files, so each source file is stored twice under two names.
	 */
	private static String ftpStep(String password, String protocol) throws Exception {
		return TestSupport.step("FTPStep", "1", "\"connectionInfo\":{\"host\":\"127.0.0.1\",\"port\":" + ftpPort + ",\"user\":\"courier\","
				+ "\"password.xkcd\":\"" + TestSupport.encrypt(password) + "\",\"connectionTimeoutMilliseconds\":5000,\"protocol\":\"" + protocol
				+ "\"},\"actions\":[" + upload("###SRC_FILE_BASE_NAME###-sent.###SRC_FILE_EXTENSION###") + "," + upload("old-###SRC_FILE_NAME###") + "]");
	}

	/**
	 * The placeholders rename each file; for orders.csv,
	 * "###SRC_FILE_BASE_NAME###-sent.###SRC_FILE_EXTENSION###" gives orders-sent.csv and
	 * "old-###SRC_FILE_NAME###" gives old-orders.csv. The source field is left empty.
	 */
	private static String upload(String format) {
		return "{\"type\":\"upload\",\"from\":{\"uploadFilesFrom\":\"" + csvStepId + "\",\"stepOutputType\":\"CSVFiles\",\"source\":\"\"},"
				+ "\"to\":{\"destination\":\"/in\",\"destinationFileFormat\":\"" + format + "\"}}";
	}

	@Test
	void csvFilesOfAnEarlierStepMailedAsAttachments() throws Exception {
		mail.reset();
		assertTrue(TestSupport.run(TestSupport.queue(false, csvStep,
				mailStep(",\"attachFilesFrom\":\"" + csvStepId + "\",\"attachFilesType\":\"CSVFiles\""))));
		MimeMessage[] received = mail.getReceivedMessages();
		// Two messages, one for each address in the to list.
		assertEquals(2, received.length);
		// Priority High arrives as X-Priority 1.
		assertEquals("1", received[0].getHeader("X-Priority")[0]);
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		List<String> files = new ArrayList<String>();
		// Starts at index 1 because part 0 is the message body; the remaining parts are the
		// attachments.
		for (int i = 1; i < parts.getCount(); i++) {
			BodyPart p = parts.getBodyPart(i);
			files.add(p.getFileName() + "=" + new String(p.getInputStream().readAllBytes()));
		}
		// Sorting makes the check independent of attachment order; the CSV lines end in CRLF.
		Collections.sort(files);
		assertEquals("[count.csv=n\r\n2\r\n, orders.csv=id,item\r\n1,pen\r\n2,ink\r\n]", files.toString());
	}

	@Test
	void csvFilesOfAnEarlierStepUploadedByFtpUnderNewNames() throws Exception {
		assertTrue(TestSupport.run(TestSupport.queue(false, csvStep, ftpStep("parcel", "FTP"))));
		assertEquals("n\r\n2\r\n", Files.readString(ftpHome.resolve("in/count-sent.csv")));
		assertEquals("id,item\r\n1,pen\r\n2,ink\r\n", Files.readString(ftpHome.resolve("in/orders-sent.csv")));
		// Four files: each of the two CSVs under each of the two upload formats.
		assertEquals("[count-sent.csv, old-count.csv, old-orders.csv, orders-sent.csv]", sorted(ftpHome.resolve("in")));
		// The local source still exists after the upload.
		assertTrue(Files.exists(dir.resolve("orders.csv")));
	}

	/**
	 * Returns the names directly inside folder, sorted and formatted as "[a, b]".
	 */
	private static String sorted(Path folder) throws Exception {
		List<String> names = new ArrayList<String>();
		try (var files = Files.list(folder)) {
			files.forEach(f -> names.add(f.getFileName().toString()));
		}
		Collections.sort(names);
		return names.toString();
	}

	@Test
	void missingAttachmentFileFailsTheMail() throws Exception {
		mail.reset();
		// A queue with only the mail step; the missing attachment makes the run return false and
		// no mail is sent.
		assertFalse(TestSupport.run(TestSupport.queue(false,
				mailStep(",\"attachments\":[{\"type\":\"fullPath\",\"path\":\"" + dir + "/missing.csv\"}]"))));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	void filesOfASourceFolderUploadedByFtpAndItsSubfolderLeftOut() throws Exception {
		// box holds a.txt and an empty subfolder named sub.
		Path box = Files.createDirectories(dir.resolve("box/sub")).getParent();
		Files.writeString(box.resolve("a.txt"), "a");
		Files.createDirectories(ftpHome.resolve("box"));
		// Rewrites the FTP step JSON: the step id is cleared, the destination becomes /box, and
		// source is set to the box folder.
		assertTrue(TestSupport.run(TestSupport.queue(false, ftpStep("parcel", "FTP").replace("\"" + csvStepId + "\"", "\"\"")
				.replace(":\"/in\"", ":\"/box\"").replace("\"source\":\"\"", "\"source\":\"" + box + "\""))));
		// Only a.txt is uploaded, under both names; nothing from sub appears.
		assertEquals("[a-sent.txt, old-a.txt]", sorted(ftpHome.resolve("box")));
	}

	@Test
	void refusedFtpLoginFailsTheUpload() throws Exception {
		// The server rejects the password "wrong", so the run returns false.
		assertFalse(TestSupport.run(TestSupport.queue(false, csvStep, ftpStep("wrong", "ftp"))));
	}

	@Test
	void unknownProtocolFailsTheUpload() throws Exception {
		// "scp" fails the run even with the correct password.
		assertFalse(TestSupport.run(TestSupport.queue(false, csvStep, ftpStep("parcel", "scp"))));
	}
}
