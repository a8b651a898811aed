// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets.transformations;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * "ExecuteSql": runs the SQL of the action's inputJson, {"sql": "statement"} or
 * {"sql": ["statement", ...]}, in order on the in-memory database after checking that the action's
 * table exists there. The statements name the table themselves.
 */
public class ExecuteSqlTransformInMem implements ITransformInMem
{
	public static final String NAME = "ExecuteSql";

	private Connection _connection;
	private String _tableName;
	private JsonNode _inputJson;
	private Statement _statement;

	public ExecuteSqlTransformInMem(String appName)
	{
	}

	@Override
	public ITransformInMem newTransform()
	{
		_connection = null;
		_tableName = null;
		_inputJson = null;
		_statement = null;
		return this;
	}

	@Override
	public ITransformInMem setConnection(Connection connection)
	{
		_connection = connection;
		return this;
	}

	@Override
	public ITransformInMem setTableName(String tableName)
	{
		_tableName = tableName;
		return this;
	}

	@Override
	public ITransformInMem setInputJson(JsonNode inputJson)
	{
		_inputJson = inputJson;
		return this;
	}

	@Override
	public ITransformInMem transform() throws Exception
	{
		if (_connection == null)
		{
			throw new IllegalStateException(NAME + ": no in-memory connection was set!");
		}
		List<String> statements = new ArrayList<String>();
		JsonNode sql = _inputJson == null ? null : _inputJson.path("sql");
		if (sql != null && sql.isTextual())
		{
			statements.add(sql.asText());
		}
		else if (sql != null && sql.isArray())
		{
			for (JsonNode s : sql)
			{
				if (!s.isTextual())
				{
					throw new IllegalArgumentException(NAME + ": every item of 'sql' has to be a text!");
				}
				statements.add(s.asText());
			}
		}
		if (statements.isEmpty())
		{
			throw new IllegalArgumentException(NAME + ": inputJson needs 'sql', a statement or an array of statements!");
		}
		_statement = _connection.createStatement();
		// Fails with "no such table" when the action's table is not in this database.
		_statement.executeQuery("SELECT * FROM \"" + _tableName.replace("\"", "\"\"") + "\" LIMIT 0").close();
		for (String s : statements)
		{
			_statement.execute(s);
		}
		return this;
	}

	@Override
	public void close() throws Exception
	{
		if (_statement != null)
		{
			_statement.close();
			_statement = null;
		}
	}
}
