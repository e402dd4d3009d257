/*
 * Plain RecyclerView holder that only wraps the given item view.
 */
package app.articledetail

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ArticleViewHolder(
    itemView: View,
) : RecyclerView.ViewHolder(itemView)
