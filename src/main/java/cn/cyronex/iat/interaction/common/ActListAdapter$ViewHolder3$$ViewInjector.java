/*
 * Finds the five views of an act_item3 row and stores them in ActListAdapter.ViewHolder3, and
 * reset nulls them again. The ViewHolder3 constructor reaches inject through ButterKnife.inject.
 */
package cn.cyronex.iat.interaction.common;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.cyronex.iat.R;

public class ActListAdapter$ViewHolder3$$ViewInjector
{
    /**
     * A missing id makes findRequiredView fail with the field name in its message, so act_item3
     * must contain all five ids.
     */
    public static void inject(ButterKnife.Finder finder, final ActListAdapter.ViewHolder3 target, Object source)
    {
        target.numtitle3 = (TextView) finder.findRequiredView(source, R.id.numtitle3, "field 'numtitle3'");
        target.write3 = (ImageView) finder.findRequiredView(source, R.id.write3, "field 'write3'");
        target.str3 = (TextView) finder.findRequiredView(source, R.id.str3, "field 'str3'");
        target.favorite3img = (ImageView) finder.findRequiredView(source, R.id.favorite3img, "field 'favorite3img'");
        target.redPoint3 = finder.findRequiredView(source, R.id.red_point3, "field 'redPoint3'");
    }

    /**
     * Mirrors inject. Every field it filled is set back to null.
     */
    public static void reset(ActListAdapter.ViewHolder3 target)
    {
        target.numtitle3 = null;
        target.write3 = null;
        target.str3 = null;
        target.favorite3img = null;
        target.redPoint3 = null;
    }
}
