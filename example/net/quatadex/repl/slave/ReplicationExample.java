package net.quatadex.repl.slave;

import java.util.LinkedHashMap;

import net.taldatec.client.HttpObjClient;
import net.taldatec.logging.ILog;
import net.taldatec.server.ObjServer;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.CacheForeignKey;
import net.taldatec.transaction.CacheTable;
import net.taldatec.transaction.CacheTableColumn;

/**
 * Example caller: runs the engine against a planet and a satellite ObjServer stand-in until both
 * trees have been handed over once, and prints each table it is handed.
 */
public class ReplicationExample extends ReplicationEngine {

	public ReplicationExample(Cache cache, LinkedHashMap<String, Object> keyFilterColumnValues, ILog log) throws Exception {
		super(cache, keyFilterColumnValues, log);
	}

	/**
	 * Copies no rows: it only shows what the engine hands over, so it never changes anything.
	 */
	@Override
	protected boolean replicateTable(String context, TableTree tableTree, HttpObjClient satellite, HttpObjClient planet) throws Exception {
		System.out.println(context+" "+tableTree.getName()+" "+tableTree.getKeyFilterColumnValues());
		return false;
	}

	private static CacheTable table(Cache cache, String name, String replication, String... columns) {
		CacheTable t = new CacheTable(name, replication);
		for(String c: columns) {
			t.getCacheTableColumns().put(c, new CacheTableColumn(c));
		}
		cache.getCacheTables().put(name, t);
		return t;
	}

	/**
	 * A shop head table for both trees; master tables item, tax and price (parent item, depends on
	 * tax); slave tables sale, sale_line (parent sale) and payment (depends on sale_line).
	 */
	static Cache cache() {
		Cache cache = new Cache();
		table(cache, "shop", "head-master,head-slave", "pos_cd");
		CacheTable item = table(cache, "item", "master", "item_cd");
		CacheTable tax = table(cache, "tax", "master", "tax_cd");
		CacheTable price = table(cache, "price", "master", "item_cd", "tax_cd");
		price.getForeignKeys().put("fk_price_item", new CacheForeignKey(item, "p"));
		price.getForeignKeys().put("fk_price_tax", new CacheForeignKey(tax, "d"));
		CacheTable sale = table(cache, "sale", "slave", "sale_id", "pos_cd");
		CacheTable line = table(cache, "sale_line", "slave", "sale_id");
		line.getForeignKeys().put("fk_line_sale", new CacheForeignKey(sale, "p"));
		table(cache, "payment", "slave", "sale_id").getForeignKeys().put("fk_payment_line", new CacheForeignKey(line, "d"));
		return cache;
	}

	public static void main(String[] args) throws Exception {
		ObjServer planet = new ObjServer(0, "planet", "planet-pwd");
		ObjServer satellite = new ObjServer(0, "satellite", "satellite-pwd");
		LinkedHashMap<String, Object> keyFilterColumnValues = new LinkedHashMap<>();
		keyFilterColumnValues.put("pos_cd", "P01");
		ReplicationExample engine = new ReplicationExample(cache(), keyFilterColumnValues, (context, e) -> System.out.println(context+": "+e));
		engine.setPlanetUrl(planet.getUrl());
		engine.setPlanetUid("planet");
		engine.setPlanetPwd("planet-pwd");
		engine.setSatelliteUrl(satellite.getUrl());
		engine.setSatelliteUid("satellite");
		engine.setSatellitePwd("satellite-pwd");
		engine.start();
		// News from the planet wakes the engine instead of letting it wait out its 20 s timeout.
		while( !(engine.master.allDone() && engine.slave.allDone()) ) {
			planet.send(6);
			Thread.sleep(200);
		}
		engine.shutDown();
		engine.join();
		planet.stop();
		satellite.stop();
	}
}
