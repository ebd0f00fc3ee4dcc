/*
 * Binds the widgets of a layout to the view fields of an ActActivityCur screen, and later clears
 * them. inject resolves each resource id through a ButterKnife Finder, casts the view to the
 * field's widget type and stores it on the target. reset sets the same fields back to null in the
 * same order. inject must run once the layout's views exist in source and before the screen reads
 * any of these fields; after reset, the screen holds no references to those views.
 */
package cn.cyronex.iat.interaction.present;

import cn.cyronex.iat.R;

/**
 * Holds no state of its own: both methods are static and work only on the target passed in, so one
 * class serves every ActActivityCur instance.
 */
public class ActActivityCur$$ViewInjector
{
    /**
     * Nothing calls for an instance, since inject and reset are static; the empty constructor only
     * allows one to be made.
     */
    public ActActivityCur$$ViewInjector()
    {
    }

    /**
     * Writes straight into fields of target, so those fields must be visible within this package.
     * Every lookup goes through finder.findRequiredView, which raises an error instead of
     * returning null when source has no view with that id. The quoted text only labels that error
     * and does not choose the field: for example, R.id.img_back is stored in backButton, but a
     * missing view is reported as 'imgBack'. A view found with a different widget class fails at
     * the cast with a ClassCastException.
     */
    public static void inject(butterknife.ButterKnife.Finder finder, ActActivityCur target, Object source)
    {
        // Lookups run top to bottom, so the first missing or wrongly typed view stops the method
        // and leaves the later fields unassigned.
        target.backButton = (android.widget.ImageView)finder.findRequiredView(source, R.id.img_back, "field 'imgBack'");
        target.inputName = (android.widget.TextView)finder.findRequiredView(source, R.id.input_name, "field 'inputName'");
        target.submitButton = (android.widget.TextView)finder.findRequiredView(source, R.id.submit_btn, "field 'submitBtn'");
        target.actTitle = (android.widget.TextView)finder.findRequiredView(source, R.id.act_title, "field 'actTitle'");
        target.actDataText = (android.widget.TextView)finder.findRequiredView(source, R.id.act_data_text, "field 'actDataText'");
        target.actDataImage = (android.widget.ImageView)finder.findRequiredView(source, R.id.act_data_iv, "field 'actDataIv'");
        // The six option box images from optionACBoximg to optionFCBoximg fill six fields from
        // optionAcBox to optionFcBox, one per letter in order.
        target.optionAcBox = (android.widget.ImageView)finder.findRequiredView(source, R.id.optionACBoximg, "field 'optionACBoximg'");
        target.optionBcBox = (android.widget.ImageView)finder.findRequiredView(source, R.id.optionBCBoximg, "field 'optionBCBoximg'");
        target.optionCcBox = (android.widget.ImageView)finder.findRequiredView(source, R.id.optionCCBoximg, "field 'optionCCBoximg'");
        target.optionDcBox = (android.widget.ImageView)finder.findRequiredView(source, R.id.optionDCBoximg, "field 'optionDCBoximg'");
        target.optionEcBox = (android.widget.ImageView)finder.findRequiredView(source, R.id.optionECBoximg, "field 'optionECBoximg'");
        target.optionFcBox = (android.widget.ImageView)finder.findRequiredView(source, R.id.optionFCBoximg, "field 'optionFCBoximg'");
        target.oldCorrectText = (android.widget.TextView)finder.findRequiredView(source, R.id.old_correct_tv, "field 'oldCorrectTv'");
        target.oldScore = (android.widget.TextView)finder.findRequiredView(source, R.id.old_score, "field 'oldScore'");
        // oldOptionLayout, newOptionLayout and zhuguanLayout are cast to LinearLayout, so each of
        // those ids must be a LinearLayout or a subclass of it in the layout.
        target.oldOptionLayout = (android.widget.LinearLayout)finder.findRequiredView(source, R.id.old_option_layout, "field 'oldOptionLayout'");
        // Each letter from a to f gets three fields: an ImageView from the bare id, such as
        // R.id.imga, a TextView from the _tv id and an ImageView from the _iv id. The resulting
        // fields have the form imgaView, imgaText and imgaIcon.
        target.imgaView = (android.widget.ImageView)finder.findRequiredView(source, R.id.imga, "field 'imga'");
        target.imgaText = (android.widget.TextView)finder.findRequiredView(source, R.id.imga_tv, "field 'imgaTv'");
        target.imgaIcon = (android.widget.ImageView)finder.findRequiredView(source, R.id.imga_iv, "field 'imgaIv'");
        target.imgbView = (android.widget.ImageView)finder.findRequiredView(source, R.id.imgb, "field 'imgb'");
        target.imgbText = (android.widget.TextView)finder.findRequiredView(source, R.id.imgb_tv, "field 'imgbTv'");
        target.imgbIcon = (android.widget.ImageView)finder.findRequiredView(source, R.id.imgb_iv, "field 'imgbIv'");
        target.imgcView = (android.widget.ImageView)finder.findRequiredView(source, R.id.imgc, "field 'imgc'");
        target.imgcText = (android.widget.TextView)finder.findRequiredView(source, R.id.imgc_tv, "field 'imgcTv'");
        target.imgcIcon = (android.widget.ImageView)finder.findRequiredView(source, R.id.imgc_iv, "field 'imgcIv'");
        target.imgdView = (android.widget.ImageView)finder.findRequiredView(source, R.id.imgd, "field 'imgd'");
        target.imgdText = (android.widget.TextView)finder.findRequiredView(source, R.id.imgd_tv, "field 'imgdTv'");
        target.imgdIcon = (android.widget.ImageView)finder.findRequiredView(source, R.id.imgd_iv, "field 'imgdIv'");
        target.imgeView = (android.widget.ImageView)finder.findRequiredView(source, R.id.imge, "field 'imge'");
        target.imgeText = (android.widget.TextView)finder.findRequiredView(source, R.id.imge_tv, "field 'imgeTv'");
        target.imgeIcon = (android.widget.ImageView)finder.findRequiredView(source, R.id.imge_iv, "field 'imgeIv'");
        target.imgfView = (android.widget.ImageView)finder.findRequiredView(source, R.id.imgf, "field 'imgf'");
        target.imgfText = (android.widget.TextView)finder.findRequiredView(source, R.id.imgf_tv, "field 'imgfTv'");
        target.imgfIcon = (android.widget.ImageView)finder.findRequiredView(source, R.id.imgf_iv, "field 'imgfIv'");
        target.newCorrectText = (android.widget.TextView)finder.findRequiredView(source, R.id.new_correct_tv, "field 'newCorrectTv'");
        target.newScore = (android.widget.TextView)finder.findRequiredView(source, R.id.new_score, "field 'newScore'");
        target.newOptionLayout = (android.widget.LinearLayout)finder.findRequiredView(source, R.id.new_option_layout, "field 'newOptionLayout'");
        // The id R.id.corp is stored in cropButton. The code goes by the id as written, so the
        // layout must use that exact id.
        target.cropButton = (android.widget.ImageView)finder.findRequiredView(source, R.id.corp, "field 'corp'");
        target.drawButton = (android.widget.ImageView)finder.findRequiredView(source, R.id.draw, "field 'draw'");
        target.rollButton = (android.widget.ImageView)finder.findRequiredView(source, R.id.roll, "field 'roll'");
        target.choosePicButton = (android.widget.ImageView)finder.findRequiredView(source, R.id.choose_pic, "field 'choosePic'");
        target.answerImage = (android.widget.ImageView)finder.findRequiredView(source, R.id.answer_img, "field 'answerImg'");
        // answerText is the only field cast to EditText. A plain TextView with this id would fail
        // the cast.
        target.answerText = (android.widget.EditText)finder.findRequiredView(source, R.id.answer_text, "field 'answerText'");
        target.zhuguanCorrectText = (android.widget.TextView)finder.findRequiredView(source, R.id.zhuguan_correct_tv, "field 'zhuguanCorrectTv'");
        target.zhuguanScore = (android.widget.TextView)finder.findRequiredView(source, R.id.zhuguan_score, "field 'zhuguanScore'");
        target.correctImage = (android.widget.ImageView)finder.findRequiredView(source, R.id.correct_img, "field 'correctImg'");
        target.correctText = (android.widget.TextView)finder.findRequiredView(source, R.id.correct_tv, "field 'correctTv'");
        target.zhuguanLayout = (android.widget.LinearLayout)finder.findRequiredView(source, R.id.zhuguan_layout, "field 'zhuguanLayout'");
        target.clockIcon = (android.widget.ImageView)finder.findRequiredView(source, R.id.clock, "field 'clock'");
        target.surplusTime = (android.widget.TextView)finder.findRequiredView(source, R.id.surplus_time, "field 'surplusTime'");
        target.favoriteButton = (android.widget.ImageView)finder.findRequiredView(source, R.id.favorite3, "field 'favorite3'");
        // layoutA through layoutF are cast to RelativeLayout, while the other containers in this
        // method are cast to LinearLayout.
        target.layoutA = (android.widget.RelativeLayout)finder.findRequiredView(source, R.id.layout_a, "field 'layoutA'");
        target.layoutB = (android.widget.RelativeLayout)finder.findRequiredView(source, R.id.layout_b, "field 'layoutB'");
        target.layoutC = (android.widget.RelativeLayout)finder.findRequiredView(source, R.id.layout_c, "field 'layoutC'");
        target.layoutD = (android.widget.RelativeLayout)finder.findRequiredView(source, R.id.layout_d, "field 'layoutD'");
        target.layoutE = (android.widget.RelativeLayout)finder.findRequiredView(source, R.id.layout_e, "field 'layoutE'");
        target.layoutF = (android.widget.RelativeLayout)finder.findRequiredView(source, R.id.layout_f, "field 'layoutF'");
        target.chatButton = (android.widget.ImageView)finder.findRequiredView(source, R.id.chat, "field 'chat'");
        target.marksText = (android.widget.TextView)finder.findRequiredView(source, R.id.marks, "field 'marks'");
        target.ansType = (android.widget.TextView)finder.findRequiredView(source, R.id.ans_type, "field 'ansType'");
        // lookText is the last of the 60 fields assigned. It is also the last one that reset
        // clears.
        target.lookText = (android.widget.TextView)finder.findRequiredView(source, R.id.look, "field 'look'");
    }

    /**
     * Works on a target that inject has already filled, though it only assigns null and reads
     * nothing, so it also runs on a target that was never injected. It must not be called with a
     * null target.
     */
    public static void reset(ActActivityCur target)
    {
        // Clears the fields in the same order inject set them. Any field added to inject needs a
        // matching line here, or its view stays referenced after reset.
        target.backButton = null;
        target.inputName = null;
        target.submitButton = null;
        target.actTitle = null;
        target.actDataText = null;
        target.actDataImage = null;
        target.optionAcBox = null;
        target.optionBcBox = null;
        target.optionCcBox = null;
        target.optionDcBox = null;
        target.optionEcBox = null;
        target.optionFcBox = null;
        target.oldCorrectText = null;
        target.oldScore = null;
        target.oldOptionLayout = null;
        target.imgaView = null;
        target.imgaText = null;
        target.imgaIcon = null;
        target.imgbView = null;
        target.imgbText = null;
        target.imgbIcon = null;
        target.imgcView = null;
        target.imgcText = null;
        target.imgcIcon = null;
        target.imgdView = null;
        target.imgdText = null;
        target.imgdIcon = null;
        target.imgeView = null;
        target.imgeText = null;
        target.imgeIcon = null;
        target.imgfView = null;
        target.imgfText = null;
        target.imgfIcon = null;
        target.newCorrectText = null;
        target.newScore = null;
        target.newOptionLayout = null;
        target.cropButton = null;
        target.drawButton = null;
        target.rollButton = null;
        target.choosePicButton = null;
        target.answerImage = null;
        target.answerText = null;
        target.zhuguanCorrectText = null;
        target.zhuguanScore = null;
        target.correctImage = null;
        target.correctText = null;
        target.zhuguanLayout = null;
        target.clockIcon = null;
        target.surplusTime = null;
        target.favoriteButton = null;
        target.layoutA = null;
        target.layoutB = null;
        target.layoutC = null;
        target.layoutD = null;
        target.layoutE = null;
        target.layoutF = null;
        target.chatButton = null;
        target.marksText = null;
        target.ansType = null;
        // After this line every field set by inject is null. Code in the screen that reads one of
        // these fields after reset gets null.
        target.lookText = null;
    }
}
