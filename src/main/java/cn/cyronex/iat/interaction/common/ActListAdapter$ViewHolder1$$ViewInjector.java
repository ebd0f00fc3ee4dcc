/*
 * Finds the eight views of an act_item1 row and stores them in the fields of
 * ActListAdapter.ViewHolder1, and can set those fields back to null. The ViewHolder1 constructor
 * calls ButterKnife.inject, and that call reaches inject here. reset undoes inject field by field.
 */
package cn.cyronex.iat.interaction.common;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class ActListAdapter$ViewHolder1$$ViewInjector
{
    /**
     * Each lookup uses findRequiredView, which fails with a message naming the field when source
     * has no view with that id. The layout must therefore contain all eight ids. Each returned
     * View is cast to the field's widget type.
     */
    public static void inject(ButterKnife.Finder finder, final ActListAdapter.ViewHolder1 target, Object source)
    {
        target.numtitle = (TextView) finder.findRequiredView(source, R.id.numtitle, "field 'numtitle'");
        target.dataType = (TextView) finder.findRequiredView(source, R.id.dataType, "field 'dataType'");
        target.dataimg = (ImageView) finder.findRequiredView(source, R.id.dataimg, "field 'dataimg'");
        target.favoriteimg = (ImageView) finder.findRequiredView(source, R.id.favoriteimg, "field 'favoriteimg'");
        target.item1Layout = (LinearLayout) finder.findRequiredView(source, R.id.item1_layout, "field 'item1Layout'");
        // redPoint1 is declared as a plain View, so this line needs no cast.
        target.redPoint1 = finder.findRequiredView(source, R.id.red_point1, "field 'redPoint1'");
        target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
        target.actItem1 = (RelativeLayout) finder.findRequiredView(source, R.id.act_item1, "field 'actItem1'");
    }

    /**
     * Nulls the same eight fields that inject fills. A field added to one method must also be
     * added to the other.
     */
    public static void reset(ActListAdapter.ViewHolder1 target)
    {
        target.numtitle = null;
        target.dataType = null;
        target.dataimg = null;
        target.favoriteimg = null;
        target.item1Layout = null;
        target.redPoint1 = null;
        target.progressBar = null;
        target.actItem1 = null;
    }
}
