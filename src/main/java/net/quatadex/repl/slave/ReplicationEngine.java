/*
 * Runs a background thread that copies table data between two HTTP object clients, called planet
 * and satellite. The constructor builds two table trees, master and slave, from cache tables whose
 * replication tag names them. Foreign keys tagged "p" give each table's parent, and keys tagged
 * "d" give tables that must finish first. Each node also gets the key filter values for its
 * columns. The run loop waits on a semaphore, then replicates the whole master tree and then the
 * whole slave tree, once both clients are logged in and ready. Subclasses supply the per-table
 * copy through replicateTable.
 */
package net.quatadex.repl.slave;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import net.taldatec.client.HttpObjClient;
import net.taldatec.client.IObjEventListener;
import net.taldatec.client.ObjEvent;
import net.taldatec.logging.ILog;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.CacheForeignKey;
import net.taldatec.transaction.CacheTable;
import net.taldatec.transaction.CacheTableColumn;
import net.taldatec.transaction.TransactException;

public abstract class ReplicationEngine extends Thread {
	/**
	 * Used only as a monitor for wait and notifyAll; nothing is ever added to it.
	 */
	private Vector<String> eventSem = new Vector<String>();
	private Cache cache;
	/**
	 * Set by shutDown; checked after each wait, sweep and table so a run can end part way.
	 */
	protected boolean stop;
	protected TableTree slave;
	protected TableTree master;
	/**
	 * Replaced by the map passed to the constructor.
	 */
	private LinkedHashMap<String, Object> keyFilterColumnValues = new LinkedHashMap<>();
	private String planetUrl;
	private String planetUid;
	private String planetPwd;
	private HttpObjClient planetClient;
	private String satelliteUrl;
	private String satelliteUid;
	private String satellitePwd;
	private HttpObjClient satelliteClient;
	private PlanetListener planetListener = new PlanetListener();
	private SatelliteListener satelliteListener = new SatelliteListener();
	protected ILog log;
	
	public ReplicationEngine(Cache cache, LinkedHashMap<String, Object> keyFilterColumnValues, ILog log) throws Exception {
		super();
		this.log = log;
		this.cache = cache;
		this.keyFilterColumnValues = keyFilterColumnValues;
		
		// A table tagged "head-slave" must exist, since head is dereferenced without a null check.
		CacheTable head = getReplicationHead(cache, "head-slave");
		slave = new TableTree(null, head.getTableName());
		// Only head columns whose names are keys in the filter map get a value, so the root
		// filters on just those columns.
		for(String cn: head.getCacheTableColumns().keySet()) {
			CacheTableColumn ctc = head.getCacheTableColumns().get(cn);
			Object o = getKeyFilterColumnValues().get(ctc.getColumnName());
			if( o != null ) {
				slave.addKeyFilterColumnValue(ctc.getColumnName(), o);
			}
		}
		Vector<CacheTable> v = getReplicationTables(cache, "slave");
		// The match is by substring, so the head table matches too; it is the root already.
		v.remove(head);
		// Each addToTableTree call places at most one table, so the loop runs once per table. A
		// table whose parent is not placed yet waits for a later call.
		while( v.size() > 0){
			int before = v.size();
			addToTableTree(slave,v);
			int after = v.size();
			// Stops the loop when no table could be placed. For example, if three tables remain
			// and a call places none, the size stays 3 and the constructor throws rather than
			// looping forever on a missing or cyclic parent.
			if( before > 0 && before == after) {
				throw new Exception(">> Unable to resolve slave replication tree "+v);
			}
		}
		head = getReplicationHead(cache, "head-master");
		master = new TableTree(null, head.getTableName());
		for(String cn: head.getCacheTableColumns().keySet()) {
			CacheTableColumn ctc = head.getCacheTableColumns().get(cn);
			Object o = getKeyFilterColumnValues().get(ctc.getColumnName());
			if( o != null ) {
				master.addKeyFilterColumnValue(ctc.getColumnName(), o);
			}
		}
		// "master" also matches "head-master", so the head is removed next, as with the slave
		// tree.
		v = getReplicationTables(cache, "master");
		v.remove(head);
		while( v.size() > 0){
			int before = v.size();
			addToTableTree(master,v);
			int after = v.size();
			if( before > 0 && before == after) {
				throw new Exception(">> Unable to resolve master replication tree "+v);
			}
		}
	}

	/**
	 * A hook that subclasses may override; by default it delegates to the node's own recursive
	 * replicate.
	 */
	protected boolean replicateTableTree(String context, HttpObjClient satellite, HttpObjClient planet, TableTree tableTree, int pass, int run) throws Exception {
		return tableTree.replicate(context, satellite, planet, pass, run);
	}
	
	
	protected boolean isDone(TableTree tableTree) throws Exception {
		return tableTree.allDone();
	}
	
	
	private class SatelliteListener implements IObjEventListener { //client side listener
		@Override
		public void processObjEvent(ObjEvent e) {
			// Event type 2 is treated as the connection going down and type 4 as ready; other
			// types are ignored.
			switch (e.getType()) {
			case 2: {
				onSatelliteDown();
				break;
			}
			case 4: {
				onSatelliteReady();
				break;
			}
			}
		}

		@Override
		public boolean hasInterestIn(ObjEvent e) {
			return true;
		}
	}

	private class PlanetListener implements IObjEventListener { //client side listener
		@Override
		public void processObjEvent(ObjEvent e) {
			switch (e.getType()) {
			case 2: {
				onPlanetDown();
				break;
			}
			case 4: {
				onPlanetReady();
				break;
			}
			// Type 6 from the planet wakes the run loop at once instead of waiting out the
			// timeout.
			case 6: {
				triggerReplication();
				break;
			}
			}
		}

		@Override
		public boolean hasInterestIn(ObjEvent e) {
			return true;
		}
	}

	/**
	 * Set only by a type 4 event, and cleared on logout or before a new login; guarded by this
	 * object's monitor.
	 */
	private boolean planetReady = false;
	private boolean satelliteReady = false;
	
	private synchronized void onPlanetReady() {
		planetReady = true;
	}
	
	private synchronized void onSatelliteReady() {
		satelliteReady = true;
	}
	
	/**
	 * Logs out and drops the client, so the next getPlanet(false) logs in again.
	 */
	private void onPlanetDown() {
		getPlanet(true);
	}

	private void onSatelliteDown() {
		getSatellite(true);
	}
	
	/**
	 * With logout set, it logs out and returns null. Otherwise it logs in if there is no client
	 * and returns the client only once a ready event has set satelliteReady. A fresh login has
	 * just cleared that flag, so the caller usually gets null until the event arrives.
	 */
	private synchronized HttpObjClient getSatellite(boolean  logout) {
		if( logout ) {
			satelliteReady = false;
			if( satelliteClient != null ) {
				satelliteClient.logout(satelliteUrl);
				satelliteClient = null; //login again
			}
			return null;
		}
		if (satelliteClient == null) {
			satelliteReady = false;
			HttpObjClient client = new HttpObjClient();
			try {
				client.login(satelliteListener, satelliteUrl, new Integer(1), satelliteUid, satellitePwd, "rep");
				satelliteClient = client;
				satelliteClient.setUrl(satelliteUrl);
			} catch (TransactException e) {
				e.printStackTrace();
			}
		}
		if (satelliteClient == null) {
			return null;
		}
		
		if( !satelliteReady ) {
			return null;
		}
		
		return satelliteClient;
	}
	
	private synchronized HttpObjClient getPlanet(boolean logout) {
		if( logout ) {
			planetReady = false;
			if( planetClient != null ) {
				planetClient.logout(planetUrl);
				planetClient = null; //login again
			}
			return null;
		}

		if (planetClient == null) {
			planetReady = false;
			HttpObjClient client = new HttpObjClient();
			try {
				// The "pos_cd" filter value is cast to String; a value of another type throws
				// ClassCastException here.
				client.login(planetListener, planetUrl, new Integer(2), planetUid, planetPwd, (String)this.getKeyFilterColumnValues().get("pos_cd"));
				planetClient=client;
				planetClient.setUrl(planetUrl);
			} catch (TransactException e) {
				e.printStackTrace();
			}
		}
		
		if( planetClient == null ) {
			return null;
		}
		
		if( !planetReady ) {
			return null;
		}
		
		return planetClient;
	}
	
	/**
	 * Returns false without doing any work when either client is missing or not ready. Otherwise
	 * it returns true if any replicateTable call in either tree reported activity.
	 */
	protected boolean replicate(int run) throws Exception {
		boolean activity = false;
		HttpObjClient planet = getPlanet(false);
		if( planet == null ) {
			return activity;
		}
		HttpObjClient satellite = getSatellite(false);
		if( satellite == null ) {
			return activity;
		}
		// Clears every done flag so each table is handled again in this run.
		master.reset();
		slave.reset();
		int pass = 0;
		// Each sweep handles every node whose dependencies are done and retries the rest. For
		// example, if B depends on its later sibling C, sweep 0 skips B and copies C, and sweep 1
		// then copies B.
		while(!stop && !master.allDone()) {
			if( replicateTableTree("master", satellite, planet, master, pass, run) ) {
				activity = true;
			}
			pass++;
		}
		pass = 0;
		while(!stop && !slave.allDone()) {
			if( replicateTableTree("slave", satellite, planet, slave, pass, run) ) {
				activity = true;
			}
			pass++;
		}
		return activity;
	}
	
	/**
	 * Matches by substring, so head tables are included too.
	 */
	private Vector<CacheTable> getReplicationTables(Cache cache, String replication) {
		Vector<CacheTable> v = new Vector<>();
		for(String t: cache.getCacheTables().keySet()) {
			CacheTable ct = cache.getCacheTables().get(t);
			String r = ct.getReplication();
			if( r != null && r.contains(replication)) {
				v.add(ct);
			}
		}
		return v;
	}
	
	/**
	 * Returns the first match in the cache's table order, or null if no table matches.
	 */
	private CacheTable getReplicationHead(Cache cache, String replication) {
		for(String t: cache.getCacheTables().keySet()) {
			CacheTable ct = cache.getCacheTables().get(t);
			String r = ct.getReplication();
			if( r != null && r.contains(replication)) {
				return ct;
			}
		}
		return null;
	}

	/**
	 * Places at most one table from v, the first in order whose parent is already in the tree or
	 * which has no "p" key. A table without a parent goes directly under root. Names in "d" keys
	 * become dependencies, which are looked up by name at replication time.
	 */
	private void addToTableTree(TableTree root, Vector<CacheTable> v) throws Exception {
		for(CacheTable ct: v) {
			String parent = null;
			Vector<String> deps = new Vector<>();
			boolean self = false;
			for(String fkn: ct.getForeignKeys().keySet()) {
				CacheForeignKey cfk = ct.getForeignKeys().get(fkn);
				String replication = cfk.getReplication();
				if( replication != null ) {
					if( replication.equalsIgnoreCase("p")) {
						// A table may have only one "p" key.
						if( parent != null) {
							throw new Exception("Table "+ct.getTableName()+"  more than one Replication Parent defined");
						}
						parent = cfk.getParentTable().getTableName();
					} else if( replication.equalsIgnoreCase("d")) {
						deps.add(cfk.getParentTable().getTableName());
					} else if( replication.equalsIgnoreCase("s")) {
						self = true;
					}
				}
				
			}
			if( parent == null ){
				TableTree tt = root.addChild(ct.getTableName());
				tt.dependencies.addAll(deps);
				for(String cn: ct.getCacheTableColumns().keySet()) {
					CacheTableColumn ctc = ct.getCacheTableColumns().get(cn);
					Object o = getKeyFilterColumnValues().get(ctc.getColumnName());
					if( o != null ) {
						tt.addKeyFilterColumnValue(ctc.getColumnName(), o);
					}
				}
				// Removing from v inside the for-each is followed at once by return, so the
				// iterator is not used again.
				v.remove(ct);
				return;
			} else {
				// Only the tree built so far is searched; a table whose parent is not there yet
				// is left for a later call.
				TableTree ptt = root.getNode(parent);
				if( ptt != null ) {
					TableTree tt = ptt.addChild(ct.getTableName());
					tt.dependencies.addAll(deps);
					for(String cn: ct.getCacheTableColumns().keySet()) {
						CacheTableColumn ctc = ct.getCacheTableColumns().get(cn);
						Object o = getKeyFilterColumnValues().get(ctc.getColumnName());
						if( o != null ) {
							tt.addKeyFilterColumnValue(ctc.getColumnName(), o);
						}
					}
					v.remove(ct);
					return;
				}
			}
		}
	}

	protected abstract boolean replicateTable(String context, TableTree tableTree, HttpObjClient satellite, HttpObjClient planet) throws Exception;

	/**
	 * A node of a replication tree. Children are keyed by table name, the done flag tracks the
	 * current run, and dependencies are table names resolved from the root.
	 */
	protected class TableTree {
		private TableTree parent;
		private String name;
		private Vector<String> dependencies = new Vector<String>();
		private LinkedHashMap<String, TableTree> children = new LinkedHashMap<>();
		private boolean done;
		private LinkedHashMap<String, Object> keyFilterColumnValues = new LinkedHashMap<>();
		
		public String getName() {
			return name;
		}
		public TableTree(TableTree parent, String name) {
			super();
			this.parent = parent;
			this.name = name;
		}
		
		/**
		 * True only when this node and every node below it are done.
		 */
		public boolean allDone() {
			if( !isDone()) {
				return false;
			}
			for(String cn: children.keySet()) {
				TableTree c = children.get(cn);
				if( !c.allDone()) {
					return false;
				}
			}
			return true;
		}
		
		public TableTree addChild(String name) {
			TableTree child = new TableTree(this, name);
			// Adding a child with a name already present replaces the earlier child.
			children.put(name, child);
			return child;
		}
		
		public TableTree getRoot() {
			if( parent == null ) {
				return this;
			} else {
				return parent.getRoot();
			}
		}
		
		/**
		 * Searches depth first in insertion order and returns the first node with that name, or
		 * null.
		 */
		public TableTree getNode(String name) {
			if( this.name.equals(name) ) {
				return this;
			}
			
			for(String cn: children.keySet()) {
				TableTree c = children.get(cn);
				TableTree t = c.getNode(name);
				if( t != null ) {
					return t;
				}
			}
			return null;
		}
		
		public void reset() {
			setDone(false);
			
			for(String cn: children.keySet()) {
				TableTree c = children.get(cn);
				c.reset();
			}
		}
		
		public boolean isDone() {
			return done;
		}
		public void setDone(boolean done) {
			this.done = done;
		}
		public boolean replicate(String context, HttpObjClient satellite, HttpObjClient planet, int pass, int run) throws Exception {
			boolean activity = false;
			if( !isDone() ) {
				for(String key: dependencies) {
					// Each dependency is looked up from the root on every call. A name found in
					// neither this tree nor anywhere else in it throws, including a table that
					// exists only in the other tree.
					TableTree dep = getRoot().getNode(key);
					if( dep == null ) {
						throw new Exception("unknown dependency: "+key);
					}
					if( !dep.isDone()) {
						// Returns before visiting the children, so this whole subtree waits for a
						// later sweep.
						return activity;
					}
				}
				if( stop ) {
					return false;
				}
				if( replicateTable(context, this, satellite, planet) ) {
					activity = true;
				}
				// The node is marked done even when replicateTable reports no activity; only an
				// exception leaves it undone.
				setDone(true);
			}

			for(String cn: children.keySet()) {
				TableTree c = children.get(cn);
				// Children receive run+1, so run grows by one per level. For example, root 0 gives
				// child 1 and grandchild 2.
				if( c.replicate(context, satellite, planet, pass, run+1) ) {
					activity = true;
				}
				if( stop ) {
					return false;
				}
			}
			return activity;
		}
		
		public LinkedHashMap<String, Object> getKeyFilterColumnValues() {
			return keyFilterColumnValues;
		}
		
		public void addKeyFilterColumnValue(String name, Object value) {
			keyFilterColumnValues.put(name, value);
		}
	}

	public LinkedHashMap<String, Object> getKeyFilterColumnValues() {
		return keyFilterColumnValues;
	}
	
	@Override
	public void run() {
		// run stays 0 here, so levels below the root see 1, 2 and so on.
		int run = 0;
		long timeout = 1000;
		while (!stop) {
			synchronized (eventSem) {
				try {
					// Waits up to the timeout; triggerReplication or shutDown ends the wait early.
					// A notify sent while replicate is running is not remembered.
					eventSem.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if( stop ) {
				return;
			}
			try {
				// Polls again after 1 second if anything was copied, or after 20 seconds if
				// nothing was.
				if(replicate(run)) {
					timeout = 1000; 
				} else {
					timeout = 20000;
				}
				
			} catch (Exception e) {
				// Both clients are logged out after any failure, so the next cycle logs in again
				// from scratch.
				log.log("runRepl", e);
				onPlanetDown();
				onSatelliteDown();
			}
		}
	}

	public void triggerReplication() {
		synchronized (eventSem) {
			eventSem.notifyAll();
		}
	}

	public void shutDown() {
		// stop is set before notifying, so the woken thread sees it and returns.
		stop = true;
		synchronized (eventSem) {
			eventSem.notifyAll();
		}
	}

	public String getPlanetUrl() {
		return planetUrl;
	}

	/**
	 * URLs, user ids and passwords are read at login, so they must be set before the thread first
	 * replicates.
	 */
	public void setPlanetUrl(String planetUrl) {
		this.planetUrl = planetUrl;
	}

	public String getPlanetUid() {
		return planetUid;
	}

	public void setPlanetUid(String planetUid) {
		this.planetUid = planetUid;
	}

	public String getPlanetPwd() {
		return planetPwd;
	}

	public void setPlanetPwd(String planetPwd) {
		this.planetPwd = planetPwd;
	}

	public String getSatelliteUrl() {
		return satelliteUrl;
	}

	public void setSatelliteUrl(String satelliteUrl) {
		this.satelliteUrl = satelliteUrl;
	}

	public String getSatelliteUid() {
		return satelliteUid;
	}

	public void setSatelliteUid(String satelliteUid) {
		this.satelliteUid = satelliteUid;
	}

	public String getSatellitePwd() {
		return satellitePwd;
	}

	public void setSatellitePwd(String satellitePwd) {
		this.satellitePwd = satellitePwd;
	}
}
