/* Stand-in for the outside CacheTableColumn: only the column's name. */
package net.taldatec.transaction;

public class CacheTableColumn {
	private String columnName;

	public CacheTableColumn(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}
}
