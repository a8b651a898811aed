// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils.html;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The anchor links of one page's HTML text (jsoup), resolved against the page's base URL. Nothing
 * is fetched.
 */
public class HtmlParser {
	/** Path extensions of pages; a path without an extension is a page too. */
	private static final List<String> WEB_DOCUMENT_EXTENSIONS = Arrays.asList("html", "htm", "xhtml", "shtml", "php", "asp",
			"aspx", "jsp", "jspx", "cfm", "cgi", "pl");

	private final Document _doc;
	private final String _baseUrl;
	private boolean _skipExternalDomains = false;
	private boolean _useAbsoluteUrls = false;
	private boolean _onlyWebDocuments = false;

	public HtmlParser(String htmlText, String baseUrl) {
		_baseUrl = baseUrl == null ? "" : baseUrl;
		_doc = Jsoup.parse(htmlText == null ? "" : htmlText, _baseUrl);
	}

	/** Leaves out links to another host than the base URL's ("www." aside). */
	public HtmlParser skipExternalDomains(boolean skip) {
		_skipExternalDomains = skip;
		return this;
	}

	/** Resolves every link against the base URL (or the page's own base element). */
	public HtmlParser useAbsoluteUrls(boolean absolute) {
		_useAbsoluteUrls = absolute;
		return this;
	}

	/** Keeps only http(s) links to pages: no mailto:, javascript: and the like, no files (pdf, images, ...). */
	public HtmlParser includeOnlyWebDocuments(boolean only) {
		_onlyWebDocuments = only;
		return this;
	}

	/**
	 * The href of every anchor, once each, in page order, without its #fragment.
	 */
	public Set<String> getUniqueAnchorLinkHrefsAsText() {
		Set<String> links = new LinkedHashSet<String>();
		String baseHost = hostOf(_baseUrl);
		for (Element a : _doc.select("a[href]")) {
			String href = (_useAbsoluteUrls ? a.attr("abs:href") : a.attr("href")).trim();
			int hash = href.indexOf('#');
			if (hash >= 0) {
				href = href.substring(0, hash);
			}
			if (href.isEmpty()) {
				continue;
			}
			URI uri;
			try {
				uri = new URI(href.replace(" ", "%20"));
			} catch (Exception e) {
				continue;
			}
			String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
			if (_onlyWebDocuments) {
				if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
					continue;
				}
				if (!isWebDocumentPath(uri.getRawPath())) {
					continue;
				}
			}
			if (_skipExternalDomains && uri.getHost() != null && !uri.getHost().isEmpty()
					&& !stripWww(uri.getHost()).equalsIgnoreCase(stripWww(baseHost))) {
				continue;
			}
			links.add(href);
		}
		return links;
	}

	private static boolean isWebDocumentPath(String path) {
		if (path == null) {
			return true;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 || WEB_DOCUMENT_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	private static String hostOf(String url) {
		try {
			String host = new URI(url).getHost();
			return host == null ? "" : host;
		} catch (Exception e) {
			return "";
		}
	}

	private static String stripWww(String host) {
		return host.toLowerCase(Locale.ROOT).startsWith("www.") ? host.substring(4) : host;
	}
}
