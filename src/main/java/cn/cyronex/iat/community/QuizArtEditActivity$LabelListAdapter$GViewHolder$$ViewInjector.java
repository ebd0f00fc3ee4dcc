/*
 * Fills a group row holder's text field and arrow field from the row view passed as source, and
 * reset clears both. A row lacking either id makes the lookup fail with the quoted field
 * description.
 */
package cn.cyronex.iat.community;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class QuizArtEditActivity$LabelListAdapter$GViewHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, QuizArtEditActivity.LabelListAdapter.GViewHolder target, Object source)
  {
    target.contentText = ((TextView)finder.findRequiredView(source, R.id.content, "field 'content'"));
    target.moreButton = ((ImageView)finder.findRequiredView(source, R.id.more, "field 'more'"));
  }

  public static void reset(QuizArtEditActivity.LabelListAdapter.GViewHolder target)
  {
    target.contentText = null;
    target.moreButton = null;
  }
}
