/*
 * Binds SyncActivity's four sync-time TextViews by layout id and can clear them again. inject must
 * run after the activity's layout is set, and reset nulls the same four fields.
 */
package cn.cyronex.iat.interaction.past;

import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class SyncActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.interaction.past.SyncActivity target, Object source) {
    // findRequiredView throws when the id is absent, and the text names the field in that error.
    target.tiTime = (TextView) finder.findRequiredView(source, R.id.ti_time, "field 'tiTime'");
    target.clTime = (TextView) finder.findRequiredView(source, R.id.cl_time, "field 'clTime'");
    target.teTime = (TextView) finder.findRequiredView(source, R.id.te_time, "field 'teTime'");
    target.coTime = (TextView) finder.findRequiredView(source, R.id.co_time, "field 'coTime'");
  }

  public static void reset(cn.cyronex.iat.interaction.past.SyncActivity target) {
    target.tiTime = null;
    target.clTime = null;
    target.teTime = null;
    target.coTime = null;
  }
}
