/*
 * Runs the runsql command end to end through Main.run against an embedded Derby database named
 * "run" in a temporary folder, checking exit codes and table contents. It also calls
 * RunSql.extractStatements directly. Because GlobalContext outlives each test, setUp rebuilds
 * /config/db and /config/root every time, and main resets /config/exitCode before each run.
 */
package zero.data.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.cli.Main;
import zero.core.context.GlobalContext;

public class RunSqlTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp()
	{
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("class", "org.apache.derby.jdbc.EmbeddedDataSource");
		config.put("databaseName", "db/run");
		config.put("createDatabase", "create");
		Map<String, Object> databases = new HashMap<String, Object>();
		databases.put("run", config);
		// Replacing the whole /config/db map drops any second database an earlier test added, so
		// findDbKey finds exactly one.
		GlobalContext.zput("/config/db", databases);
		GlobalContext.zput("/config/root", folder.getRoot().getPath());
	}

	private static int main(String... args)
	{
		// Without this reset, the 1 left by a failed run would carry over into the next run's exit
		// code.
		GlobalContext.zput("/config/exitCode", 0);
		return Main.run(args);
	}

	private static String file(String name, String text) throws IOException
	{
		// The bare name returned is passed to runsql as a relative file name; /config/root points
		// at the same folder.
		Files.writeString(new File(folder.getRoot(), name).toPath(), text);
		return name;
	}

	private static int count(String table) throws SQLException
	{
		// Opens the database directly by path, bypassing the providers; "db/run" under the root is
		// where setUp's relative name resolves.
		try (Connection connection = DriverManager.getConnection("jdbc:derby:" + folder.getRoot() + "/db/run");
				ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table))
		{
			rows.next();
			return rows.getInt(1);
		}
	}

	@Test
	public void runsFileInOneTransaction() throws Exception
	{
		// The file mixes "--" and "//" comment lines, a statement split over two lines and two
		// statements on one line; all three statements must run.
		file("fill.sql", "-- a table\nCREATE TABLE item (id INT,\n\tname VARCHAR(10));\n  // two rows\nINSERT INTO item VALUES (1, 'a'); INSERT INTO item VALUES (2, 'b');\n");
		assertEquals(0, main("runsql", "run", "fill.sql"));
		assertEquals(2, count("item"));
		file("more.sql", "INSERT INTO item VALUES (3, 'c');");
		// With the key left out, the only configured database is chosen.
		assertEquals(0, main("runsql", "more.sql"));
		assertEquals(3, count("item"));
	}

	@Test
	public void usageErrorsExitWithOne()
	{
		assertEquals(1, main());
		assertEquals(1, main("nosuch"));
		assertEquals(1, main("runsql"));
		assertEquals(1, main("runsql", "run", "a.sql", "b.sql"));
		// A second database leaves findDbKey with no single key, so a command that omits the key
		// is expected to fail.
		GlobalContext.zput("/config/db/other", new HashMap<String, Object>());
		assertEquals(1, main("runsql", "a.sql"));
	}

	@Test
	public void failuresBeforeAnyStatementExitWithOne() throws Exception
	{
		assertEquals(1, main("runsql", "run", "missing.sql"));
		// A file holding only comments has no statements to run.
		assertEquals(1, main("runsql", "run", file("empty.sql", "-- nothing\n\n")));
		assertEquals(1, main("runsql", "unconfigured", file("one.sql", "CREATE TABLE one (a INT);")));
	}

	@Test
	public void failingStatementRollsBackAll() throws Exception
	{
		file("fail.sql", "CREATE TABLE gone (a INT);\nINSERT INTO gone VALUES (1);\nINSERT INTO nosuch VALUES (1);\n");
		assertEquals(1, main("runsql", "run", "fail.sql"));
		// The CREATE TABLE is rolled back along with the inserts, so counting the table fails.
		assertThrows(SQLException.class, () -> count("gone"));
	}

	@Test
	public void extractsStatements() throws Exception
	{
		RunSql task = new RunSql();
		// The line break inside a statement is dropped and the next line's leading space is kept.
		// The ";" is removed, text after a ";" keeps its leading space, and comment lines are
		// skipped even when indented.
		assertEquals(Arrays.asList("CREATE TABLE t ( a INT)", "INSERT 1", " INSERT 2"),
				task.extractStatements(new StringReader("CREATE TABLE t (\n a INT);\n-- c\n  // d\nINSERT 1; INSERT 2;\n")));
		// A comment after the final ";" is discarded.
		assertEquals(Arrays.asList("CREATE TABLE t (a INT)"), task.extractStatements(new StringReader("CREATE TABLE t (a INT); -- the table")));
		// Comment-only input is expected to give this single marker string, not an empty list.
		assertEquals(Arrays.asList("STATEMENT_FIND_FAILED"), task.extractStatements(new StringReader("-- only a comment\n")));
	}
}
