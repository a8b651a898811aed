// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import tenx.common.utils.logs.Tracer;

/**
 * Uploads files to an FTP server (commons-net) or an SFTP server (JSch). prepare() connects and logs in,
 * uploadFile stores one file, close() logs out and disconnects (safe when not connected).
 */
public class FTPDataPipe {
	private static final String CLASS_NAME = "FTPDataPipe";
	private Tracer _t;
	private String _host;
	private String _user;
	private String _password;
	private String _protocol;
	private int _port;
	private int _connectionTimeout;
	private FTPClient _ftp;
	private Session _session;
	private ChannelSftp _sftp;

	public FTPDataPipe(String appName) {
		_t = new Tracer(appName, CLASS_NAME);
	}

	public FTPDataPipe newConnection() {
		close();
		_host = null;
		_user = null;
		_password = null;
		_protocol = "ftp";
		_port = 0;
		_connectionTimeout = 0;
		return this;
	}

	public FTPDataPipe setHost(String host) {
		_host = host;
		return this;
	}

	public FTPDataPipe setUser(String user) {
		_user = user;
		return this;
	}

	public FTPDataPipe setPassword(String password) {
		_password = password;
		return this;
	}

	public FTPDataPipe setProtocol(String protocol) {
		_protocol = protocol;
		return this;
	}

	public FTPDataPipe setPort(int port) {
		_port = port;
		return this;
	}

	public FTPDataPipe setConnectionTimeout(int milliseconds) {
		_connectionTimeout = milliseconds;
		return this;
	}

	private boolean isSftp() {
		return "sftp".equalsIgnoreCase(_protocol);
	}

	/**
	 * Connects and logs in.
	 */
	public FTPDataPipe prepare() throws Exception {
		final String my_name = "prepare";
		if (isSftp()) {
			JSch jsch = new JSch();
			_session = jsch.getSession(_user, _host, _port > 0 ? _port : 22);
			_session.setPassword(_password);
			// The code names no known-hosts file, so the server's key is taken as it is.
			_session.setConfig("StrictHostKeyChecking", "no");
			_session.connect(_connectionTimeout);
			_sftp = (ChannelSftp) _session.openChannel("sftp");
			_sftp.connect(_connectionTimeout);
		} else {
			_ftp = new FTPClient();
			if (_connectionTimeout > 0)
				_ftp.setConnectTimeout(_connectionTimeout);
			_ftp.connect(_host, _port > 0 ? _port : FTP.DEFAULT_PORT);
			if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode()))
				throw new IOException("FTP server " + _host + " refused the connection: " + _ftp.getReplyString().trim());
			if (!_ftp.login(_user, _password))
				throw new IOException("FTP login refused for user " + _user + ": " + _ftp.getReplyString().trim());
			_ftp.enterLocalPassiveMode();
			_ftp.setFileType(FTP.BINARY_FILE_TYPE);
		}
		_t.info(my_name, "Connected to " + _protocol + "://" + _host + " as " + _user);
		return this;
	}

	/**
	 * Stores localFile as remoteFile; deletes localFile afterwards when deleteAfterUpload is true.
	 */
	public FTPDataPipe uploadFile(String localFile, String remoteFile, boolean deleteAfterUpload) throws Exception {
		final String my_name = "uploadFile";
		if (_ftp == null && _sftp == null)
			throw new IllegalStateException("Not connected: call prepare() first!");
		if (_sftp != null) {
			_sftp.put(localFile, remoteFile);
		} else {
			try (InputStream in = new FileInputStream(localFile)) {
				if (!_ftp.storeFile(remoteFile, in))
					throw new IOException("FTP upload of " + localFile + " to " + remoteFile + " failed: " + _ftp.getReplyString().trim());
			}
		}
		_t.info(my_name, "Uploaded " + localFile + " to " + remoteFile);
		if (deleteAfterUpload)
			new File(localFile).delete();
		return this;
	}

	public void close() {
		final String my_name = "close";
		try {
			if (_ftp != null && _ftp.isConnected()) {
				_ftp.logout();
				_ftp.disconnect();
			}
		} catch (IOException e) {
			_t.warn(my_name, e);
		}
		_ftp = null;
		if (_sftp != null)
			_sftp.disconnect();
		_sftp = null;
		if (_session != null)
			_session.disconnect();
		_session = null;
	}
}
