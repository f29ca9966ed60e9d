/*
 * Shows timer records as list rows. Each row holds the record's name and one line joining a mode
 * label, the formatted duration and the end time. Its rename and delete buttons pass that row's
 * record, not its position, to the callbacks from the owner. The owner swaps in a whole new list
 * through submit, which redraws every row.
 */
package com.zenralia.floattimer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 计时记录列表：每行显示名称、模式、时长、结束时刻，可重命名、删除 */
class RecordAdapter(
    private val onRename: (TimerRecord) -> Unit,
    private val onDelete: (TimerRecord) -> Unit
) : RecyclerView.Adapter<RecordAdapter.Holder>() {

    private var records: List<TimerRecord> = emptyList()
    /**
     * Year and seconds are left out. One formatter serves every row, so binding must stay on the
     * main thread, because SimpleDateFormat keeps internal state.
     */
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvRecordName)
        val tvInfo: TextView = view.findViewById(R.id.tvRecordInfo)
        val btnRename: View = view.findViewById(R.id.btnRecordRename)
        val btnDelete: View = view.findViewById(R.id.btnRecordDelete)
    }

    /**
     * No diff is computed, so every visible row is rebound, even when only one record changed.
     */
    fun submit(list: List<TimerRecord>) {
        records = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_record, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val record = records[position]
        // Any value other than the two named constants, including an unknown one, is labelled 番茄钟.
        val mode = when (record.mode) {
            TimerEngine.MODE_COUNT_UP -> "正计时"
            TimerEngine.MODE_COUNT_DOWN -> "倒计时"
            else -> "番茄钟"
        }
        holder.tvName.text = record.name
        // TimerEngine.format takes milliseconds, hence the ×1000. For example, 65 s becomes 65000
        // ms, which shows as 01:05.
        holder.tvInfo.text = "$mode · ${TimerEngine.format(record.durationSeconds * 1000)} · " +
            timeFormat.format(Date(record.endTime))
        // Listeners are set again on each bind, so a recycled holder reports the record bound now,
        // not the one it showed before.
        holder.btnRename.setOnClickListener { onRename(record) }
        holder.btnDelete.setOnClickListener { onDelete(record) }
    }
}
