/*
 * Builds a wrap-content popup offering copy, reback and delete entries for one message. All three
 * entries use the caller's single click listener, so the caller tells them apart by view id.
 * Before the popup is shown, entries that do not apply are hidden: reback unless the current
 * student created the message within the last two minutes, and copy unless the message type is
 * "1". A touch released above the pop_layout container dismisses the popup.
 */
package cn.cyronex.iat.community.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.community.bean.Msg;

public class PublishSelectPicPopupWindow extends PopupWindow {

    private View mMenuView;
    private TextView copy;
    private TextView reback;
    private TextView delette;

    public PublishSelectPicPopupWindow(final Activity context, Msg mMsg, IatApplication application, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.publish_dialog, null);
        copy = (TextView) mMenuView.findViewById(R.id.copy);
        reback = (TextView) mMenuView.findViewById(R.id.reback);
        delette = (TextView) mMenuView.findViewById(R.id.delete);
        copy.setOnClickListener(itemsOnClick);
        reback.setOnClickListener(itemsOnClick);
        delette.setOnClickListener(itemsOnClick);
        // Disabled and hidden when the message's creator id differs from the application's last
        // student id. This check and the age check below are independent, so either one alone
        // removes the entry.
        if (!mMsg.getCreaterId().equals(application.getLastStuId())) {
            reback.setEnabled(false);
            reback.setVisibility(View.GONE);
        }
        if (!mMsg.getType().equals("1")) {
            copy.setEnabled(false);
            copy.setVisibility(View.GONE);
        }
        // getTime is compared with currentTimeMillis, so it is read as epoch milliseconds. The
        // limit is 2 * 60 * 1000 = 120000 ms. A message sent 121 s ago gives 121000 > 120000 and
        // loses the reback entry.
        if (System.currentTimeMillis() - mMsg.getTime() > 2 * 60 * 1000) {
            reback.setEnabled(false);
            reback.setVisibility(View.GONE);
        }
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // A fully transparent colour (alpha 0), so only the inflated layout is visible around the
        // entries.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the root view above the top edge of pop_layout counts as outside the
                // menu. Only ACTION_UP dismisses, and returning true consumes every event on the
                // root.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }
}
