/*
 * A suspending callback that accepts a MapFeatures value and ignores it.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.MapFeatures

private class MapFeaturesNoOp {
  suspend operator fun invoke(value: MapFeatures): Unit = Unit
}
