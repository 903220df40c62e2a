/*
 * Implements the "runsql" command, which reads a SQL file, splits it into statements and runs them
 * all against one database in a single transaction. runTask works out the database key and file
 * from the arguments, then calls extractStatements on the file. It opens the database through
 * Manager.create and hands the list to runStatements. Every failure path sets /config/exitCode to
 * 1, logs at SEVERE and returns without throwing. The dbKey and data fields it writes are
 * inherited from BaseSqlTask.
 */
package zero.data.tasks;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.data.LocalTransaction;
import zero.data.Manager;
import zero.util.ExceptionUtils;

public class RunSql extends BaseSqlTask
{
	// Logger properties
    private static final String CLASS_NAME = RunSql.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");

    // Set properties
	private File src = null;
    /**
     * The delimiter may be longer than one character, since the splitting code always advances by
     * delimiter.length().
     */
    private String delimiter = ";";

    
	public void runTask(List<String> args)
	{
		final String METHOD_NAME = "runTask";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME);
		}
		
    	String sqlFileName = null;

    	// With two arguments the order is key, then file. With one argument it is taken as the
    	// file, and the key comes from findDbKey. Any other count is a usage error.
    	if (args.size() == 2)
    	{
    		// If arguments are explicitly specified, then a file AND a dbKey should be specified
    		dbKey = args.get(0);
    		sqlFileName = args.get(1);
    	}
    	else if (args.size() == 1)
    	{
    		// If only one argument is specified, then it can be a dbKey OR a file.  Assume file.
    		sqlFileName = args.get(0);
    		dbKey = findDbKey();
    		if (dbKey == null)
    		{
    			// The singular command line argument had better be a filename.
    			GlobalContext.zput("/config/exitCode", 1);
    			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "TASK_USAGE");
    			return;
    		}
    	}
    	else
    	{
    		GlobalContext.zput("/config/exitCode", 1);
    		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "TASK_USAGE");
    		return;
    	}
    		
		// The file name is resolved through VDirectory, and a missing file or a directory is
		// rejected before any database work starts.
		src = VDirectory.getVFile(sqlFileName);
		if (null == src || (! src.isFile()))
		{
    		GlobalContext.zput("/config/exitCode", 1);
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "TASK_SQL_FILE_MISSING", sqlFileName);
			return;
		}

        List<String> statements;
        // The try-with-resources block closes the reader even when splitting fails. Any exception
        // is reported by its root cause.
        try (Reader reader = new FileReader(src)) {
        	statements = extractStatements(reader);
        }
        catch(Exception e) 
        {
    		GlobalContext.zput("/config/exitCode", 1);
    		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "RANDOM_ERROR", sqlFileName);
        	Throwable t = ExceptionUtils.getRootCause(e);
    		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, t.getLocalizedMessage());
    		return;
        }

        // extractStatements signals a file without statements with a single marker entry
        if (statements.size() == 1)
        {
        	// A lone "STATEMENT_FIND_FAILED" entry means the file held no complete statement, so
        	// the task stops before it connects.
        	String msg = statements.get(0);
        	if (msg.equals("STATEMENT_FIND_FAILED"))
        	{
	    		GlobalContext.zput("/config/exitCode", 1);
	    		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "STATEMENT_FIND_FAILED", sqlFileName);
	    		return;
        	}
        }

        try
		{
			// The connection is opened only after parsing succeeds, so a bad file never touches
			// the database.
			data = Manager.create(dbKey);
			data.isValid(false);
		}
		catch (DataRuntimeException e)
		{
    		GlobalContext.zput("/config/exitCode", 1);
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
    		return;
		}

		try
		{
			runStatements(statements);
		}
		catch (DataRuntimeException e)
		{
    		GlobalContext.zput("/config/exitCode", 1);
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
    		return;
		}
		catch (Exception e)
		{
    		GlobalContext.zput("/config/exitCode", 1);
    		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "RANDOM_ERROR", sqlFileName);
        	Throwable t = ExceptionUtils.getRootCause(e);
    		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, t.getLocalizedMessage());
    		return;
        }

		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
	}


    /*
     * Run the given statements within a transaction
     */
    public void runStatements(final List<String> statements) throws Exception
    {
		final String METHOD_NAME = "runStatements";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME, statements);
		}

        // All statements run inside one inTransaction call. Each one is logged at INFO only after
        // its update returns, and an exception from any update leaves execute.
        data.inTransaction(
                new LocalTransaction()
                {
                   @Override
			       public
                   void execute() throws Exception
                   {
                       for (String statement: statements)
                       {
                    	   data.update(statement);
                           LogHelper.log(logger, Level.INFO, CLASS_NAME, "execute", "TASK_SQL", statement);
                       }
                   }       
                }
            ); 

		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME);
		}
    }


    /*
     * Split statements found in the reader stream. Lines starting with "//"
     * or "--" are skipped.
     */
    public List<String> extractStatements(Reader reader) throws IOException
    {
		// The result keeps statements in file order without their delimiters.
		final String METHOD_NAME = "runStatements";
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, METHOD_NAME, reader);
		}

		BufferedReader in = new BufferedReader(reader);
        List<String> result = new ArrayList<String>();
        StringBuffer sql = new StringBuffer();
        String line;
        int lastDelimPos, firstDelimPos;

        while ((line = in.readLine()) != null)
        {
        	// Lines are trimmed first, so indented "//" and "--" lines are skipped as well. The
        	// comment markers are recognised only at the start of a line.
        	line = line.trim();
            /* Skip comments */
            if (line.startsWith("//") || line.startsWith("--"))
            	continue;

            /* Append to sql buffer */
            if (sql.length() > 0) sql.append(" ");
            // Lines are joined with a single space, so a statement may span several lines.
            sql.append(line);

            /* Move beyond each command ending semicolon */
            lastDelimPos = lastDelimiterPosition(sql, line);
            firstDelimPos = sql.indexOf(delimiter);
            // The loop takes one statement for each delimiter found before the final one. With ";"
            // and the line "a;b;", first is 1 and last is 3, so "a" is added and the buffer
            // becomes "b;". Now first and last are both 1, the loop stops, and the check below
            // adds "b". For "a;b", "a" is added and "b" stays in the buffer, waiting for the next
            // line.
            while (firstDelimPos != lastDelimPos)
            {
                result.add(sql.substring(0, firstDelimPos));  // Delimiter excluded
                sql.replace(0, firstDelimPos + delimiter.length(), "");
                firstDelimPos = sql.indexOf(delimiter);
                lastDelimPos = lastDelimiterPosition(sql, line);
            }
            // The buffer is cleared only when it ends with the delimiter. Any text still buffered
            // when the input runs out is not added to the result.
            if (lastDelimPos > -1)
            {
                result.add(sql.substring(0, lastDelimPos));   // Delimiter excluded
                sql.replace(0, sql.length(), "");
            }
        }

        // An empty result is replaced by the marker that runTask checks for.
        if (result.isEmpty())
        	result.add("STATEMENT_FIND_FAILED");

		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLASS_NAME, METHOD_NAME, result);
		}

		return result;
	}
    

    /*
     * @return Position of the delimiter ending the buffer, or -1 when the buffer does not end with it
     */
    public int lastDelimiterPosition(StringBuffer buf, String currentLine)
    {
    	// For the buffer "x;" with ";", this returns 2 - 1 = 1, the index of the delimiter.
    	if (endsWith(buf, delimiter))
    		return (buf.length() - delimiter.length());
    	else
    		return -1;
    }


    /*
     * Whether the buffer ends with the given suffix
     */
    public static boolean endsWith(StringBuffer buffer, String suffix)
    {
        // A suffix longer than the buffer cannot match, and this check also keeps bufferIndex from
        // going below zero.
        if (suffix.length() > buffer.length())
        	return false;

        int endIndex = suffix.length() - 1;
        int bufferIndex = buffer.length() - 1;
        for (; endIndex >= 0; endIndex--)
        {
            // The characters are compared from the end backwards. For "ab;" and ";", only index 2
            // is checked, against ';'.
            if (buffer.charAt(bufferIndex--) != suffix.charAt(endIndex))
            {
                return false;
            }
        }
        return true;
    }

    public String getCommand()
    {
    	return "runsql";
    }
}
