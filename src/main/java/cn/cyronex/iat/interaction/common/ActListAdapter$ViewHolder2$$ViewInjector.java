/*
 * Finds the eight views of an act_item2 row and stores them in the fields of
 * ActListAdapter.ViewHolder2; reset sets those fields back to null. The ViewHolder2 constructor
 * calls ButterKnife.inject, and that call reaches inject here.
 */
package cn.cyronex.iat.interaction.common;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class ActListAdapter$ViewHolder2$$ViewInjector
{
    /**
     * findRequiredView fails with a message naming the field if any id is absent from source, so
     * the act_item2 layout must contain all eight ids.
     */
    public static void inject(ButterKnife.Finder finder, final ActListAdapter.ViewHolder2 target, Object source)
    {
        target.numtitle2 = (TextView) finder.findRequiredView(source, R.id.numtitle2, "field 'numtitle2'");
        target.write2 = (ImageView) finder.findRequiredView(source, R.id.write2, "field 'write2'");
        target.content2img = (ImageView) finder.findRequiredView(source, R.id.content2img, "field 'content2img'");
        target.favorite2img = (ImageView) finder.findRequiredView(source, R.id.favorite2img, "field 'favorite2img'");
        // The id name is the same one ViewHolder1 uses, but the search only looks inside this row,
        // so each layout's own bar is found.
        target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
        target.item2Layout = (LinearLayout) finder.findRequiredView(source, R.id.item2_layout, "field 'item2Layout'");
        // redPoint2 is a plain View, so it needs no cast.
        target.redPoint2 = finder.findRequiredView(source, R.id.red_point2, "field 'redPoint2'");
        target.actItem2 = (RelativeLayout) finder.findRequiredView(source, R.id.act_item2, "field 'actItem2'");
    }

    /**
     * Clears exactly the fields that inject sets. Keep the two methods in step when a field is
     * added or removed.
     */
    public static void reset(ActListAdapter.ViewHolder2 target)
    {
        target.numtitle2 = null;
        target.write2 = null;
        target.content2img = null;
        target.favorite2img = null;
        target.progressBar = null;
        target.item2Layout = null;
        target.redPoint2 = null;
        target.actItem2 = null;
    }
}
