/*
 * Binds GroupMarkActivity's score-range label, row scroll view and submit button to their layout
 * views, and sends submit clicks to onViewClicked. inject must run after the activity's content
 * view is set so the required views exist; reset nulls the same three fields.
 */
package cn.cyronex.iat.interaction.present;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class GroupMarkActivity$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final GroupMarkActivity target, Object source)
  {
    target.maxMin = ((TextView)finder.findRequiredView(source, R.id.max_min, "field 'maxMin'"));
    target.groupItemScroll = ((ScrollView)finder.findRequiredView(source, R.id.group_item_Scroll, "field 'groupItemScroll'"));
    View submitView = finder.findRequiredView(source, R.id.submit_mark, "field 'submitMark' and method 'onViewClicked'");
    target.submitMark = ((TextView)submitView);
    submitView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onViewClicked(view);
      }
    });
  }
  
  public static void reset(GroupMarkActivity target)
  {
    target.maxMin = null;
    target.groupItemScroll = null;
    target.submitMark = null;
  }
}
