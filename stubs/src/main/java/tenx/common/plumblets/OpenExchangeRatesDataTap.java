// Stand-in for the Open Exchange Rates API: answers from the rates file in the local data folder.
package tenx.common.plumblets;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads {@code <common.plumblets.local.data.folder>/openexchangerates/rates.csv} (header
 * {@code date,currency,rate}, rates against USD). {@code .../historical/<yyyy-MM-dd>.json} answers
 * the rates of that day, {@code .../latest.json} those of the newest day in the file, as
 * {@code {"timestamp","base","rates"}}; the query parameter {@code base} (default USD) divides every
 * rate by the base's rate and {@code symbols} (comma list) keeps those currencies.
 * {@code .../usage.json} answers the file {@code openexchangerates/usage.json} as it is. App id,
 * method and headers are accepted and not used.
 */
public class OpenExchangeRatesDataTap extends LocalTable.Request<OpenExchangeRatesDataTap> {


	public OpenExchangeRatesDataTap(String appName) {
		super(appName);
	}

	public OpenExchangeRatesDataTap setAppId(String appId) { return this; }

	public void execute() throws Exception {
		_results = new ArrayList<String>();
		String path = new URI(_endPoint).getPath();
		if (path.endsWith("/usage.json")) {
			_results.add(new String(Files.readAllBytes(LocalTable.dataFile("openexchangerates", "usage.json").toPath()), StandardCharsets.UTF_8));
			return;
		}
		String day = null;
		if (path.matches(".*/historical/[0-9]{4}-[0-9]{2}-[0-9]{2}\\.json")) {
			day = path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length());
		} else if (!path.endsWith("/latest.json")) {
			throw new IOException("404 Not Found: the local stand-in answers historical, latest and usage only: " + _endPoint);
		}

		// date -> currency -> rate against USD, in file order
		Map<String, Map<String, BigDecimal>> byDay = new LinkedHashMap<String, Map<String, BigDecimal>>();
		try (Reader in = Files.newBufferedReader(LocalTable.dataFile("openexchangerates", "rates.csv").toPath(), StandardCharsets.UTF_8)) {
			for (CSVRecord r : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setTrim(true).build().parse(in)) {
				byDay.computeIfAbsent(r.get("date"), k -> new LinkedHashMap<String, BigDecimal>()).put(r.get("currency"), new BigDecimal(r.get("rate")));
			}
		}
		if (day == null) {
			for (String d : byDay.keySet()) if (day == null || d.compareTo(day) > 0) day = d;
		}
		Map<String, BigDecimal> rates = day == null ? null : byDay.get(day);
		if (rates == null) throw new IOException("400 Bad Request: not_available, no rates for " + day + " in the local data file");

		String base = _queryParams.containsKey("base") ? _queryParams.get("base") : "USD";
		BigDecimal baseRate = rates.get(base);
		if (baseRate == null) throw new IOException("400 Bad Request: invalid_base, no rate for " + base + " on " + day);
		List<String> symbols = _queryParams.containsKey("symbols") ? Arrays.asList(_queryParams.get("symbols").split("\\s*,\\s*")) : null;

		ObjectNode o = MAPPER.createObjectNode();
		o.put("timestamp", new LocalDate(day).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000L);
		o.put("base", base);
		ObjectNode out = o.putObject("rates");
		for (Map.Entry<String, BigDecimal> e : rates.entrySet()) {
			if (symbols != null && !symbols.contains(e.getKey())) continue;
			out.put(e.getKey(), e.getValue().divide(baseRate, 6, RoundingMode.HALF_UP).doubleValue());
		}
		_results.add(MAPPER.writeValueAsString(o));
	}
}
