/*
 * Binds a row holder's markTv field to the required item_tv TextView, failing with the field name
 * if that view is absent, and sets the field back to null on reset.
 */
package cn.cyronex.iat;

import android.widget.TextView;

import butterknife.ButterKnife;

public class MainActivity$ContentListAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.MainActivity.ContentListAdapter.ViewHolder target, Object source) {
    target.markTv = (TextView) finder.findRequiredView(source, R.id.item_tv, "field 'markTv'");
  }

  public static void reset(cn.cyronex.iat.MainActivity.ContentListAdapter.ViewHolder target) {
    target.markTv = null;
  }
}
