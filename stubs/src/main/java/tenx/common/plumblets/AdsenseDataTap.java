// Stand-in for the AdSense Management API: reads the publisher's report rows from a local CSV file instead of the service.
package tenx.common.plumblets;

/**
 * Reads {@code <common.plumblets.local.data.folder>/adsense/<publisherID>.csv} and keeps the rows of
 * the date range (column {@code DATE}) with the requested dimensions then metrics (all columns when
 * none are named), at most maxResults rows. Dates are {@code yyyy-MM-dd} or AdSense's relative forms,
 * taken in the JVM's zone. Sort, filters, currency, locale, timezone reporting, timeout and credentials
 * are accepted and not applied. The in-memory table is named {@code ADSENSE}.
 */
public class AdsenseDataTap extends LocalTable.PublisherReport<AdsenseDataTap> {
	public AdsenseDataTap(String appName) {
		super("adsense", "ADSENSE");
	}

	public AdsenseDataTap SetTimezoneReporting(boolean useTimezoneReporting) { return this; }
	public AdsenseDataTap setCurrency(String currency) { return this; }
	public int getFetchedRowsCount() { return _result == null ? 0 : _result._rows.size(); }
}
