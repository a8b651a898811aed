// Stand-in for the Ad Exchange Seller API: reads the publisher's report rows from a local CSV file instead of the service.
package tenx.common.plumblets;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

/**
 * Reads {@code <common.plumblets.local.data.folder>/adexchangeseller/<publisherID>.csv} and keeps the
 * rows of the date range (column {@code DATE}) with the requested dimensions then metrics (all columns
 * when none are named). Dates are {@code yyyy-MM-dd} or the relative forms AdSense takes. Sort,
 * filters, locale, timeout and credentials are accepted and not applied. The in-memory table is named
 * {@code ADEXCHANGESELLER}.
 */
public class AdExchangeSellerDataTap {
	private String _publisherId;
	private String _startDate;
	private String _endDate;
	private List<String> _metrics;
	private List<String> _dimensions;
	private GADataTap.LocalTable _result;

	public AdExchangeSellerDataTap(String appName) {
	}

	public AdExchangeSellerDataTap newQuery() {
		_publisherId = null;
		_startDate = null;
		_endDate = null;
		_metrics = null;
		_dimensions = null;
		_result = null;
		return this;
	}

	public AdExchangeSellerDataTap setConnectionInfo(String publisherId, String clientId, String clientSecret,
			String accessToken, String refreshToken) {
		_publisherId = publisherId;
		return this;
	}

	public AdExchangeSellerDataTap startAt(String startDate) {
		_startDate = startDate;
		return this;
	}

	public AdExchangeSellerDataTap endAt(String endDate) {
		_endDate = endDate;
		return this;
	}

	public AdExchangeSellerDataTap setApplicationName(String applicationName) {
		return this;
	}

	public AdExchangeSellerDataTap setTimeOut(int timeoutMilliseconds) {
		return this;
	}

	public AdExchangeSellerDataTap setMetrics(List<String> metrics) {
		_metrics = metrics;
		return this;
	}

	public AdExchangeSellerDataTap setDimensions(List<String> dimensions) {
		_dimensions = dimensions;
		return this;
	}

	public AdExchangeSellerDataTap setSort(List<String> sort) {
		return this;
	}

	public AdExchangeSellerDataTap setFilters(List<String> filters) {
		return this;
	}

	public AdExchangeSellerDataTap setLocale(String locale) {
		return this;
	}

	/** Replaces the result with the rows of the date range. */
	public AdExchangeSellerDataTap execute() throws Exception {
		_result = GADataTap.LocalTable.read("adexchangeseller", _publisherId, "DATE",
				AdsenseDataTap.resolveDate(_startDate), AdsenseDataTap.resolveDate(_endDate),
				AdsenseDataTap.columns(_dimensions, _metrics));
		return this;
	}

	public Connection toInMemTable() throws Exception {
		return _result.toInMemTable("ADEXCHANGESELLER");
	}

	public HashMap<String, String> getColumnDatatypes() {
		return _result == null ? new HashMap<String, String>() : _result.columnDatatypes();
	}
}
