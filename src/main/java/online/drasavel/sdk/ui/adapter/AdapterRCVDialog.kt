package online.drasavel.sdk.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import online.drasavel.sdk.data.model.MethodModel
import online.drasavel.sdk.databinding.ItemMethodRcvBinding

/**
 * The direct payment methods, one radio row each; the checked one is idChecked.
 */
class AdapterRCVDialog(
    private val context: Context,
    private var idChecked: Int,
    private val listener: EventRecyclerView,
) : RecyclerView.Adapter<AdapterRCVDialog.ViewHolder>() {

    interface EventRecyclerView {
        fun onItemSelected(data: MethodModel, position: Int)
    }

    class ViewHolder(val binding: ItemMethodRcvBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<MethodModel> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(items: List<MethodModel>) {
        this.items = items
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setIdChecked(id: Int) {
        idChecked = id
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemMethodRcvBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.rbMethod.text = if (item.name.isEmpty()) item.am else "${item.name} - ${item.am}"
        holder.binding.rbMethod.isChecked = item.id == idChecked
        holder.binding.rbMethod.setOnClickListener {
            setIdChecked(item.id)
            listener.onItemSelected(item, holder.bindingAdapterPosition)
        }
    }
}
