// Stand-in for the pureQuery runtime's exception, which no registry serves: an unchecked
// exception with the two constructors that this module calls.
package com.ibm.pdq.runtime.exception;

public class DataRuntimeException extends RuntimeException
{
	public DataRuntimeException(String message)
	{
		super(message);
	}

	public DataRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
