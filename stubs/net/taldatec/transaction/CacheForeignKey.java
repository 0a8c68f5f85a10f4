/* Stand-in for the outside CacheForeignKey: the parent table and the replication flag (p, d, s or null). */
package net.taldatec.transaction;

public class CacheForeignKey {
	private CacheTable parentTable;
	private String replication;

	public CacheForeignKey(CacheTable parentTable, String replication) {
		this.parentTable = parentTable;
		this.replication = replication;
	}

	public CacheTable getParentTable() {
		return parentTable;
	}

	public String getReplication() {
		return replication;
	}
}
