// Stand-in for Amazon S3: a bucket is a folder under the setting common.s3.local.folder; upload copies the file there.
package tenx.common.plumblets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

/**
 * uploadFile(file, key) copies the file to {common.s3.local.folder}/{bucket}/{key}, making the folders. The keys
 * and region are checked for presence only; nothing leaves the machine.
 */
public class S3DataPipe {
	private static final String CLASS_NAME = "S3DataPipe";
	private Tracer _t;
	private String _bucketName;
	private String _accessKey;
	private String _secretKey;
	private String _region;
	private Path _bucketFolder;

	public S3DataPipe(String appName) {
		_t = new Tracer(appName, CLASS_NAME);
	}

	public S3DataPipe newBucket() {
		_bucketName = null;
		_accessKey = null;
		_secretKey = null;
		_region = null;
		_bucketFolder = null;
		return this;
	}

	public S3DataPipe setBucketName(String bucketName) {
		_bucketName = bucketName;
		return this;
	}

	public S3DataPipe setAccessKey(String accessKey) {
		_accessKey = accessKey;
		return this;
	}

	public S3DataPipe setSecretKey(String secretKey) {
		_secretKey = secretKey;
		return this;
	}

	public S3DataPipe setRegion(String region) {
		_region = region;
		return this;
	}

	public S3DataPipe connect() throws Exception {
		Snippets.ThrowIfNullOrEmptyString(_bucketName, "bucketName cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_accessKey, "accessKey cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_secretKey, "secretKey cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_region, "region cannot be null or empty!");
		String root = AppConfig.getString("common.s3.local.folder");
		Snippets.ThrowIfNullOrEmptyString(root, "The setting common.s3.local.folder is missing!");
		_bucketFolder = Paths.get(root, _bucketName);
		return this;
	}

	public S3DataPipe uploadFile(File file, String key) throws Exception {
		final String my_name = "uploadFile";
		Snippets.ThrowIfNull(_bucketFolder, "Not connected: call connect() first!");
		// A leading slash is dropped and dot segments are resolved before the copy, so a key of
		// "/a/../b" is written as b, and a key that climbs out of the bucket folder throws on the
		// next line; Amazon S3 keeps a key exactly as given, slashes and dots included, so "/a"
		// and "a" are different objects there.
		Path target = _bucketFolder.resolve(key.startsWith("/") ? key.substring(1) : key).normalize();
		if (!target.startsWith(_bucketFolder))
			throw new IllegalArgumentException("Key " + key + " leaves bucket " + _bucketName + "!");
		Files.createDirectories(target.getParent());
		Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
		_t.info(my_name, "Copied " + file + " to s3://" + _bucketName + "/" + key + " (local folder " + target + ")");
		return this;
	}
}
