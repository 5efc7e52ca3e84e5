package com.cynotor.PlayTimeV2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubServer;

// Starts the stand-in server on a temporary folder, with the packaged plug-in jar in its plugins/,
// against the table playtime of the database minecraft on localhost:3306
abstract class ServerTest {

	@TempDir
	File dir;
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	StubServer server;
	Thread mainThread;
	Connection db;

	@BeforeEach
	void dropTable() throws Exception {
		// Each test begins with the table dropped, so a start meets no table unless the test
		// creates one first.
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/minecraft", "root", "");
		sql("DROP TABLE IF EXISTS playtime");
	}

	@AfterEach
	void closeDatabase() throws Exception {
		stop();
		db.close();
	}

	void stop() throws Exception {
		// Only a started server whose main thread is still alive gets "stop". The join waits for
		// shutdown before the next test reuses the database.
		if (server != null && mainThread.isAlive()) {
			type("stop");
			mainThread.join();
		}
	}

	// Lines written to plugins/PlayTimeV2/config.yml first, over the defaults in the jar
	void start(String... config) throws Exception {
		File data = new File(dir, "plugins/PlayTimeV2");
		data.mkdirs();
		if (config.length > 0) {
			Files.write(new File(data, "config.yml").toPath(), Arrays.asList(config));
		}
		// This takes the first built jar in target/. Without a prior package build, jars is null
		// or empty and this line throws.
		File[] jars = new File("target").listFiles((folder, name) -> name.matches("PlayTimeV2-.*\\.jar"));
		Files.copy(jars[0].toPath(), new File(dir, "plugins/PlayTimeV2.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Autoflush makes each printed line reach the buffer that lines() reads.
		server = new StubServer(dir, new PrintStream(output, true));
		server.loadPlugins();
		mainThread = new Thread(server::run);
		mainThread.start();
	}

	// Each line as typed at the console, carried out before the next
	void type(String... lines) throws Exception {
		for (String line : lines) {
			// get() blocks until the server has carried out the line, so output and database
			// changes are visible afterwards.
			server.type(line).get();
		}
	}

	List<String> lines() {
		// The whole buffer is re-read on every call, so output written since the last look is
		// included.
		return Arrays.asList(output.toString().split("\n"));
	}

	String lastLine() {
		List<String> lines = lines();
		return lines.get(lines.size() - 1);
	}

	long count(String start) {
		return lines().stream().filter(line -> line.startsWith(start)).count();
	}

	static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		// This polls every 100 ms for up to seconds*10 tries, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	PlayTimeV2 plugin() {
		return (PlayTimeV2) server.getPlugin("PlayTimeV2");
	}

	// Runs a statement on the test's own connection; a query gives its values, row by row
	List<Object> sql(String sql, Object... params) throws Exception {
		List<Object> values = new ArrayList<>();
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			// execute() is true only for statements that produce a result set; updates and DDL add
			// nothing to values.
			if (statement.execute()) {
				ResultSet rs = statement.getResultSet();
				while (rs.next()) {
					// Values of every column are flattened into one list, row after row.
					for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
						values.add(rs.getObject(column));
					}
				}
			}
		}
		return values;
	}

	// Playtime, PlaytimeDeath and LastDeath of a player
	List<Object> row(String player) throws Exception {
		return sql("SELECT Playtime, PlaytimeDeath, LastDeath FROM playtime WHERE Username = ?", player);
	}
}
