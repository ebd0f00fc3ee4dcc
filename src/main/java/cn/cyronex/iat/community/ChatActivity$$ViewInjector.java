/*
 * Copies the chat screen's views into ChatActivity's fields by resource id from the given source,
 * and wires five of them (back, more, voice/text switch, send, picture) to the activity's single
 * onViewClicked handler. inject must run after the layout that holds these ids exists, because
 * findRequiredView fails on a missing id. reset later nulls the same fields.
 */
package cn.cyronex.iat.community;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

import com.haibuzou.library.PullToRefreshListView;

public class ChatActivity$$ViewInjector {
  /**
   * Each lookup reuses the one view local, so the cast into a field and any listener must come
   * straight after that lookup. target is final so the anonymous listeners can capture it. All
   * five listeners pass on the clicked view, and onViewClicked tells them apart by its id.
   */
  public static void inject(ButterKnife.Finder finder, final ChatActivity target, Object source) {
    View view;
    // The text after the id names the field and the method; ButterKnife puts it in the error it
    // raises when the id is not found in source.
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.backImage = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View clickedView
        ) {
          target.onViewClicked(clickedView);
        }
      });
    view = finder.findRequiredView(source, R.id.more, "field 'more' and method 'onViewClicked'");
    target.moreButton = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View clickedView
        ) {
          target.onViewClicked(clickedView);
        }
      });
    // The list gets no click listener here; its pull-to-refresh listener is attached later in
    // ChatActivity.initView.
    view = finder.findRequiredView(source, R.id.chat_listView, "field 'chatListView'");
    target.chatListView = (PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.yuyinwenben_qiehuan, "field 'yuyinwenbenQiehuan' and method 'onViewClicked'");
    target.voiceTextSwitch = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View clickedView
        ) {
          target.onViewClicked(clickedView);
        }
      });
    view = finder.findRequiredView(source, R.id.msg_edittext, "field 'msgEdittext'");
    target.msgEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.msg_send, "field 'msgSend' and method 'onViewClicked'");
    target.sendButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View clickedView
        ) {
          target.onViewClicked(clickedView);
        }
      });
    view = finder.findRequiredView(source, R.id.choosepic, "field 'choosepic' and method 'onViewClicked'");
    target.choosePicButton = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View clickedView
        ) {
          target.onViewClicked(clickedView);
        }
      });
    // The record button is bound without a listener; recording is handled in
    // ChatActivity.onTouchEvent.
    view = finder.findRequiredView(source, R.id.luyin_btn, "field 'luyinBtn'");
    target.recordButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.msg_layout, "field 'msgLayout'");
    target.msgLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.imageView1, "field 'imageView1'");
    target.voiceLevelImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.voice_rcd_hint_rcding, "field 'voiceRcdHintRcding'");
    target.recordingHintLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rcChat_popup, "field 'rcChatPopup'");
    target.recordPopupLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.shanghua, "field 'shanghua'");
    target.cancelHintText = (TextView) view;
    view = finder.findRequiredView(source, R.id.imageView2, "field 'imageView2'");
    target.voiceHintImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.shanghua2, "field 'shanghua2'");
    target.voiceHintText = (TextView) view;
    view = finder.findRequiredView(source, R.id.cancel_short, "field 'cancelShort'");
    target.shortCancelLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.team_name, "field 'teamName'");
    target.teamNameText = (TextView) view;
    view = finder.findRequiredView(source, R.id.send_layout, "field 'sendLayout'");
    target.sendLayout = (LinearLayout) view;
    // Kept as a plain View because the activity only changes its visibility.
    view = finder.findRequiredView(source, R.id.more_red_point, "field 'moreRedPoint'");
    target.moreRedPoint = view;
  }

  /**
   * Nulls each of the 19 fields that inject assigns, so the activity no longer holds the views.
   * The click listeners that inject set stay on the views.
   */
  public static void reset(ChatActivity target) {
    target.backImage = null;
    target.moreButton = null;
    target.chatListView = null;
    target.voiceTextSwitch = null;
    target.msgEditText = null;
    target.sendButton = null;
    target.choosePicButton = null;
    target.recordButton = null;
    target.msgLayout = null;
    target.voiceLevelImage = null;
    target.recordingHintLayout = null;
    target.recordPopupLayout = null;
    target.cancelHintText = null;
    target.voiceHintImage = null;
    target.voiceHintText = null;
    target.shortCancelLayout = null;
    target.teamNameText = null;
    target.sendLayout = null;
    target.moreRedPoint = null;
  }
}
