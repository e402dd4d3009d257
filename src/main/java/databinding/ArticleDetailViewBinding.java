/*
 * Gives typed access to the article detail layout's views. bind wraps an inflated root, and the
 * constructor looks up each child by id once, so callers read fields instead of calling
 * findViewById.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;
import app.articledetail.R;

/** View binding of layout/article_detail_view.xml, as the build tools generate it. */
public final class ArticleDetailViewBinding {
    /**
     * The root is kept private and handed out through getRoot().
     */
    private final FrameLayout rootView;
    public final RecyclerView categoryList;
    public final LinearLayout contentLayout;
    public final TextView dateLabel;
    public final TextView editorsLabel;
    public final ImageView image;
    public final LinearLayout sourceLayout;
    public final TextView sourceLabel;
    public final LinearLayout spinnerHolder;
    public final TextView titleLabel;
    public final WebView webView;

    /**
     * Each lookup searches the root's view tree for the id from the generated R class.
     */
    private ArticleDetailViewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        categoryList = rootView.findViewById(R.id.categoryList);
        contentLayout = rootView.findViewById(R.id.contentLayout);
        dateLabel = rootView.findViewById(R.id.dateLabel);
        editorsLabel = rootView.findViewById(R.id.editorsLabel);
        image = rootView.findViewById(R.id.image);
        sourceLayout = rootView.findViewById(R.id.sourceLayout);
        sourceLabel = rootView.findViewById(R.id.sourceLabel);
        spinnerHolder = rootView.findViewById(R.id.spinnerHolder);
        titleLabel = rootView.findViewById(R.id.titleLabel);
        webView = rootView.findViewById(R.id.webView);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ArticleDetailViewBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and attachToRoot false, so the caller adds getRoot() to its own
        // container. The root's layout_ attributes get no parent to apply to here.
        return bind(inflater.inflate(R.layout.article_detail_view, null, false));
    }

    /**
     * The root must be a FrameLayout, or the cast throws ClassCastException.
     */
    public static ArticleDetailViewBinding bind(View rootView) {
        return new ArticleDetailViewBinding((FrameLayout) rootView);
    }
}
