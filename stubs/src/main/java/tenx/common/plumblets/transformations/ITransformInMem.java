// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets.transformations;

import java.sql.Connection;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A transformation applied in place to one table of an in-memory SQLite database. The builder
 * members return the transformation itself; close() releases what the transformation opened and
 * never closes the connection it was given (an in-memory database dies with its connection).
 */
public interface ITransformInMem
{
	ITransformInMem newTransform();

	ITransformInMem setConnection(Connection connection);

	ITransformInMem setTableName(String tableName);

	ITransformInMem setInputJson(JsonNode inputJson);

	ITransformInMem transform() throws Exception;

	void close() throws Exception;
}
