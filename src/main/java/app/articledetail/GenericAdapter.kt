/*
 * Shows a private copy of a list in a RecyclerView, leaving row creation and binding to two
 * lambdas the caller supplies. updateItems is the only way to change that copy: the caller edits
 * it in place, then every row is rebound.
 */
package app.articledetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class GenericAdapter<T, VH : RecyclerView.ViewHolder>(
    items: List<T>,
    private val createViewHolder: (inflater: LayoutInflater, parent: ViewGroup) -> VH,
    private val bindViewHolder: (vh: VH, view: View, item: T, position: Int) -> Unit
) : RecyclerView.Adapter<VH>() {

    /**
     * Copied, so later changes to the caller's list do not reach the adapter except through
     * updateItems.
     */
    private val items: ArrayList<T> = ArrayList(items)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        bindViewHolder.invoke(holder, holder.itemView, items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return createViewHolder.invoke(LayoutInflater.from(parent.context), parent)
    }

    fun updateItems(update: (ArrayList<T>) -> Unit) {
        update(items)
        notifyDataSetChanged()
    }


}
