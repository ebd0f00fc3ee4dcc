/*
 * Binds GroupChatActivity's view fields to the views found by id in the given source and wires
 * four of them to the activity's shared click handler. reset clears the same seventeen fields.
 * inject must run after the activity's content view is set, because every lookup goes through
 * findRequiredView.
 */
package cn.cyronex.iat.interaction.present;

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

public class GroupChatActivity$$ViewInjector {
  /**
   * target is captured as final so each anonymous listener can call back into it. The description
   * string passed with each id names the field, and the method where one exists, for the lookup's
   * error report when that view is absent.
   */
  public static void inject(ButterKnife.Finder finder, final cn.cyronex.iat.interaction.present.GroupChatActivity target, Object source) {
    View view;
    // For clickable views, the local view is reused so the same found object is both cast into the
    // field and given a listener, with no second lookup.
    view = finder.findRequiredView(source, R.id.img_back, "field 'imgBack' and method 'onViewClicked'");
    target.backImage = (ImageView) view;
    // All four listeners forward to onViewClicked, which tells them apart by view id. Adding a
    // clickable view therefore also needs a case there.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          target.onViewClicked(view);
        }
      });
    // Views with no click handling are cast and assigned directly. A view of the wrong type in the
    // layout fails here with a ClassCastException.
    target.chatListView = (PullToRefreshListView) finder.findRequiredView(source, R.id.chat_listView, "field 'chatListView'");
    view = finder.findRequiredView(source, R.id.yuyinwenben_qiehuan, "field 'yuyinwenbenQiehuan' and method 'onViewClicked'");
    target.voiceTextToggle = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          target.onViewClicked(view);
        }
      });
    target.msgEditText = (EditText) finder.findRequiredView(source, R.id.msg_edittext, "field 'msgEdittext'");
    view = finder.findRequiredView(source, R.id.msg_send, "field 'msgSend' and method 'onViewClicked'");
    target.sendButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          target.onViewClicked(view);
        }
      });
    view = finder.findRequiredView(source, R.id.choosepic, "field 'choosepic' and method 'onViewClicked'");
    target.choosePicButton = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          target.onViewClicked(view);
        }
      });
    target.recordButton = (TextView) finder.findRequiredView(source, R.id.luyin_btn, "field 'luyinBtn'");
    target.msgLayout = (LinearLayout) finder.findRequiredView(source, R.id.msg_layout, "field 'msgLayout'");
    target.voiceImage = (ImageView) finder.findRequiredView(source, R.id.imageView1, "field 'imageView1'");
    target.voiceRecordHintLayout = (RelativeLayout) finder.findRequiredView(source, R.id.voice_rcd_hint_rcding, "field 'voiceRcdHintRcding'");
    target.recordPopupLayout = (LinearLayout) finder.findRequiredView(source, R.id.rcChat_popup, "field 'rcChatPopup'");
    target.hintLabel = (TextView) finder.findRequiredView(source, R.id.shanghua, "field 'shanghua'");
    target.hintImage = (ImageView) finder.findRequiredView(source, R.id.imageView2, "field 'imageView2'");
    target.voiceHintText = (TextView) finder.findRequiredView(source, R.id.shanghua2, "field 'shanghua2'");
    target.cancelShortLayout = (RelativeLayout) finder.findRequiredView(source, R.id.cancel_short, "field 'cancelShort'");
    target.teamNameText = (TextView) finder.findRequiredView(source, R.id.team_name, "field 'teamName'");
    target.sendLayout = (LinearLayout) finder.findRequiredView(source, R.id.send_layout, "field 'sendLayout'");
  }

  /**
   * Sets every field that inject assigned back to null. The click listeners stay attached to the
   * views themselves.
   */
  public static void reset(cn.cyronex.iat.interaction.present.GroupChatActivity target) {
    target.backImage = null;
    target.chatListView = null;
    target.voiceTextToggle = null;
    target.msgEditText = null;
    target.sendButton = null;
    target.choosePicButton = null;
    target.recordButton = null;
    target.msgLayout = null;
    target.voiceImage = null;
    target.voiceRecordHintLayout = null;
    target.recordPopupLayout = null;
    target.hintLabel = null;
    target.hintImage = null;
    target.voiceHintText = null;
    target.cancelShortLayout = null;
    target.teamNameText = null;
    target.sendLayout = null;
  }
}
