/* Stand-in for the outside CacheTable: a table's name, replication setting, columns and foreign keys. */
package net.taldatec.transaction;

import java.util.LinkedHashMap;

/**
 * Keeps a table's name and replication setting; the getters return the live, insertion-ordered
 * column and foreign-key maps, which callers fill.
 */
public class CacheTable {
	private String tableName;
	private String replication;
	private LinkedHashMap<String, CacheTableColumn> cacheTableColumns = new LinkedHashMap<>();
	private LinkedHashMap<String, CacheForeignKey> foreignKeys = new LinkedHashMap<>();

	public CacheTable(String tableName, String replication) {
		this.tableName = tableName;
		this.replication = replication;
	}

	public String getTableName() {
		return tableName;
	}

	public String getReplication() {
		return replication;
	}

	public LinkedHashMap<String, CacheTableColumn> getCacheTableColumns() {
		return cacheTableColumns;
	}

	public LinkedHashMap<String, CacheForeignKey> getForeignKeys() {
		return foreignKeys;
	}
}
