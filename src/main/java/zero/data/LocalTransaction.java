package zero.data;

/**
 * Work that Manager.inTransaction runs on one connection and commits as a whole.
 */
public interface LocalTransaction
{
	void execute() throws Exception;
}
