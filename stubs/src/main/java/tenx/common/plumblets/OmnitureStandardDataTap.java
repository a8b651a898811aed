// Stand-in for the Adobe Analytics (Omniture) Reporting API 1.4: reads the report suite's rows from a local CSV file instead of the service.
package tenx.common.plumblets;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads {@code <common.plumblets.local.data.folder>/omniture/<reportSuiteID>.csv} and keeps the rows of
 * the date range (column {@code date}) with the columns {@code date} (when a granularity is given),
 * then the element ids, then the metric ids. Element classification, top, search, selected,
 * checkpoints and pattern, sort, locale, segments and credentials are accepted and not applied. The
 * in-memory table is named {@code OMNITURE}.
 */
public class OmnitureStandardDataTap {
	private String _reportSuiteId;
	private String _startDate;
	private String _endDate;
	private String _granularity;
	private List<MetricsDescription> _metrics;
	private List<ElementDescription> _elements;
	private LocalTable _result;

	public OmnitureStandardDataTap(String appName) {
	}

	public OmnitureStandardDataTap newQuery() {
		_reportSuiteId = null;
		_startDate = null;
		_endDate = null;
		_granularity = null;
		_metrics = null;
		_elements = null;
		_result = null;
		return this;
	}

	public OmnitureStandardDataTap setConnectionInfo(String reportSuiteId, String secretKey, String userName) {
		_reportSuiteId = reportSuiteId;
		return this;
	}

	public OmnitureStandardDataTap setStartDate(String startDate) {
		_startDate = startDate;
		return this;
	}

	public OmnitureStandardDataTap setEndDate(String endDate) {
		_endDate = endDate;
		return this;
	}

	public OmnitureStandardDataTap setGranularity(String granularity) {
		_granularity = granularity;
		return this;
	}

	public OmnitureStandardDataTap setMetrics(List<MetricsDescription> metrics) {
		_metrics = metrics;
		return this;
	}

	public OmnitureStandardDataTap setElements(List<ElementDescription> elements) {
		_elements = elements;
		return this;
	}

	public OmnitureStandardDataTap setSort(String sort) {
		return this;
	}

	public OmnitureStandardDataTap setLocale(String locale) {
		return this;
	}

	public OmnitureStandardDataTap setSegment(List<SegmentDescription> segments) {
		return this;
	}

	/** Replaces the result with the rows of the date range. */
	public OmnitureStandardDataTap execute() throws Exception {
		List<String> columns = new ArrayList<String>();
		if (_granularity != null) {
			columns.add("date");
		}
		if (_elements != null) {
			for (ElementDescription e : _elements) {
				columns.addAll(LocalTable.splitNames(e._id));
			}
		}
		List<String> metrics = new ArrayList<String>();
		if (_metrics != null) {
			for (MetricsDescription m : _metrics) {
				metrics.addAll(LocalTable.splitNames(m._id));
			}
		}
		columns.addAll(metrics);
		_result = LocalTable.read("omniture", _reportSuiteId, "date",
				LocalTable.parseDate(_startDate), LocalTable.parseDate(_endDate), columns);
		_result._metrics.addAll(metrics);
		return this;
	}

	public Connection toInMemTable() throws Exception {
		return _result.toInMemTable("OMNITURE");
	}

	public int getFetchedRowsCount() {
		return _result == null ? 0 : _result._rows.size();
	}

	public HashMap<String, String> getColumnDatatypes() {
		return _result == null ? new HashMap<String, String>() : _result.columnDatatypes();
	}

	public class MetricsDescription {
		private String _id;

		public void setId(String id) {
			_id = id;
		}

		@Override
		public String toString() {
			return "{id=" + _id + "}";
		}
	}

	public class ElementDescription {
		private String _id;
		private String _classification;
		private Integer _top;
		private ElementSearchDescription _search;
		private List<String> _selected;
		private List<String> _checkpoints;
		private List<List<String>> _pattern;

		public void setId(String id) {
			_id = id;
		}

		public void setClassification(String classification) {
			_classification = classification;
		}

		public void setTop(int top) {
			_top = top;
		}

		public void setSearch(ElementSearchDescription search) {
			_search = search;
		}

		public void setSelected(List<String> selected) {
			_selected = selected;
		}

		public void setCheckpoints(List<String> checkpoints) {
			_checkpoints = checkpoints;
		}

		public void setPattern(List<List<String>> pattern) {
			_pattern = pattern;
		}

		@Override
		public String toString() {
			return "{id=" + _id + ", classification=" + _classification + ", top=" + _top + ", search=" + _search
					+ ", selected=" + _selected + ", checkpoints=" + _checkpoints + ", pattern=" + _pattern + "}";
		}
	}

	public class ElementSearchDescription extends SearchDescription {
		public ElementSearchDescription getSearchDescription() {
			return this;
		}
	}

	public class SegmentDescription {
		private String _id;
		private String _element;
		private String _classification;
		private SegmentSearchDescription _search;

		public void setId(String id) {
			_id = id;
		}

		public void setElement(String element) {
			_element = element;
		}

		public void setClassification(String classification) {
			_classification = classification;
		}

		public void setSearch(SegmentSearchDescription search) {
			_search = search;
		}

		@Override
		public String toString() {
			return "{id=" + _id + ", element=" + _element + ", classification=" + _classification + ", search=" + _search + "}";
		}
	}

	public class SegmentSearchDescription extends SearchDescription {
		public SegmentSearchDescription getSegmentSearchDescription() {
			return this;
		}
	}

	/** The type and keywords of an element's or a segment's search. */
	static class SearchDescription {
		private String _type;
		private List<String> _keywords;

		public void setType(String type) {
			_type = type;
		}

		public void setKeywords(List<String> keywords) {
			_keywords = keywords;
		}

		@Override
		public String toString() {
			return "{type=" + _type + ", keywords=" + _keywords + "}";
		}
	}
}
