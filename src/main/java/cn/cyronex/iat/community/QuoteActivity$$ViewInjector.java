/*
 * Binds QuoteActivity's back image and team list to views found by id, so ButterKnife.inject fills
 * both fields in one call; reset sets them back to null.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class QuoteActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.community.QuoteActivity target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the quoted text names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack'");
    target.imgBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.team_list, "field 'teamList'");
    target.teamList = (ListView) view;
  }

  public static void reset(cn.cyronex.iat.community.QuoteActivity target) {
    target.imgBack = null;
    target.teamList = null;
  }
}
