/*
 * Orders maps by the string under one key using String.compareTo. A map without that key makes
 * compare throw NullPointerException.
 */
package telritix.soft.dev.util;

import java.util.Comparator;
import java.util.Map;

public class MapComparator implements Comparator<Map<String, String>> {
    private final String key;

    public MapComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(Map<String, String> first, Map<String, String> second) {
        return first.get(key).compareTo(second.get(key));
    }
}
