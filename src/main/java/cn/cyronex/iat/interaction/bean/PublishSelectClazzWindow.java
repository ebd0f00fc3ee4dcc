/*
 * Shows a popup menu of copy, reback and delete items for a class message, all sending clicks to
 * the one listener the caller passes. reback is hidden and disabled unless the message's creator
 * id equals the app's last student id, and copy unless the message type is "1". The popup sizes to
 * its content, takes focus, has a transparent background and closes when a touch is lifted above
 * the menu layout.
 */
package cn.cyronex.iat.interaction.bean;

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

public class PublishSelectClazzWindow extends PopupWindow {
    private View mMenuView;
    private TextView reback;
    private TextView delette;
    private TextView copy;

    public PublishSelectClazzWindow(Activity context, ClazzMsg msg, IatApplication appContext, View.OnClickListener itemsOnClick) {
        super(context);
        mMenuView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.publish_dialog, null);
        this.copy = (TextView) mMenuView.findViewById(R.id.copy);
        this.reback = (TextView) mMenuView.findViewById(R.id.reback);
        this.delette = (TextView) mMenuView.findViewById(R.id.delete);
        this.copy.setOnClickListener(itemsOnClick);
        this.reback.setOnClickListener(itemsOnClick);
        this.delette.setOnClickListener(itemsOnClick);
        if (!msg.getCreaterId().equals(appContext.getLastStuId())) {
            this.reback.setEnabled(false);
            this.reback.setVisibility(View.GONE);
        }
        if (!msg.getType().equals("1")) {
            this.copy.setEnabled(false);
            this.copy.setVisibility(View.GONE);
        }
        setContentView(this.mMenuView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        // Action 1 is ACTION_UP, and comparing y with the top of pop_layout means lifting a finger
        // on the space above the menu closes it; returning true consumes every touch on the root
        // view.
        this.mMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int top = PublishSelectClazzWindow.this.mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == 1 && y < top) {
                    PublishSelectClazzWindow.this.dismiss();
                }
                return true;
            }
        });
    }
}
