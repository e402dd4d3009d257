/*
 * Gives typed access to a category item's name text and underline. bind looks both up by id in the
 * given root.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.articledetail.R;

/** View binding of layout/category_item.xml, as the build tools generate it. */
public final class CategoryItemBinding {
    public final TextView categoryNameText;
    public final View underline;

    private CategoryItemBinding(LinearLayout rootView) {
        categoryNameText = rootView.findViewById(R.id.categoryNameText);
        underline = rootView.findViewById(R.id.underline);
    }

    /**
     * The root must be a LinearLayout, or the cast throws ClassCastException. The root itself is
     * not kept.
     */
    public static CategoryItemBinding bind(View rootView) {
        return new CategoryItemBinding((LinearLayout) rootView);
    }
}
