/*
 * Binds every view field of ActActivityAB to the view with the matching layout id, and clears
 * those fields again. inject must run after the activity's layout is set, which
 * ButterKnife.inject(this) in onCreate does, because the lookups search the inflated view tree.
 * reset lists the same fields and sets each back to null. Adding a view field to the activity
 * means adding it to both methods.
 */
package cn.cyronex.iat.interaction.past;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class ActActivityAB$$ViewInjector {
  /**
   * Looks up each id through the finder on source (the activity here) and casts the result to the
   * field's declared type. findRequiredView fails with an error naming the quoted field when an id
   * is absent. So every id listed here must exist in the inflated layout, including those in
   * sections the activity keeps hidden. A view of another class under one of these ids fails at
   * the cast.
   */
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.interaction.past.ActActivityAB target, Object source) {
    // Header and question body: the back button, the name and submit views, the title, and the
    // material, shown either as text (actDataText) or as an image (actDataIv).
    target.imgBack = (ImageView) finder.findRequiredView(source, R.id.img_back, "field 'imgBack'");
    target.inputName = (TextView) finder.findRequiredView(source, R.id.input_name, "field 'inputName'");
    target.submitBtn = (TextView) finder.findRequiredView(source, R.id.submit_btn, "field 'submitBtn'");
    target.actTitle = (TextView) finder.findRequiredView(source, R.id.act_title, "field 'actTitle'");
    target.actDataText = (TextView) finder.findRequiredView(source, R.id.act_data_text, "field 'actDataText'");
    target.actDataIv = (ImageView) finder.findRequiredView(source, R.id.act_data_iv, "field 'actDataIv'");
    // Six checkbox images for the simpler option layout. The activity puts them in order A to F,
    // so index i matches character i of the six-character answer string.
    target.optionACBoxImg = (ImageView) finder.findRequiredView(source, R.id.optionACBoximg, "field 'optionACBoximg'");
    target.optionBCBoxImg = (ImageView) finder.findRequiredView(source, R.id.optionBCBoximg, "field 'optionBCBoximg'");
    target.optionCCBoxImg = (ImageView) finder.findRequiredView(source, R.id.optionCCBoximg, "field 'optionCCBoximg'");
    target.optionDCBoxImg = (ImageView) finder.findRequiredView(source, R.id.optionDCBoximg, "field 'optionDCBoximg'");
    target.optionECBoxImg = (ImageView) finder.findRequiredView(source, R.id.optionECBoximg, "field 'optionECBoximg'");
    target.optionFCBoxImg = (ImageView) finder.findRequiredView(source, R.id.optionFCBoximg, "field 'optionFCBoximg'");
    target.oldCorrectTv = (TextView) finder.findRequiredView(source, R.id.old_correct_tv, "field 'oldCorrectTv'");
    target.oldScore = (TextView) finder.findRequiredView(source, R.id.old_score, "field 'oldScore'");
    target.oldOptionLayout = (LinearLayout) finder.findRequiredView(source, R.id.old_option_layout, "field 'oldOptionLayout'");
    // Per-option triples for the richer option layout. imgX is the selectable checkbox, imgXTv
    // shows a text option and imgXIv shows an image option; the activity makes only one of the
    // last two visible for each option.
    target.imgA = (ImageView) finder.findRequiredView(source, R.id.imga, "field 'imga'");
    target.imgATv = (TextView) finder.findRequiredView(source, R.id.imga_tv, "field 'imgaTv'");
    target.imgAIv = (ImageView) finder.findRequiredView(source, R.id.imga_iv, "field 'imgaIv'");
    target.imgB = (ImageView) finder.findRequiredView(source, R.id.imgb, "field 'imgb'");
    target.imgBTv = (TextView) finder.findRequiredView(source, R.id.imgb_tv, "field 'imgbTv'");
    target.imgBIv = (ImageView) finder.findRequiredView(source, R.id.imgb_iv, "field 'imgbIv'");
    target.imgC = (ImageView) finder.findRequiredView(source, R.id.imgc, "field 'imgc'");
    target.imgCTv = (TextView) finder.findRequiredView(source, R.id.imgc_tv, "field 'imgcTv'");
    target.imgCIv = (ImageView) finder.findRequiredView(source, R.id.imgc_iv, "field 'imgcIv'");
    target.imgD = (ImageView) finder.findRequiredView(source, R.id.imgd, "field 'imgd'");
    target.imgDTv = (TextView) finder.findRequiredView(source, R.id.imgd_tv, "field 'imgdTv'");
    target.imgDIv = (ImageView) finder.findRequiredView(source, R.id.imgd_iv, "field 'imgdIv'");
    target.imgE = (ImageView) finder.findRequiredView(source, R.id.imge, "field 'imge'");
    target.imgETv = (TextView) finder.findRequiredView(source, R.id.imge_tv, "field 'imgeTv'");
    target.imgEIv = (ImageView) finder.findRequiredView(source, R.id.imge_iv, "field 'imgeIv'");
    target.imgF = (ImageView) finder.findRequiredView(source, R.id.imgf, "field 'imgf'");
    target.imgFTv = (TextView) finder.findRequiredView(source, R.id.imgf_tv, "field 'imgfTv'");
    target.imgFIv = (ImageView) finder.findRequiredView(source, R.id.imgf_iv, "field 'imgfIv'");
    target.newCorrectTv = (TextView) finder.findRequiredView(source, R.id.new_correct_tv, "field 'newCorrectTv'");
    target.newScore = (TextView) finder.findRequiredView(source, R.id.new_score, "field 'newScore'");
    target.newOptionLayout = (LinearLayout) finder.findRequiredView(source, R.id.new_option_layout, "field 'newOptionLayout'");
    // Tools for editing an image reply (crop, draw, rotate) and the image picker trigger.
    target.corp = (ImageView) finder.findRequiredView(source, R.id.corp, "field 'corp'");
    target.draw = (ImageView) finder.findRequiredView(source, R.id.draw, "field 'draw'");
    target.roll = (ImageView) finder.findRequiredView(source, R.id.roll, "field 'roll'");
    target.choosePic = (ImageView) finder.findRequiredView(source, R.id.choose_pic, "field 'choosePic'");
    target.answerImg = (ImageView) finder.findRequiredView(source, R.id.answer_img, "field 'answerImg'");
    // answerText is the only EditText bound here; it holds a typed free answer.
    target.answerText = (EditText) finder.findRequiredView(source, R.id.answer_text, "field 'answerText'");
    // Views for the free-answer result: the reference answer as text or as an image, plus the
    // score.
    target.zhuguanCorrectTv = (TextView) finder.findRequiredView(source, R.id.zhuguan_correct_tv, "field 'zhuguanCorrectTv'");
    target.zhuguanScore = (TextView) finder.findRequiredView(source, R.id.zhuguan_score, "field 'zhuguanScore'");
    target.correctImg = (ImageView) finder.findRequiredView(source, R.id.correct_img, "field 'correctImg'");
    target.correctTv = (TextView) finder.findRequiredView(source, R.id.correct_tv, "field 'correctTv'");
    target.zhuguanLayout = (LinearLayout) finder.findRequiredView(source, R.id.zhuguan_layout, "field 'zhuguanLayout'");
    target.favorite3 = (ImageView) finder.findRequiredView(source, R.id.favorite3, "field 'favorite3'");
    // Row containers for options A to F in the richer layout; the activity shows one row for each
    // option present.
    target.layoutA = (RelativeLayout) finder.findRequiredView(source, R.id.layout_a, "field 'layoutA'");
    target.layoutB = (RelativeLayout) finder.findRequiredView(source, R.id.layout_b, "field 'layoutB'");
    target.layoutC = (RelativeLayout) finder.findRequiredView(source, R.id.layout_c, "field 'layoutC'");
    target.layoutD = (RelativeLayout) finder.findRequiredView(source, R.id.layout_d, "field 'layoutD'");
    target.layoutE = (RelativeLayout) finder.findRequiredView(source, R.id.layout_e, "field 'layoutE'");
    target.layoutF = (RelativeLayout) finder.findRequiredView(source, R.id.layout_f, "field 'layoutF'");
    target.chat = (ImageView) finder.findRequiredView(source, R.id.chat, "field 'chat'");
    target.marks = (TextView) finder.findRequiredView(source, R.id.marks, "field 'marks'");
    target.look = (TextView) finder.findRequiredView(source, R.id.look, "field 'look'");
  }

  /**
   * Drops every reference bound by inject. Until inject runs again, any code that reads these
   * fields gets null.
   */
  public static void reset(cn.cyronex.iat.interaction.past.ActActivityAB target) {
    target.imgBack = null;
    target.inputName = null;
    target.submitBtn = null;
    target.actTitle = null;
    target.actDataText = null;
    target.actDataIv = null;
    target.optionACBoxImg = null;
    target.optionBCBoxImg = null;
    target.optionCCBoxImg = null;
    target.optionDCBoxImg = null;
    target.optionECBoxImg = null;
    target.optionFCBoxImg = null;
    target.oldCorrectTv = null;
    target.oldScore = null;
    target.oldOptionLayout = null;
    target.imgA = null;
    target.imgATv = null;
    target.imgAIv = null;
    target.imgB = null;
    target.imgBTv = null;
    target.imgBIv = null;
    target.imgC = null;
    target.imgCTv = null;
    target.imgCIv = null;
    target.imgD = null;
    target.imgDTv = null;
    target.imgDIv = null;
    target.imgE = null;
    target.imgETv = null;
    target.imgEIv = null;
    target.imgF = null;
    target.imgFTv = null;
    target.imgFIv = null;
    target.newCorrectTv = null;
    target.newScore = null;
    target.newOptionLayout = null;
    target.corp = null;
    target.draw = null;
    target.roll = null;
    target.choosePic = null;
    target.answerImg = null;
    target.answerText = null;
    target.zhuguanCorrectTv = null;
    target.zhuguanScore = null;
    target.correctImg = null;
    target.correctTv = null;
    target.zhuguanLayout = null;
    target.favorite3 = null;
    target.layoutA = null;
    target.layoutB = null;
    target.layoutC = null;
    target.layoutD = null;
    target.layoutE = null;
    target.layoutF = null;
    target.chat = null;
    target.marks = null;
    target.look = null;
  }
}
