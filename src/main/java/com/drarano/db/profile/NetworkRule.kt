package com.drarano.db.profile

import androidx.room.ColumnInfo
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
    @ColumnInfo(name = "order_index") val orderIndex: Int = 0,
    val kind: NetworkRuleKind,
    @ColumnInfo(name = "match_value") val matchValue: String? = null,
    @ColumnInfo(name = "connection_id") val connectionId: Long,
    @ColumnInfo(name = "disconnect_on_loss") val disconnectOnLoss: Boolean = false,
)
