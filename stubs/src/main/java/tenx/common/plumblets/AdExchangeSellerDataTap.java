// Stand-in for the Ad Exchange Seller API: reads the publisher's report rows from a local CSV file instead of the service.
package tenx.common.plumblets;

/**
 * Reads {@code <common.plumblets.local.data.folder>/adexchangeseller/<publisherID>.csv} and keeps the
 * rows of the date range (column {@code DATE}) with the requested dimensions then metrics (all columns
 * when none are named), at most maxResults rows. Dates are {@code yyyy-MM-dd} or the relative forms
 * AdSense takes. Sort, filters, locale, timeout and credentials are accepted and not applied. The
 * in-memory table is named {@code ADEXCHANGESELLER}.
 */
public class AdExchangeSellerDataTap extends LocalTable.PublisherReport<AdExchangeSellerDataTap> {
	public AdExchangeSellerDataTap(String appName) {
		super("adexchangeseller", "ADEXCHANGESELLER");
	}
}
