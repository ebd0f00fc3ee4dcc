/*
 * Fills a child row holder's single text field from the row view passed as source, and reset
 * clears it. A row without the content id makes the lookup fail.
 */
package cn.cyronex.iat.community;

import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class QuizArtEditActivity$LabelListAdapter$SViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, QuizArtEditActivity.LabelListAdapter.SViewHolder target, Object source)
  {
    target.contentText = ((TextView)finder.findRequiredView(source, R.id.content, "field 'content'"));
  }

  public static void reset(QuizArtEditActivity.LabelListAdapter.SViewHolder target)
  {
    target.contentText = null;
  }
}
