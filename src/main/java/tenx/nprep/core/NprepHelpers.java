/*
 * Static helpers for mail settings, alert setup and S3 upload; the private constructor keeps the
 * class from being instantiated. getEmailSettings returns mail host, port, sender and password as
 * a map read through a ConfigManager. newSystemAlertsInstance reads the same keys through
 * AppConfig and builds a SystemAlerts from two mailing lists. uploadToS3 validates its inputs,
 * uploads one local file under a folder prefix and can delete the source afterward.
 */
package tenx.nprep.core;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tenx.common.plumblets.S3DataPipe;
import tenx.common.utils.Snippets;
import tenx.common.utils.advanced.alerts.SystemAlerts;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.file.FileUtilities;

public class NprepHelpers {
    private NprepHelpers(){

    }
	public static  Map<String, Object> getEmailSettings(String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		ConfigManager properties = new ConfigManager(appName,new  String[] {});
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put("host", properties.getString("common.utils.mail.host"));
		// The port is parsed from text, so a missing or non-numeric value throws
		// NumberFormatException.
		settings.put("port", new Integer(properties.getString("common.utils.mail.port")));
		settings.put("from", properties.getString("common.utils.mail.from"));
		settings.put("password", properties.getString("common.utils.mail.password.xkcd"));
		return settings;
	}

	public static SystemAlerts newSystemAlertsInstance (String additionalClientMailingList, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
		boolean allowSendEmail = AppConfig.getBoolean("alerts.send.email");
		String cMailingList = AppConfig.getString("alerts.client.mailing.list");
		String dMailingList= AppConfig.getString("alerts.dev.mailing.list");
		// The extra list is joined with a comma. An empty extra list leaves a trailing comma,
		// which split then drops.
		if (additionalClientMailingList!=null) {
			cMailingList=cMailingList+","+additionalClientMailingList;
		}
		String host = AppConfig.getString("common.utils.mail.host");
		int port = AppConfig.getInt("common.utils.mail.port");
		String from = AppConfig.getString("common.utils.mail.from");
		String password = AppConfig.getString("common.utils.mail.password.xkcd");

		// Entries may be separated by commas or semicolons: "a,b" plus "c;d" becomes "a,b,c;d" and
		// splits into four entries. A doubled separator yields an empty entry, and surrounding
		// spaces are kept.
		List<String> cList= Arrays.asList(cMailingList.split(",|;"));
		List<String> dList= Arrays.asList(dMailingList.split(",|;"));
		SystemAlerts sa= new SystemAlerts(cList, dList, appName);
		// Mail settings are applied whether or not sending is allowed; only the config flag turns
		// sending on.
		sa.setEmailSettings(host, port, from, password);
		if (allowSendEmail) {
			sa.allowSendEmail();
		}
		return sa;

	}

	/**
	 * Uploads without deleting the source file.
	 */
	public static void uploadToS3(String accessKey, String secretKey, String region, String srcFile, String bucketName, String s3Path, String appName) throws Exception {
		uploadToS3(accessKey, secretKey, region, srcFile, bucketName, s3Path, false, appName);
	}

	/**
	 *
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param srcFile
	 * @param bucketName
	 * @param s3FolderPath - always s3FolderPath is appended with filename
	 * @param deletAfterUpload
	 * @throws Exception
	 */
	public static void uploadToS3(String accessKey, String secretKey, String region, String srcFile, String bucketName, String s3FolderPath, boolean deletAfterUpload, String appName) throws Exception {
		// All inputs are checked before any path is built or connection made; appName is passed on
		// without a check here.
		Snippets.ThrowIfNullOrEmptyString(accessKey, "accessKey cannot null or empty!");
		Snippets.ThrowIfNullOrEmptyString(secretKey, "secretKey cannot null or empty!");
		Snippets.ThrowIfNullOrEmptyString(region, "region cannot null or empty!");
		Snippets.ThrowIfNotValidFilePath(srcFile);
		Snippets.ThrowIfNullOrEmptyString(s3FolderPath, "s3Path cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(bucketName, "bucketName cannot be null or empty !!");

		Path p = Paths.get(srcFile);
		// The file name is appended with no separator, so the folder path must end with a slash:
		// "out/" and "a.csv" give "out/a.csv", while "out" gives "outa.csv".
		s3FolderPath=s3FolderPath+p.getFileName().toString();
		S3DataPipe s3Pipe = new S3DataPipe(appName);
		s3Pipe.newBucket().setBucketName(bucketName).setAccessKey(accessKey).setSecretKey(secretKey)
				.setRegion(region).connect().uploadFile(new File(srcFile), s3FolderPath);
		// The source is deleted only after uploadFile returns; if the upload throws, the file
		// stays in place.
		if (deletAfterUpload) {
			FileUtilities.deletePath(srcFile);
		}
	}


}
