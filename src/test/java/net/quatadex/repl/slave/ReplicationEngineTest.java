/*
 * Tests ReplicationEngine through Recorder, a subclass whose replicateTable records each call as
 * "context table filter" and can be made to sleep, throw, or report a change for one table. Before
 * each test, startServers opens fresh planet and satellite ObjServer instances on free ports.
 * engine() then points a Recorder at them with matching credentials and a pos_cd=P01 key filter.
 * Sessions open and events arrive on other threads, so the tests poll with repeat instead of
 * asserting after a single call.
 */
package net.quatadex.repl.slave;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.taldatec.client.HttpObjClient;
import net.taldatec.logging.ILog;
import net.taldatec.server.ObjServer;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.CacheForeignKey;
import net.taldatec.transaction.CacheTable;

class ReplicationEngineTest {
	private ObjServer planet;
	private ObjServer satellite;
	/**
	 * Filled from the engine's thread through the ILog lambda in engine(), so it is a synchronized
	 * Vector; every engine made in one test shares it.
	 */
	private Vector<String> logged = new Vector<>();

	/** The caller's part: records each table it is handed. */
	static class Recorder extends ReplicationEngine {
		/**
		 * These fields are set by the test thread and read on the engine's thread, hence Vector
		 * and volatile.
		 */
		Vector<String> calls = new Vector<>();
		/**
		 * The empty string matches no table name, so by default no table reports a change.
		 */
		volatile String changed = "";
		volatile long sleep;
		volatile Exception failure;

		Recorder(Cache cache, LinkedHashMap<String, Object> keyFilterColumnValues, ILog log) throws Exception {
			super(cache, keyFilterColumnValues, log);
		}

		@Override
		protected boolean replicateTable(String context, TableTree tableTree, HttpObjClient satellite, HttpObjClient planet) throws Exception {
			calls.add(context+" "+tableTree.getName()+" "+tableTree.getKeyFilterColumnValues());
			Thread.sleep(sleep);
			if( failure != null ) {
				throw failure;
			}
			return changed.equals(tableTree.getName());
		}
	}

	interface Step {
		void run() throws Exception;
	}

	@BeforeEach
	void startServers() throws Exception {
		// Port 0 lets the system pick a free port, which getUrl reads back.
		planet = new ObjServer(0, "pu", "pp");
		satellite = new ObjServer(0, "su", "sp");
	}

	@AfterEach
	void stopServers() {
		planet.stop();
		satellite.stop();
	}

	private Recorder engine(Cache cache) throws Exception {
		LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
		filter.put("pos_cd", "P01");
		Recorder e = new Recorder(cache, filter, (context, ex) -> logged.add(context+" "+ex.getMessage()));
		e.setPlanetUrl(planet.getUrl());
		e.setPlanetUid("pu");
		e.setPlanetPwd("pp");
		e.setSatelliteUrl(satellite.getUrl());
		e.setSatelliteUid("su");
		e.setSatellitePwd("sp");
		return e;
	}

	/** Repeats the step, for at most 5 s (well below the 20 s idle timeout), until done. */
	private static void repeat(Step step, BooleanSupplier done) throws Exception {
		// 50 rounds of 100 ms give the 5 s bound; the final assert fails the test if done never
		// became true.
		for(int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			step.run();
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	void constructorBuildsBothTrees() throws Exception {
		// sale, put last, comes after its child sale_line and after payment, which depends on that
		Cache cache = ReplicationExample.cache();
		// Putting an existing key keeps its place in a LinkedHashMap, so it is removed first to
		// move sale to the end.
		cache.getCacheTables().put("sale", cache.getCacheTables().remove("sale"));
		Recorder e = engine(cache);
		repeat(() -> e.replicate(0), () -> !e.calls.isEmpty());
		assertEquals(List.of("master shop {pos_cd=P01}", "master item {}", "master tax {}", "master price {}",
				"slave shop {pos_cd=P01}", "slave sale {pos_cd=P01}", "slave sale_line {}", "slave payment {}"), e.calls);

		Cache twoParents = ReplicationExample.cache();
		// Replacing fk_price_tax with a "p" key gives price two parents, item and tax, so the
		// constructor must refuse the cache.
		twoParents.getCacheTables().get("price").getForeignKeys().put("fk_price_tax", new CacheForeignKey(new CacheTable("tax", "master"), "p"));
		assertTrue(assertThrows(Exception.class, () -> engine(twoParents)).getMessage().contains("more than one Replication Parent"));
		Cache noParent = ReplicationExample.cache();
		// sale_line still points at the removed sale.
		noParent.getCacheTables().remove("sale");
		assertTrue(assertThrows(Exception.class, () -> engine(noParent)).getMessage().contains("Unable to resolve slave replication tree"));
	}

	@Test
	void replicatesOnlyWhileBothSessionsAreReady() throws Exception {
		Recorder e = engine(ReplicationExample.cache());
		repeat(() -> e.replicate(0), () -> !e.calls.isEmpty());
		assertEquals(List.of("2 P01"), planet.getLogins());
		assertEquals(List.of("1 rep"), satellite.getLogins());

		// after the planet went down and came back on the same port, the engine logs in again
		int port = URI.create(planet.getUrl()).getPort();
		// The new server reuses the port, so the URL the engine already holds stays valid.
		planet.stop();
		planet = new ObjServer(port, "pu", "pp");
		repeat(() -> e.replicate(0), () -> !planet.getLogins().isEmpty());
		// Cleared so that the next repeat proves a cycle ran against the new planet.
		e.calls.clear();
		repeat(() -> e.replicate(0), () -> !e.calls.isEmpty());

		// With a wrong satellite password, each replicate returns false and replicateTable is
		// never reached.
		Recorder refused = engine(ReplicationExample.cache());
		refused.setSatellitePwd("wrong");
		for(int i = 0; i < 3; i++) {
			assertFalse(refused.replicate(0));
		}
		assertTrue(refused.calls.isEmpty());

		// a planet that accepts the login but has not yet sent event 4
		try (ServerSocket fake = new ServerSocket(0)) {
			Recorder waiting = engine(ReplicationExample.cache());
			waiting.setPlanetUrl("http://localhost:"+fake.getLocalPort());
			// Runs on its own thread because the login blocks, waiting for the status line, until
			// the fake answers.
			FutureTask<Boolean> first = new FutureTask<>(() -> waiting.replicate(0));
			new Thread(first).start();
			try (Socket session = fake.accept()) {
				OutputStream out = session.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				assertFalse(first.get());
				assertFalse(waiting.replicate(0));
				assertTrue(waiting.calls.isEmpty());
				// The reader thread turns this line into event 4, so the session becomes ready.
				out.write("4\n".getBytes());
				repeat(() -> waiting.replicate(0), () -> !waiting.calls.isEmpty());
			}
		}
	}

	@Test
	void runLoopWakesOnNewsAndTriggerAndLogsFailures() throws Exception {
		Recorder e = engine(ReplicationExample.cache());
		// price lies below the root shop, so its change must make replicate return true.
		e.changed = "price";
		repeat(() -> e.replicate(0), () -> !e.calls.isEmpty());
		assertTrue(e.replicate(0), "a change below the root is activity");
		e.changed = "";
		e.start();
		// the first cycles log in; once a cycle has run and changed nothing, the loop waits 20 s
		repeat(e::triggerReplication, () -> e.calls.size() >= 8);
		// Lets the running cycle finish, so that its calls are not mistaken for the next wake-up.
		Thread.sleep(200);
		e.calls.clear();
		repeat(() -> planet.send(6), () -> !e.calls.isEmpty());
		Thread.sleep(200);
		e.calls.clear();
		repeat(e::triggerReplication, () -> !e.calls.isEmpty());
		e.failure = new Exception("boom");
		repeat(e::triggerReplication, () -> !logged.isEmpty());
		assertEquals("runRepl boom", logged.get(0));
		e.shutDown();
	}

	@Test
	void shutDownEndsTheEngineAtOnce() throws Exception {
		Recorder e = engine(ReplicationExample.cache());
		e.start();
		Thread.sleep(100);
		e.shutDown();
		e.join(500);
		assertFalse(e.isAlive());

		// during a cycle
		Recorder busy = engine(ReplicationExample.cache());
		// At 300 ms per table, the eight calls would take 2400 ms, so ending within the 1000 ms
		// join shows the cycle is cut short.
		busy.sleep = 300;
		busy.start();
		repeat(busy::triggerReplication, () -> busy.calls.contains("master item {}"));
		busy.shutDown();
		busy.join(1000);
		assertFalse(busy.isAlive());
	}

	@Test
	void exampleRunsBothTreesAndEnds() {
		// main polls until both trees are done; 10 s bounds it well below the 20 s idle timeout.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> ReplicationExample.main(new String[0]));
	}
}
