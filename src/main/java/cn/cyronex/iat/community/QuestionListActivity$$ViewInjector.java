/*
 * Binds six views of QuestionListActivity by resource id and clears them again. inject looks up
 * each view through the ButterKnife finder, casts it to the field's type and stores it on the
 * target. The back and add icons also get click listeners that forward to the activity's
 * onViewClicked. reset nulls the same six fields.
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

public class QuestionListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final QuestionListActivity target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the description string names the field and
    // method in that error.
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.addQuestion, "field 'addQuestion' and method 'onViewClicked'");
    target.addQuestion = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.act_top_layout, "field 'actTopLayout'");
    target.actTopLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.question_listview, "field 'questionListview'");
    target.questionListview = (PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.question_progressBar, "field 'questionProgressBar'");
    target.questionProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.question_choose_title, "field 'questionChooseTitle'");
    target.questionChooseTitle = (LinearLayout) view;
  }

  /**
   * Drops every reference inject set, so the views are no longer held through the activity.
   */
  public static void reset(QuestionListActivity target) {
    target.imgBack = null;
    target.addQuestion = null;
    target.actTopLayout = null;
    target.questionListview = null;
    target.questionProgressBar = null;
    target.questionChooseTitle = null;
  }
}
