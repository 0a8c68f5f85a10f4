/* Stand-in for the outside Cache: only the tables, by name, in the order they were put. */
package net.taldatec.transaction;

import java.util.LinkedHashMap;

public class Cache {
	private LinkedHashMap<String, CacheTable> cacheTables = new LinkedHashMap<>();

	public LinkedHashMap<String, CacheTable> getCacheTables() {
		return cacheTables;
	}
}
