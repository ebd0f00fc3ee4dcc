/*
 * Binds the edit screen's views into QuizArtEditActivity fields. inject looks up each view by id
 * in source through the ButterKnife finder, casts it to the field's widget type and stores it on
 * target; reset nulls the same nine fields. The back, submit and add-picture views also get click
 * listeners that all forward to the one target.onViewClicked, which tells them apart by view id.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;
import cn.cyronex.iat.community.html2.XCRichEditor;

public class QuizArtEditActivity$$ViewInjector
{
  public static void inject(final ButterKnife.Finder finder, final QuizArtEditActivity target, Object source)
  {
    // One local is reused for each view that needs both a field and a listener, so the listener
    // attaches to the same instance stored on target.
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so every listed id
    // must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.backButton = ((ImageView)view);
    view.setOnClickListener(new android.view.View.OnClickListener()
    {
      public void onClick(View p1)
      {
        target.onViewClicked(p1);
      }
    });
    target.addTypeView = ((TextView)finder.findRequiredView(source, R.id.add_type, "field 'addType'"));
    view = finder.findRequiredView(source, R.id.submit, "field 'submit' and method 'onViewClicked'");
    target.submitButton = ((TextView)view);
    view.setOnClickListener(new android.view.View.OnClickListener()
    {
      public void onClick(View p1)
      {
        target.onViewClicked(p1);
      }
    });
    target.questionTitleEdit = ((EditText)finder.findRequiredView(source, R.id.question_title, "field 'questionTitle'"));
    target.addLabelButton = ((TextView)finder.findRequiredView(source, R.id.add_label, "field 'addLabel'"));
    target.labelContainer = ((LinearLayout)finder.findRequiredView(source, R.id.label_sv, "field 'labelSv'"));
    target.articleAbstractEdit = ((EditText)finder.findRequiredView(source, R.id.article_abstract, "field 'articleAbstract'"));
    view = finder.findRequiredView(source, R.id.add_pic, "field 'addPic' and method 'onViewClicked'");
    target.addPicButton = ((ImageView)view);
    view.setOnClickListener(new android.view.View.OnClickListener()
    {
      public void onClick(View p1)
      {
        target.onViewClicked(p1);
      }
    });
    target.richEditor = ((XCRichEditor)finder.findRequiredView(source, R.id.richEdit, "field 'richEdit'"));
  }

  /**
   * Drops the view references so the activity no longer holds them after unbinding.
   */
  public static void reset(QuizArtEditActivity target)
  {
    target.backButton = null;
    target.addTypeView = null;
    target.submitButton = null;
    target.questionTitleEdit = null;
    target.addLabelButton = null;
    target.labelContainer = null;
    target.articleAbstractEdit = null;
    target.addPicButton = null;
    target.richEditor = null;
  }
}
