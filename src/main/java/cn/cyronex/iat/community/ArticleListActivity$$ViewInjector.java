/*
 * Binds the article list screen's views to ArticleListActivity's fields by resource id, and routes
 * taps on the back and add icons to the activity's onViewClicked. reset undoes the binding.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

import com.haibuzou.library.PullToRefreshListView;

public class ArticleListActivity$$ViewInjector {
  /**
   * Each lookup goes through the finder against source, and the quoted text names the field or
   * method for the error raised when a required view is absent. Both icons get a listener that
   * passes the tapped view on, so onViewClicked can tell them apart by id.
   */
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.ArticleListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.backButton = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.add_article, "field 'addArticle' and method 'onViewClicked'");
    target.addArticleButton = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    // The remaining four views are only assigned to fields and get no listener here.
    target.topLayout = (RelativeLayout) finder.findRequiredView(source, R.id.act_top_layout, "field 'actTopLayout'");
    target.articleListView = (PullToRefreshListView) finder.findRequiredView(source, R.id.article_listview, "field 'articleListview'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.article_progressBar, "field 'articleProgressBar'");
    target.chooseTitleLayout = (LinearLayout) finder.findRequiredView(source, R.id.article_choose_title, "field 'articleChooseTitle'");
  }

  /**
   * Nulls the same six fields that inject set, so the activity stops referring to its views.
   */
  public static void reset(cn.cyronex.iat.community.ArticleListActivity target) {
    target.backButton = null;
    target.addArticleButton = null;
    target.topLayout = null;
    target.articleListView = null;
    target.progressBar = null;
    target.chooseTitleLayout = null;
  }
}
