/*
 * Binds TeamMemberActivity's back image and member title to views found by id, and routes clicks
 * on the back image to onViewClicked, doing the work of its @InjectView and @OnClick annotations;
 * reset clears both fields.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class TeamMemberActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.TeamMemberActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = (ImageView) view;
    // The listener goes on the same view that is stored in imgBack, so onViewClicked receives that
    // view.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View clicked
        ) {
          target.onViewClicked(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.member_title, "field 'memberTitle'");
    target.memberTitle = (TextView) view;
  }

  public static void reset(cn.cyronex.iat.community.TeamMemberActivity target) {
    target.imgBack = null;
    target.memberTitle = null;
  }
}
