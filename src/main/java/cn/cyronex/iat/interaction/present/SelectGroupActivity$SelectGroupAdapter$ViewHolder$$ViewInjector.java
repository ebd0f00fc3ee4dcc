/*
 * Binds one group row's six views, found by id inside the row view passed as source, to the
 * matching ViewHolder fields. reset nulls the same six fields, so a reset holder no longer keeps
 * its row's widgets.
 */
package cn.cyronex.iat.interaction.present;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class SelectGroupActivity$SelectGroupAdapter$ViewHolder$$ViewInjector {
  /**
   * Each lookup reuses the local view and then casts it to the field's type, so a layout id bound
   * to another widget class fails here with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, SelectGroupActivity.SelectGroupAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.group_id, "field 'groupId'");
    target.groupId = (TextView) view;
    view = finder.findRequiredView(source, R.id.have_num, "field 'haveNum'");
    target.haveNum = (TextView) view;
    view = finder.findRequiredView(source, R.id.have_num2, "field 'haveNum2'");
    target.haveNum2 = (TextView) view;
    view = finder.findRequiredView(source, R.id.re_layout_jdt, "field 'reLayoutJdt'");
    target.reLayoutJdt = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.names, "field 'names'");
    target.names = (TextView) view;
    view = finder.findRequiredView(source, R.id.join, "field 'join'");
    target.join = (TextView) view;
  }

  public static void reset(SelectGroupActivity.SelectGroupAdapter.ViewHolder target) {
    target.groupId = null;
    target.haveNum = null;
    target.haveNum2 = null;
    target.reLayoutJdt = null;
    target.names = null;
    target.join = null;
  }
}
