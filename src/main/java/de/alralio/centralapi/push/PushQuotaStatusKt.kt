@file:JvmName("PushQuotaStatusKt")

package de.alralio.centralapi.push

/** Delivery limit value that stands for an unlimited push quota. */
public const val UNLIMITED_PUSH_DELIVERY_LIMIT: Int = Int.MAX_VALUE
