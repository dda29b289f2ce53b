package com.drarano.db.profile

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 网络规则：在满足 [kind] / [matchValue] 条件的网络下，对应 [connectionId] 所指的连接。
 *
 * [disconnectOnLoss] 表示网络丢失时是否断开该连接。
 */
@Entity(tableName = "network_rules")
data class NetworkRule(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderIndex: Int = 0,
    val kind: NetworkRuleKind,
    val matchValue: String? = null,
    val connectionId: Long,
    val disconnectOnLoss: Boolean = false,
)
