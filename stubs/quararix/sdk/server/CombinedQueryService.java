// Stand-in for the reporting server's service of combined queries: fills a temporary table of
// kind COMBINED_QUERY (see UnionDataService).
package quararix.sdk.server;

public class CombinedQueryService {
	public boolean fillTempTableData(String tableId) {
		return UnionDataService.fill(tableId, "COMBINED_QUERY");
	}
}
