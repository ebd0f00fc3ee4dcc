/*
 * Binds the ViewHolder's itemText to the item_tv view of a row, failing if that view is absent;
 * reset clears the reference again.
 */
package cn.cyronex.iat.own;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class UpdateInfoActivity$ContentListAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final UpdateInfoActivity.ContentListAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_tv, "field 'markTv'");
    target.itemText = (TextView) view;
  }

  public static void reset(UpdateInfoActivity.ContentListAdapter.ViewHolder target) {
    target.itemText = null;
  }
}
