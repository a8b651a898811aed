/*
 * Abstract serializable base holding a protected tracer; subclasses report their accepted type
 * names.
 */
package tenx.nprep.core.cdt;

import java.io.Serializable;

import tenx.common.utils.logs.Tracer;

public abstract class CdtBase implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	
	protected Tracer _t; 
	
	protected abstract String[] GetAcceptedTypes();
}
