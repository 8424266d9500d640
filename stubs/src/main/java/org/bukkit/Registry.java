// Stand-in of the Paper API (org.bukkit.Registry): only what GhostSMP calls.
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = new Registry<>() {
        @Override
        public Enchantment get(NamespacedKey key) {
            return Enchantment.getByKey(key);
        }

        @Override
        public Iterator<Enchantment> iterator() {
            return Arrays.asList(Enchantment.values()).iterator();
        }
    };

    T get(NamespacedKey key);

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}
