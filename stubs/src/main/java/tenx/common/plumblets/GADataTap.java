// Stand-in for Google Analytics Core Reporting: reads the view's rows from a local CSV file instead of the service.
package tenx.common.plumblets;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads {@code <common.plumblets.local.data.folder>/ga/<profileID>.csv}. Each {@link #execute()} adds
 * the rows of the current date range (column {@code ga:date}, {@code yyyy-MM-dd} or {@code yyyyMMdd})
 * with the requested dimensions then metrics. Sort, filters, segments, sampling, paging, timeout and
 * credentials are accepted and not applied. The in-memory table is named {@code GA}.
 */
public class GADataTap {
	private String _profileId;
	private String _startDate;
	private String _endDate;
	private String _metrics;
	private String _dimensions;
	private LocalTable _result;

	public GADataTap(String appName) {
	}

	public GADataTap newQuery() {
		_profileId = null;
		_startDate = null;
		_endDate = null;
		_metrics = null;
		_dimensions = null;
		_result = null;
		return this;
	}

	public GADataTap setConnectionInfo(String profileId, String clientId, String clientSecret, String accessToken,
			String refreshToken) {
		_profileId = profileId;
		return this;
	}

	public GADataTap setConnectionInfo(String profileId, String serviceEmail, String keyFilePath) {
		_profileId = profileId;
		return this;
	}

	public GADataTap startAt(String startDate) {
		_startDate = startDate;
		return this;
	}

	public GADataTap endAt(String endDate) {
		_endDate = endDate;
		return this;
	}

	public GADataTap setMetrics(String metrics) {
		_metrics = metrics;
		return this;
	}

	public GADataTap setDimensions(String dimensions) {
		_dimensions = dimensions;
		return this;
	}

	public GADataTap setApplicationName(String applicationName) {
		return this;
	}

	public GADataTap setSort(String sort) {
		return this;
	}

	public GADataTap setFilters(String filters) {
		return this;
	}

	public GADataTap setSegments(String segments) {
		return this;
	}

	public GADataTap setMaxResults(int maxResults) {
		return this;
	}

	public GADataTap setSamplingLevel(String samplingLevel) {
		return this;
	}

	public GADataTap setTimeOut(int timeoutMilliseconds) {
		return this;
	}

	/** Adds the rows of the current date range to the result. */
	public GADataTap execute() throws Exception {
		List<String> columns = new ArrayList<String>();
		columns.addAll(LocalTable.splitNames(_dimensions));
		columns.addAll(LocalTable.splitNames(_metrics));
		LocalTable range = LocalTable.read("ga", _profileId, "ga:date", LocalTable.parseDate(_startDate),
				LocalTable.parseDate(_endDate), columns);
		range._metrics.addAll(LocalTable.splitNames(_metrics));
		if (_result == null) {
			_result = range;
		} else {
			_result._rows.addAll(range._rows);
		}
		return this;
	}

	public int getFetchedRowsCount() {
		return _result == null ? 0 : _result._rows.size();
	}

	public Connection toInMemTable() throws Exception {
		return result().toInMemTable("GA");
	}

	public HashMap<String, String> getColumnDatatypes() {
		return _result == null ? new HashMap<String, String>() : _result.columnDatatypes();
	}

	private LocalTable result() {
		if (_result == null) {
			throw new IllegalStateException("execute() was not called");
		}
		return _result;
	}
}
