/*
 * Holds one timer session: its name, mode, counted seconds and end time.
 */
package com.zenralia.floattimer

data class TimerRecord(
    val id: Long,
    val name: String,
    val mode: Int,
    val durationSeconds: Long,
    val endTime: Long       // 结束时刻
)
