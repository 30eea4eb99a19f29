package com.prisatia.rrlib2.rrhelper;

import java.util.HashMap;

/**
 * A reply flattened by tag name: tag to text.
 */
public class RRHash<K, V> extends HashMap<K, V> {
}
