// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.plumblets.transformations;

/**
 * Maps a transformation name (any case) to its class. Known names: ExecuteSql.
 */
public class TransformInMemFactory
{
	public static ITransformInMem tryGetTransformInMemObject(String transformationName, String appName)
	{
		if (transformationName != null && transformationName.equalsIgnoreCase(ExecuteSqlTransformInMem.NAME))
		{
			return new ExecuteSqlTransformInMem(appName);
		}
		throw new IllegalArgumentException(transformationName + " is an unrecognized transformation!");
	}
}
