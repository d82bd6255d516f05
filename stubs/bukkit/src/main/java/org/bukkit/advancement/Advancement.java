// Stand-in for the Bukkit API, written for this project.
package org.bukkit.advancement;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
}
